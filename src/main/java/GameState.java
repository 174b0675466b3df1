import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. It starts the menu canvas and holds what the menu and the game screen share: the
 * images, the sound, the loading progress and the text drawing.
 */
public class GameState extends MIDlet {

    static GameState instance;
    static boolean hasSavedGame;

    GameCanvas menuCanvas;
    GameScreen gameScreen;
    ImageLoader imageLoader;
    SoundManager sound;
    Image logo;
    int loadProgress;
    int loadSteps;
    boolean resumeGame;

    public GameState() {
        instance = this;
    }

    /**
     * Builds everything on the first call only; a later call after pauseApp finds it built.
     */
    protected void startApp() {
        if (sound != null) {
            return;
        }
        logo = loadImage("/l.png");
        sound = new SoundManager();
        GameCanvas canvas = new GameCanvas();
        // After the constructor, so the stored settings override its defaults.
        GameCanvas.loadSettings();
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        sound.stopMusic();
    }

    static void quitApp() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
    }

    /**
     * Returns null when the resource is missing or unreadable.
     */
    Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (IOException e) {
            return null;
        }
    }

    int textWidth(String text) {
        return Font.getDefaultFont().stringWidth(text);
    }

    /**
     * Light text in the default font, x and y being its top left corner.
     */
    void drawText(String text, int x, int y, Graphics graphics) {
        graphics.setFont(Font.getDefaultFont());
        graphics.setColor(0xffffff);
        graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    void drawCenteredText(String text, int y, Graphics graphics, Canvas canvas) {
        drawText(text, (canvas.getWidth() - textWidth(text)) / 2, y, graphics);
    }

    void drawLeftText(String text, int y, Graphics graphics, Canvas canvas) {
        drawText(text, 3, y, graphics);
    }

    void drawRightText(String text, int y, Graphics graphics, Canvas canvas) {
        drawText(text, canvas.getWidth() - 3 - textWidth(text), y, graphics);
    }

    /**
     * Fills the area with one colour whose top byte is its alpha, blended over what is drawn.
     */
    void fillTranslucentRect(Graphics graphics, int x, int y, int width, int height, int argb) {
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = argb;
        }
        graphics.drawRGB(pixels, 0, width, x, y, width, height, true);
    }
}
