import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet once in MicroEmulator for all tests and drives its screens the way the phone
 * does: every key and step runs on the emulator's event thread.
 */
class Emulator {

    private static boolean started;

    /**
     * Starts the program on the first call; either way, waits until the main menu loop has run a
     * pass. The step that enters the loop may still be queueing it, so the queue is drained twice.
     */
    static GameState start() throws Exception {
        if (!started) {
            started = true;
            Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "GameState"});
        }
        waitFor(() -> GameCanvas.state == GameCanvas.STATE_MENU);
        for (int i = 0; i < 2; i++) {
            onEventThread(() -> {
            });
        }
        return GameState.instance;
    }

    /**
     * Ends the MIDlet through the menu's "koniec".
     */
    static void quit() throws Exception {
        GameState midlet = start();
        GameCanvas.menuIndex = 5;
        display().keyPressed(Canvas.KEY_NUM5);
        waitFor(() -> MIDletBridge.getMIDletContext(midlet) == null);
    }

    /**
     * Ends the MIDlet unless it has ended, then starts it again from the emulator's launcher,
     * which keeps the record stores.
     */
    static GameState restart() throws Exception {
        GameState old = GameState.instance;
        if (MIDletBridge.getMIDletContext(old) != null) {
            quit();
        }
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        waitFor(() -> GameState.instance != old);
        return start();
    }

    /**
     * What the canvas paints now, pixel by pixel.
     */
    static int[] screen(GameCanvas canvas) throws Exception {
        Image image = Image.createImage(128, 128);
        int[] pixels = new int[128 * 128];
        onEventThread(() -> {
            canvas.paint(image.getGraphics());
        });
        image.getRGB(pixels, 0, 128, 0, 0, 128, 128);
        return pixels;
    }

    /**
     * Runs the task on the event thread after everything queued before it, waits for it and
     * throws what it threw.
     */
    static void onEventThread(Runnable task) throws Exception {
        CompletableFuture<Void> done = new CompletableFuture<>();
        Display.getDisplay(GameState.instance).callSerially(() -> {
            try {
                task.run();
                done.complete(null);
            } catch (Throwable e) {
                done.completeExceptionally(e);
            }
        });
        try {
            done.get(10, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            if (e.getCause() instanceof Error) {
                throw (Error) e.getCause();
            }
            throw (Exception) e.getCause();
        }
    }

    /**
     * Presses and releases each key on the current screen, as the phone's keypad does.
     */
    static void press(int... keys) throws Exception {
        for (int key : keys) {
            display().keyPressed(key);
            display().keyReleased(key);
            onEventThread(() -> {
            });
        }
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(GameState.instance).getDisplayAccess();
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void waitFor(Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }
}
