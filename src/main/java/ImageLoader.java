import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * The game's images, one PNG per index: resource "/" + name + index + ".png". An index with no
 * resource stays null. Each image counts one step of GameState.loadProgress.
 */
class ImageLoader {

    static final int IMAGE_COUNT = 25;

    private Image[] images = new Image[IMAGE_COUNT];

    ImageLoader(String name) {
        GameState midlet = GameState.instance;
        midlet.loadSteps = IMAGE_COUNT;
        for (int i = 0; i < IMAGE_COUNT; i++) {
            try {
                images[i] = Image.createImage("/" + name + i + ".png");
            } catch (IOException e) {
                images[i] = null;
            }
            midlet.loadProgress++;
        }
    }

    Image getImage(int index) {
        return images[index];
    }
}
