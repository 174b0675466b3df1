import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

class GameScreen extends FullCanvas {

    void loadGame() {
    }

    void saveGame(boolean keep) {
    }

    void release() {
    }

    protected void paint(Graphics graphics) {
    }
}
