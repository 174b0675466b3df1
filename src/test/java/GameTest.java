/*
 * Tests the game screen inside the one emulated MIDlet that Emulator starts for all of them. Each
 * test opens a fresh game with newGame, then sets the screen's fields and calls keyPressed and
 * tick directly inside one event-thread task, so no timer tick can run between its steps. Most
 * tests end with a soft key, which returns to the menu that Emulator.start waits for; the
 * end-of-game tests press 5 once the score table shows. Static menu state, the saved game in store
 * "C" and the score table carry over from test to test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;

import org.junit.Test;

public class GameTest {

    /**
     * Opens "nova hra" from the menu and waits for the game screen, then clears its objects so
     * that only what a test places is on the screen.
     */
    static GameScreen newGame() throws Exception {
        GameState midlet = Emulator.start();
        GameCanvas.menuIndex = 1;
        Emulator.press(Canvas.KEY_NUM5);
        Emulator.waitFor(() -> Display.getDisplay(midlet).getCurrent() == midlet.gameScreen);
        GameScreen screen = midlet.gameScreen;
        Emulator.onEventThread(() -> {
            screen.objects.removeAllElements();
            // Ticks spawn planes, tanks and balloons only when frame is a multiple of 200, 250 or
            // 300, so starting from 1 keeps the screen empty for the few ticks these tests run.
            screen.frame = 1;
            screen.shipX = 40;
            screen.shipY = 40;
            // At speed 1 a tick changes heat by 1 - 2 = -1, which the clamp holds at 0.
            screen.speed = 1;
        });
        return screen;
    }

    @Test
    public void aBombDestroysABuildingAndAHitCostsALife() throws Exception {
        GameScreen screen = newGame();
        Emulator.onEventThread(() -> {
            int[] floor = screen.add(GameScreen.BUILDING, 42, 70, 0, 0);
            // The bomb starts under the middle of the ship and falls 3 pixels a tick, keeping its
            // x; the test expects the building at x 42 to lie in its path.
            screen.keyPressed(Canvas.KEY_NUM5);
            for (int i = 0; i < 10; i++) {
                screen.tick();
            }
            assertFalse(screen.objects.contains(floor));
            assertEquals(GameScreen.POINTS, screen.score);
            assertEquals(1, screen.count(GameScreen.EXPLOSION));

            screen.add(GameScreen.BUILDING, screen.shipX + 4, screen.shipY, 0, 0);
            // The plane's timer reaches 0 in the next tick, so it fires a bullet with dx 2 *
            // sign(shipX - planeX) = -2 and dy 0, since ship and plane share a row. The bullet is
            // added after the tick's snapshot, so it first moves on the following tick.
            screen.add(GameScreen.PLANE, screen.shipX + 30, screen.shipY, 0, 0)[GameScreen.TIMER] = 1;
            // The building on the ship costs a life; hit is a flag, so any number of objects
            // touching the ship in one tick cost only one life.
            screen.tick();
            assertEquals(GameScreen.START_LIVES - 1, screen.lives);
            // The bullet closes on the ship by 3 pixels a tick, 2 to the left while the ship flies
            // 1 to the right, so twelve ticks close 36 pixels, more than the 30 the plane started
            // ahead.
            for (int i = 0; i < 12; i++) {
                screen.tick();
            }
            assertEquals(GameScreen.START_LIVES - 2, screen.lives);
        });
        Emulator.press(GameScreen.KEY_SOFTKEY1);
    }

    @Test
    public void landingStartsTheNextLevel() throws Exception {
        GameScreen screen = newGame();
        Emulator.onEventThread(() -> {
            // At speed 1 the ship reaches 129, past the right edge, and comes round one row lower
            // at GROUND - ROW, where the test expects the landing check to hold.
            screen.shipX = 128;
            screen.shipY = GameScreen.GROUND - 2 * GameScreen.ROW;
            screen.tick();
            assertEquals(2, screen.level);
            assertEquals(GameScreen.TOP, screen.shipY);
            assertTrue(screen.count(GameScreen.BUILDING) > 0);
        });
        Emulator.press(GameScreen.KEY_SOFTKEY1);
    }

    @Test
    public void aLeftGameContinuesWhereItWasAfterARestart() throws Exception {
        GameScreen screen = newGame();
        Emulator.onEventThread(() -> {
            screen.score = 120;
            screen.level = 3;
            screen.add(GameScreen.BUILDING, 8, 100, 0, 0);
        });
        // The second soft key leaves as the first does, and the running game is saved into "C".
        Emulator.press(GameScreen.KEY_SOFTKEY2);
        GameState midlet = Emulator.start();
        assertTrue(GameState.hasSavedGame);
        assertEquals(Player.STARTED, midlet.sound.music.getState());
        // The menu loop keeps running: each pass starts the music again.
        Emulator.onEventThread(() -> GameState.instance.sound.stopMusic());
        Emulator.waitFor(() -> GameState.instance.sound.music.getState() == Player.STARTED);

        // The emulator's in-memory record stores outlive the restart, so the new MIDlet finds the
        // game saved in "C".
        midlet = Emulator.restart();
        GameCanvas.menuIndex = 1;
        // 4 moves the menu choice up from 1 to 0, from which 5 opens the saved game.
        Emulator.press(Canvas.KEY_NUM4);
        assertEquals(0, GameCanvas.menuIndex);
        Emulator.press(Canvas.KEY_NUM5);
        Emulator.waitFor(() -> Display.getDisplay(GameState.instance).getCurrent() instanceof GameScreen);
        GameScreen continued = midlet.gameScreen;
        assertNotSame(screen, continued);
        assertEquals(120, continued.score);
        assertEquals(3, continued.level);
        assertEquals(1, continued.objects.size());
        // A game continued from the menu waits, and its first press of 5 only lets it fly on
        // instead of dropping a bomb.
        assertTrue(continued.waiting);
        Emulator.press(Canvas.KEY_NUM5);
        assertFalse(continued.waiting);
        Emulator.press(GameScreen.KEY_SOFTKEY1);
    }

    /**
     * Loses the last life of a new game with this score, types the name into the name box and
     * takes its ok, then waits for the score table.
     */
    static GameScreen gameOver(String name, int score) throws Exception {
        GameScreen screen = newGame();
        Emulator.onEventThread(() -> {
            screen.score = score;
            screen.lives = 1;
            // The building on the ship costs the last life in this tick, so tick calls gameOver,
            // which shows the name box when the score reaches the table.
            screen.add(GameScreen.BUILDING, screen.shipX, screen.shipY, 0, 0);
            screen.tick();
        });
        Emulator.waitFor(() -> Display.getDisplay(GameState.instance).getCurrent() == screen.nameBox);
        Emulator.onEventThread(() -> {
            screen.nameBox.setString(name);
            // commandAction reads only the name box, so a null command can stand for its ok.
            screen.commandAction(null, screen.nameBox);
        });
        Emulator.waitFor(() -> GameCanvas.state == GameCanvas.STATE_HIGH_SCORES);
        return screen;
    }

    @Test
    public void gameOverPutsTheNamedScoreIntoTheTable() throws Exception {
        gameOver("ace", 175);
        GameCanvas menu = GameState.instance.menuCanvas;
        assertEquals("ace", GameCanvas.enteredName);
        // showScores ran saveGame(false), which deleted "C" and cleared hasSavedGame.
        assertFalse(GameState.hasSavedGame);
        assertFalse(menu.hasSaveData());
        // Resetting the table and then loading it checks what saveScores wrote to store "B", not
        // the table still in memory.
        menu.resetScores();
        menu.loadScores();
        assertEquals("ace", menu.getScoreName(2));
        assertEquals(175, menu.getScore(2));
        Emulator.press(Canvas.KEY_NUM5);
    }

    @Test
    public void runningOutOfTimeEndsTheGameWithoutAName() throws Exception {
        GameScreen screen = newGame();
        Emulator.onEventThread(() -> {
            // The tick takes timeLeft to 0, which ends the game; a new game's score of 0 is
            // expected to miss the table, so no name box is made.
            screen.timeLeft = 1;
            screen.tick();
        });
        Emulator.waitFor(() -> GameCanvas.state == GameCanvas.STATE_HIGH_SCORES);
        assertEquals(null, screen.nameBox);
        Emulator.press(Canvas.KEY_NUM5);
    }

    @Test
    public void speedHeatsTheEnginesUntilTheyOverheat() throws Exception {
        GameScreen screen = newGame();
        Emulator.onEventThread(() -> {
            // From speed 1 the presses give 2, 3 and 4; the last two stop at MAX_SPEED.
            for (int i = 0; i < 5; i++) {
                screen.keyPressed(Canvas.KEY_NUM4);
            }
            assertEquals(GameScreen.MAX_SPEED, screen.speed);
            screen.tick();
            // One tick at speed 4 adds 4 - 2 = 2 heat.
            assertEquals(GameScreen.MAX_SPEED - 2, screen.heat);
            screen.heat = GameScreen.MAX_HEAT - 1;
            screen.tick();
            // 199 + 4 - 2 = 201 clamps to MAX_HEAT, which drops the speed to MIN_SPEED.
            assertEquals(GameScreen.MIN_SPEED, screen.speed);
            screen.tick();
            // At speed 1 heat falls by one, from 200 back to 199.
            assertEquals(GameScreen.MAX_HEAT - 1, screen.heat);
            screen.keyPressed(Canvas.KEY_NUM6);
            assertEquals(GameScreen.MIN_SPEED, screen.speed);
        });
        Emulator.press(GameScreen.KEY_SOFTKEY1);
    }

    @Test
    public void bombsFallUpToTheLimitWhileAnyAreOnBoard() throws Exception {
        GameScreen screen = newGame();
        Emulator.onEventThread(() -> {
            screen.keyPressed(Canvas.KEY_NUM5);
            // No tick runs between presses, so the first bomb is still on board and, with
            // bombsAtOnce 1, the second press is refused without spending a bomb.
            screen.keyPressed(Canvas.KEY_NUM5);
            assertEquals(1, screen.count(GameScreen.BOMB));
            assertEquals(GameScreen.BOMBS - 1, screen.bombsLeft);
            screen.bombsAtOnce = 2;
            screen.bombsLeft = 1;
            screen.keyPressed(Canvas.KEY_NUM5);
            // The third press is allowed because one bomb is below the new limit of 2 and spends
            // the last bomb; the fourth meets both the limit and an empty stock.
            screen.keyPressed(Canvas.KEY_NUM5);
            assertEquals(2, screen.count(GameScreen.BOMB));
            assertEquals(0, screen.bombsLeft);
        });
        Emulator.press(GameScreen.KEY_SOFTKEY1);
    }

    @Test
    public void caughtBalloonsGiveTheirBonus() throws Exception {
        GameScreen screen = newGame();
        Emulator.onEventThread(() -> {
            screen.timeLeft = 100;
            screen.bombsAtOnce = GameScreen.MAX_BOMBS_AT_ONCE - 1;
            for (int i = 0; i < 2; i++) {
                screen.add(GameScreen.BALLOON_BOMBS, screen.shipX + 4, screen.shipY, 0, 0);
                screen.add(GameScreen.BALLOON_TIME, screen.shipX + 4, screen.shipY, 0, 0);
                screen.add(GameScreen.BALLOON_LIFE, screen.shipX + 4, screen.shipY, 0, 0);
                screen.tick();
            }
            assertEquals(GameScreen.MAX_BOMBS_AT_ONCE, screen.bombsAtOnce);
            // Each tick costs one unit and each time balloon adds TIME / 4 = 375: 100 - 1 + 375 =
            // 474, then 473 + 375 = 848, under the TIME cap.
            assertEquals(100 - 2 + GameScreen.TIME / 2, screen.timeLeft);
            assertEquals(GameScreen.START_LIVES + 2, screen.lives);
            // Each caught balloon is removed in the tick that catches it.
            assertEquals(0, screen.objects.size());
        });
        Emulator.press(GameScreen.KEY_SOFTKEY1);
    }
}
