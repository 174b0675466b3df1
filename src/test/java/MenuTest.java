/*
 * Drives the game's menu through the emulator by pressing number keys, then reads static
 * GameCanvas fields and screen pixels to check menu wrapping, settings, help scrolling, the score
 * table, quitting, and the record stores for settings ("A"), scores ("B") and the saved game
 * ("C"). All tests share these static fields and stores. A test that changes them either sets them
 * back or deletes the store and restarts, so the next test starts from a known state. restart is
 * used wherever the game must read the stores again at startup.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest {

    /**
     * Directions and fire are the number-pad keys 4, 6, 2, 8 and 5, not the Canvas game actions.
     */
    private static final int LEFT = Canvas.KEY_NUM4;
    private static final int RIGHT = Canvas.KEY_NUM6;
    private static final int UP = Canvas.KEY_NUM2;
    private static final int DOWN = Canvas.KEY_NUM8;
    private static final int FIRE = Canvas.KEY_NUM5;

    @Test
    public void startShowsTheMainMenuWithItsArrowsAndMusic() throws Exception {
        GameState midlet = Emulator.restart();
        assertNotNull(midlet.logo);
        assertEquals(midlet.loadSteps, midlet.loadProgress);
        assertEquals(2, GameCanvas.cursorSprite.getRawFrameCount());
        // Startup lands on index 1 even when a save exists; index 0 is reached only by moving left
        // when store C holds a record.
        assertEquals(1, GameCanvas.menuIndex);
        assertEquals(Player.STARTED, midlet.sound.music.getState());
    }

    @Test
    public void menuWrapsPastPokracovatUnlessAGameIsSaved() throws Exception {
        Emulator.start();
        // Store C is deleted before the restart, so the game starts with no saved game.
        deleteStore("C");
        Emulator.restart();
        // With no save, LEFT from 1 wraps to 5 and skips 0, and RIGHT from 5 wraps back to 1.
        Emulator.press(LEFT);
        assertEquals(5, GameCanvas.menuIndex);
        Emulator.press(RIGHT);
        assertEquals(1, GameCanvas.menuIndex);

        // Any one-byte record in C counts as a save once a restart reads it. After that, LEFT goes
        // 1 to 0 and then wraps 0 to 5, and RIGHT wraps 5 back to 0.
        RecordStore save = RecordStore.openRecordStore("C", true);
        save.addRecord(new byte[]{1}, 0, 1);
        save.closeRecordStore();
        Emulator.restart();
        Emulator.press(LEFT);
        assertEquals(0, GameCanvas.menuIndex);
        Emulator.press(LEFT);
        assertEquals(5, GameCanvas.menuIndex);
        Emulator.press(RIGHT);
        assertEquals(0, GameCanvas.menuIndex);
        // Deleting C and restarting leaves later tests with no save.
        deleteStore("C");
        Emulator.restart();
    }

    @Test
    public void settingsChangeAndAreReadBackAfterARestart() throws Exception {
        GameState midlet = Emulator.start();
        // RIGHT moves from index 1 to 2, and FIRE on entry 2 opens settings.
        GameCanvas.menuIndex = 1;
        Emulator.press(RIGHT, FIRE);
        assertEquals(GameCanvas.STATE_SETTINGS, GameCanvas.state);
        boolean vibration = GameCanvas.vibrationOn;
        boolean sounds = GameCanvas.soundEffects;
        int musicVolume = GameCanvas.musicVolume;
        int sfxVolume = GameCanvas.sfxVolume;

        // UP from the first row wraps to row 5, so each DOWN then steps to rows 0 to 5 in turn:
        // vibration, music, music volume, sound effects, effects volume, and the row whose FIRE
        // returns to the menu.
        Emulator.press(UP);
        assertEquals(5, GameCanvas.selectedSetting);
        Emulator.press(DOWN, RIGHT);
        assertEquals(!vibration, GameCanvas.vibrationOn);
        Emulator.press(DOWN, RIGHT);
        assertFalse(GameCanvas.musicOn);
        // Music off stops the player and LEFT turns it back on and restarts it; each volume press
        // moves by 5.
        assertNotEquals(Player.STARTED, midlet.sound.music.getState());
        Emulator.press(LEFT);
        assertEquals(Player.STARTED, midlet.sound.music.getState());
        Emulator.press(DOWN, LEFT);
        assertEquals(musicVolume - 5, GameCanvas.musicVolume);
        Emulator.press(DOWN, RIGHT);
        assertEquals(!sounds, GameCanvas.soundEffects);
        Emulator.press(DOWN, RIGHT);
        assertEquals(sfxVolume + 5, GameCanvas.sfxVolume);
        Emulator.press(DOWN, FIRE);
        assertEquals(GameCanvas.STATE_MENU, GameCanvas.state);

        // Vibration and effects volume are set back only in memory, so after the restart the
        // changed values can only have come from the saved settings.
        GameCanvas.vibrationOn = vibration;
        GameCanvas.sfxVolume = sfxVolume;
        Emulator.restart();
        assertEquals(!vibration, GameCanvas.vibrationOn);
        assertTrue(GameCanvas.musicOn);
        assertEquals(musicVolume - 5, GameCanvas.musicVolume);
        assertEquals(!sounds, GameCanvas.soundEffects);
        assertEquals(sfxVolume + 5, GameCanvas.sfxVolume);
    }

    @Test
    public void helpTextScrollsAndFireReturns() throws Exception {
        GameState midlet = Emulator.start();
        // Index 3 with FIRE opens help; in the score test, RIGHT first moves to index 4, which
        // opens the score table.
        GameCanvas.menuIndex = 3;
        Emulator.press(FIRE);
        assertEquals(GameCanvas.STATE_HELP, GameCanvas.state);
        // Each press scrolls one step and the top is a limit: UP at the top leaves the screen
        // unchanged, DOWN then UP ends one step down, and one more UP gets back to the top.
        int[] top = Emulator.screen(midlet.menuCanvas);
        Emulator.press(UP);
        assertArrayEquals(top, Emulator.screen(midlet.menuCanvas));
        Emulator.press(DOWN);
        int[] scrolled = Emulator.screen(midlet.menuCanvas);
        assertFalse(java.util.Arrays.equals(top, scrolled));
        Emulator.press(DOWN, UP);
        assertArrayEquals(scrolled, Emulator.screen(midlet.menuCanvas));
        Emulator.press(UP);
        assertArrayEquals(top, Emulator.screen(midlet.menuCanvas));
        Emulator.press(FIRE);
        assertEquals(GameCanvas.STATE_MENU, GameCanvas.state);
    }

    @Test
    public void scoreTableShowsFiveRowsAndFireReturns() throws Exception {
        GameState midlet = Emulator.start();
        GameCanvas.menuIndex = 3;
        Emulator.press(RIGHT, FIRE);
        assertEquals(GameCanvas.STATE_HIGH_SCORES, GameCanvas.state);
        assertEquals(5, midlet.menuCanvas.scoreNames.size());
        Emulator.press(FIRE);
        assertEquals(GameCanvas.STATE_MENU, GameCanvas.state);
    }

    @Test
    public void koniecEndsTheProgram() throws Exception {
        GameState midlet = Emulator.start();
        // After quitting, the emulator holds neither this MIDlet nor a context for it, and the
        // music is stopped; the restart leaves a running game for later tests.
        Emulator.quit();
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
        assertNull(MIDletBridge.getMIDletContext(midlet));
        assertNotEquals(Player.STARTED, midlet.sound.music.getState());
        Emulator.restart();
    }

    @Test
    public void scoresAreSortedCutToFiveAndStoredInB() throws Exception {
        GameCanvas canvas = Emulator.start().menuCanvas;
        // With B deleted, reset and load give the default table, whose first and fifth scores are
        // 250 and 50.
        deleteStore("B");
        canvas.resetScores();
        canvas.loadScores();
        assertEquals(250, canvas.getScore(0));
        assertEquals(50, canvas.getScore(4));

        // Seven scores with duplicates go in. After sort, save and reload, only 700, 400, 90, 90,
        // 30 remain, so one 30 and the 5 are cut. Each name's digits index back into values to
        // prove it kept its own score.
        int[] values = {30, 700, 30, 90, 5, 400, 90};
        canvas.clearScores();
        for (int i = 0; i < values.length; i++) {
            canvas.addScore("p" + i, values[i]);
        }
        canvas.sortScores();
        canvas.saveScores();
        canvas.resetScores();
        canvas.loadScores();
        int[] expected = {700, 400, 90, 90, 30};
        for (int i = 0; i < 5; i++) {
            assertEquals(expected[i], canvas.getScore(i));
            assertEquals(expected[i], values[Integer.parseInt(canvas.getScoreName(i).substring(1))]);
        }
        assertEquals(5, canvas.scoreNames.size());
        // The lowest kept score is 30, so a tie at 30 counts as a high score and 29 does not.
        assertTrue(canvas.isHighScore(30));
        assertFalse(canvas.isHighScore(29));
        deleteStore("B");
        canvas.resetScores();
    }

    @Test
    public void settingsRoundTripThroughAAndFallBackWhenItIsMissing() throws Exception {
        Emulator.start();
        // With A missing, loadSettings turns effects off and vibration on, leaves sfxVolume at 35,
        // and writes one record to A.
        deleteStore("A");
        GameCanvas.soundEffects = true;
        GameCanvas.vibrationOn = false;
        GameCanvas.sfxVolume = 35;
        GameCanvas.loadSettings();
        assertFalse(GameCanvas.soundEffects);
        assertTrue(GameCanvas.vibrationOn);
        assertEquals(35, GameCanvas.sfxVolume);
        assertEquals(1, RecordStore.openRecordStore("A", false).getNumRecords());

        // updateSettings stores the fields in A, and loadSettings then reads them back over the
        // changed values.
        GameCanvas.soundEffects = true;
        GameCanvas.musicVolume = 20;
        GameCanvas.updateSettings();
        GameCanvas.soundEffects = false;
        GameCanvas.musicVolume = 0;
        GameCanvas.loadSettings();
        assertTrue(GameCanvas.soundEffects);
        assertEquals(20, GameCanvas.musicVolume);
        // Both volumes are stored as 50, so A ends in a known state.
        GameCanvas.musicVolume = 50;
        GameCanvas.sfxVolume = 50;
        GameCanvas.updateSettings();
    }

    @Test
    public void comparatorPutsTheLargerLeadingIntFirst() throws Exception {
        GameCanvas canvas = Emulator.start().menuCanvas;
        // compare reads the leading int of each array and puts the larger first, so 9 against 3
        // gives -1. A one-byte array compares equal to a leading 0.
        assertEquals(-1, canvas.compare(leadingInt(9), leadingInt(3)));
        assertEquals(1, canvas.compare(leadingInt(3), leadingInt(9)));
        assertEquals(0, canvas.compare(leadingInt(0), new byte[]{1}));
    }

    /**
     * Four big-endian bytes, the layout DataOutputStream writes and the comparator reads.
     */
    private static byte[] leadingInt(int value) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new DataOutputStream(bytes).writeInt(value);
        return bytes.toByteArray();
    }

    /**
     * Any exception is ignored, so an absent store is no error.
     */
    private static void deleteStore(String name) {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (Exception e) {
            // not there
        }
    }
}
