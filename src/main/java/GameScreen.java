import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

/**
 * The game on a 128x128 screen. The airship flies left to right and comes round one row lower on
 * each pass; reaching the ground lands it and starts the next level. Every other thing on screen
 * is an int[] in objects: its type (which is also its image index), position, step per tick and a
 * timer. A Timer queues one tick every TICK ms through callSerially, so ticks and keys share the
 * event thread. The running game is saved in record store "C".
 */
class GameScreen extends FullCanvas implements Runnable, CommandListener {

    // Object types, each the index of its image in GameState.imageLoader. Image 0 is the ship.
    static final int SHIP = 0;
    static final int BUILDING = 1;
    static final int PLANE = 2;
    static final int TANK = 3;
    static final int BOMB = 4;
    static final int BULLET = 5;
    static final int EXPLOSION = 6;
    static final int BALLOON_BOMBS = 7;
    static final int BALLOON_TIME = 8;
    static final int BALLOON_LIFE = 9;
    static final int IMAGE_COUNT = 10;

    // Fields of an object
    static final int TYPE = 0;
    static final int X = 1;
    static final int Y = 2;
    static final int DX = 3;
    static final int DY = 4;
    static final int TIMER = 5;

    static final int TICK = 50;
    static final int TOP = 22;
    static final int GROUND = 120;
    static final int ROW = 8;
    /** Ticks of flying time a level starts with; the red bar is full at this value. */
    static final int TIME = 1500;
    static final int MAX_HEAT = 200;
    static final int MIN_SPEED = 1;
    static final int MAX_SPEED = 4;
    static final int START_LIVES = 3;
    static final int BOMBS = 30;
    static final int MAX_BOMBS_AT_ONCE = 3;
    static final int POINTS = 10;
    static final int FIRE_DELAY = 40;
    static final int EXPLOSION_TICKS = 6;

    private GameState midlet;
    private Image[] images = new Image[IMAGE_COUNT];
    private Random random = new Random();
    private Timer timer;

    Vector objects = new Vector();
    int level;
    int score;
    int lives;
    int timeLeft;
    int heat;
    int speed;
    int shipX;
    int shipY;
    int bombsAtOnce;
    int bombsLeft;
    int frame;
    /** True while a continued game waits for fire. */
    boolean waiting;
    TextBox nameBox;

    GameScreen() {
        midlet = GameState.instance;
        midlet.loadSteps = IMAGE_COUNT;
        for (int i = 0; i < IMAGE_COUNT; i++) {
            images[i] = midlet.imageLoader.getImage(i);
            midlet.loadProgress++;
        }
        level = 1;
        score = 0;
        lives = START_LIVES;
        bombsAtOnce = 1;
        startLevel();
    }

    /**
     * Puts the ship back at the top left and raises a new row of buildings, taller on higher
     * levels.
     */
    void startLevel() {
        objects.removeAllElements();
        shipX = -images[SHIP].getWidth();
        shipY = TOP;
        speed = 2;
        heat = 0;
        timeLeft = TIME;
        bombsLeft = BOMBS;
        frame = 0;
        int width = images[BUILDING].getWidth();
        for (int x = 4; x + width <= 128; x += width + 3) {
            int floors = 1 + random.nextInt(2 + level);
            for (int floor = 1; floor <= floors && GROUND - floor * ROW > TOP + 3 * ROW; floor++) {
                add(BUILDING, x, GROUND - floor * ROW, 0, 0);
            }
        }
    }

    int[] add(int type, int x, int y, int dx, int dy) {
        int[] object = {type, x, y, dx, dy, FIRE_DELAY};
        objects.addElement(object);
        return object;
    }

    private boolean touches(int[] object, int x, int y, Image image) {
        Image own = images[object[TYPE]];
        return object[X] < x + image.getWidth() && x < object[X] + own.getWidth()
                && object[Y] < y + image.getHeight() && y < object[Y] + own.getHeight();
    }

    private static int sign(int value) {
        return value > 0 ? 1 : value < 0 ? -1 : 0;
    }

    /**
     * One frame of the game: time, heat, the ship's flight and landing, new enemies and balloons,
     * and every object's move and collisions. Ends the game when no lives or no time are left.
     */
    void tick() {
        if (waiting) {
            return;
        }
        frame++;
        timeLeft--;
        // Speeds above 2 heat the engines and slower ones cool them. Full heat drops the speed to
        // the slowest.
        heat = Math.max(0, Math.min(MAX_HEAT, heat + speed - 2));
        if (heat == MAX_HEAT) {
            speed = MIN_SPEED;
        }

        shipX += speed;
        if (shipX > 128) {
            shipX = -images[SHIP].getWidth();
            shipY += ROW;
            if (shipY + images[SHIP].getHeight() >= GROUND) {
                level++;
                startLevel();
                return;
            }
        }

        if (frame % 200 == 0) {
            add(PLANE, 128, TOP + ROW + random.nextInt(5 * ROW), -1, 0);
        }
        if (frame % 250 == 0) {
            add(TANK, -images[TANK].getWidth(), GROUND - images[TANK].getHeight(), 1, 0);
        }
        if (frame % 300 == 0) {
            add(BALLOON_BOMBS + random.nextInt(3), random.nextInt(120), GROUND, 0, -1);
        }

        boolean hit = false;
        // A snapshot, so that objects added or removed on the way keep their places in the loop.
        Object[] snapshot = new Object[objects.size()];
        objects.copyInto(snapshot);
        for (int i = 0; i < snapshot.length; i++) {
            int[] object = (int[]) snapshot[i];
            if (!objects.contains(object)) {
                continue;
            }
            int type = object[TYPE];
            object[X] += object[DX];
            object[Y] += object[DY];
            object[TIMER]--;
            boolean remove = object[X] < -20 || object[X] > 148 || object[Y] < 0 || object[Y] > GROUND
                    || (type == EXPLOSION && object[TIMER] == 0);

            if ((type == PLANE || type == TANK) && object[TIMER] == 0) {
                object[TIMER] = FIRE_DELAY;
                add(BULLET, object[X], object[Y], 2 * sign(shipX - object[X]), 2 * sign(shipY - object[Y]));
            }
            if (type == BOMB) {
                for (int j = 0; j < objects.size() && !remove; j++) {
                    int[] target = (int[]) objects.elementAt(j);
                    int targetType = target[TYPE];
                    if ((targetType == BUILDING || targetType == PLANE || targetType == TANK)
                            && touches(target, object[X], object[Y], images[BOMB])) {
                        objects.removeElement(target);
                        add(EXPLOSION, target[X], target[Y], 0, 0)[TIMER] = EXPLOSION_TICKS;
                        midlet.sound.playEffect();
                        score += POINTS;
                        remove = true;
                    }
                }
            } else if (type != EXPLOSION && touches(object, shipX, shipY, images[SHIP])) {
                remove = true;
                if (type == BALLOON_BOMBS) {
                    bombsAtOnce = Math.min(MAX_BOMBS_AT_ONCE, bombsAtOnce + 1);
                } else if (type == BALLOON_TIME) {
                    timeLeft = Math.min(TIME, timeLeft + TIME / 4);
                } else if (type == BALLOON_LIFE) {
                    lives++;
                } else {
                    hit = true;
                }
            }
            if (remove) {
                objects.removeElement(object);
            }
        }

        if (hit) {
            lives--;
            if (GameCanvas.vibrationOn) {
                Display.getDisplay(midlet).vibrate(300);
            }
        }
        if (lives <= 0 || timeLeft <= 0) {
            gameOver();
        }
    }

    int count(int type) {
        int count = 0;
        for (int i = 0; i < objects.size(); i++) {
            if (((int[]) objects.elementAt(i))[TYPE] == type) {
                count++;
            }
        }
        return count;
    }

    /**
     * Stops the game. A score that reaches the table asks for the player's name first; otherwise
     * the menu shows the score table at once.
     */
    void gameOver() {
        hideNotify();
        GameCanvas menu = midlet.menuCanvas;
        if (menu.isHighScore(score)) {
            nameBox = new TextBox("meno", GameCanvas.enteredName, 10, TextField.ANY);
            nameBox.addCommand(new Command("ok", Command.OK, 1));
            nameBox.setCommandListener(this);
            Display.getDisplay(midlet).setCurrent(nameBox);
        } else {
            showScores();
        }
    }

    /**
     * The name box's ok: the named score goes into the table and store "B", and to the score
     * server on a thread of its own.
     */
    public void commandAction(Command command, Displayable displayable) {
        final String name = nameBox.getString();
        final int finalScore = score;
        GameCanvas.enteredName = name;
        GameCanvas menu = midlet.menuCanvas;
        menu.insertScore(0, name, finalScore);
        menu.sortScores();
        menu.saveScores();
        new Thread() {
            public void run() {
                try {
                    GameCanvas.submitScore(name, finalScore);
                } catch (IOException e) {
                }
            }
        }.start();
        showScores();
    }

    private void showScores() {
        saveGame(false);
        GameCanvas.state = GameCanvas.STATE_GAME_OVER;
        Display.getDisplay(midlet).setCurrent(midlet.menuCanvas);
    }

    /**
     * With keep, stores the running game as the one record of "C" and makes "pokracovat"
     * reachable; without, deletes "C". Errors leave the store as it was.
     */
    void saveGame(boolean keep) {
        try {
            RecordStore.deleteRecordStore("C");
        } catch (Exception e) {
        }
        GameState.hasSavedGame = false;
        if (!keep) {
            return;
        }
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream outputStream = new DataOutputStream(buffer);
            int[] values = {level, score, lives, timeLeft, heat, speed, shipX, shipY, bombsAtOnce, bombsLeft, frame, objects.size()};
            for (int i = 0; i < values.length; i++) {
                outputStream.writeInt(values[i]);
            }
            for (int i = 0; i < objects.size(); i++) {
                int[] object = (int[]) objects.elementAt(i);
                for (int j = 0; j <= TIMER; j++) {
                    outputStream.writeInt(object[j]);
                }
            }
            RecordStore saveStore = RecordStore.openRecordStore("C", true);
            saveStore.addRecord(buffer.toByteArray(), 0, buffer.size());
            saveStore.closeRecordStore();
            GameState.hasSavedGame = true;
        } catch (Exception e) {
        }
    }

    /**
     * Reads the game saveGame stored in "C". A game continued from the menu waits for fire.
     */
    void loadGame() {
        waiting = midlet.resumeGame;
        midlet.resumeGame = false;
        try {
            RecordStore saveStore = RecordStore.openRecordStore("C", false);
            byte[] data = saveStore.getRecord(saveStore.enumerateRecords(null, null, false).nextRecordId());
            saveStore.closeRecordStore();
            DataInputStream inputStream = new DataInputStream(new ByteArrayInputStream(data));
            level = inputStream.readInt();
            score = inputStream.readInt();
            lives = inputStream.readInt();
            timeLeft = inputStream.readInt();
            heat = inputStream.readInt();
            speed = inputStream.readInt();
            shipX = inputStream.readInt();
            shipY = inputStream.readInt();
            bombsAtOnce = inputStream.readInt();
            bombsLeft = inputStream.readInt();
            frame = inputStream.readInt();
            objects.removeAllElements();
            for (int i = inputStream.readInt(); i > 0; i--) {
                int[] object = new int[TIMER + 1];
                for (int j = 0; j <= TIMER; j++) {
                    object[j] = inputStream.readInt();
                }
                objects.addElement(object);
            }
        } catch (Exception e) {
        }
    }

    void release() {
        hideNotify();
        objects.removeAllElements();
    }

    protected void showNotify() {
        if (timer == null) {
            timer = new Timer();
            timer.schedule(new TimerTask() {
                public void run() {
                    Display.getDisplay(midlet).callSerially(GameScreen.this);
                }
            }, TICK, TICK);
        }
    }

    protected void hideNotify() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * One tick, queued by the timer while the screen is shown.
     */
    public void run() {
        if (timer != null) {
            tick();
            repaint();
        }
    }

    /**
     * 4 or left speeds up, 6 or right slows down, 5 or fire drops a bomb (or lets a continued game
     * fly on) and a soft key leaves for the menu, which saves the game.
     */
    protected void keyPressed(int code) {
        int action = getGameAction(code);
        if (code == KEY_SOFTKEY1 || code == KEY_SOFTKEY2) {
            GameCanvas.state = GameCanvas.STATE_LEAVE_GAME;
            Display.getDisplay(midlet).setCurrent(midlet.menuCanvas);
        } else if (code == KEY_NUM5 || action == FIRE) {
            if (waiting) {
                waiting = false;
            } else if (bombsLeft > 0 && count(BOMB) < bombsAtOnce) {
                bombsLeft--;
                add(BOMB, shipX + images[SHIP].getWidth() / 2, shipY + images[SHIP].getHeight(), 0, 3);
            }
        } else if ((code == KEY_NUM4 || action == LEFT) && speed < MAX_SPEED) {
            speed++;
        } else if ((code == KEY_NUM6 || action == RIGHT) && speed > MIN_SPEED) {
            speed--;
        }
        repaint();
    }

    /**
     * The playfield, then the top bar: score, lives and level, one bomb picture for each bomb that
     * may fall at once and the bombs left on board, over the red time bar and the blue heat bar.
     */
    protected void paint(Graphics graphics) {
        graphics.setClip(0, 0, 128, 128);
        graphics.setColor(0x6699cc);
        graphics.fillRect(0, 0, 128, GROUND);
        graphics.setColor(0x336633);
        graphics.fillRect(0, GROUND, 128, 128 - GROUND);
        for (int i = 0; i < objects.size(); i++) {
            int[] object = (int[]) objects.elementAt(i);
            graphics.drawImage(images[object[TYPE]], object[X], object[Y], Graphics.TOP | Graphics.LEFT);
        }
        graphics.drawImage(images[SHIP], shipX, shipY, Graphics.TOP | Graphics.LEFT);

        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, TOP - 2);
        midlet.drawText(String.valueOf(score), 2, 0, graphics);
        midlet.drawText(String.valueOf(lives), 40, 0, graphics);
        midlet.drawText(String.valueOf(level), 54, 0, graphics);
        for (int i = 0; i < bombsAtOnce; i++) {
            graphics.drawImage(images[BOMB], 72 + i * 7, 4, Graphics.TOP | Graphics.LEFT);
        }
        midlet.drawRightText(String.valueOf(bombsLeft), 0, graphics, this);
        graphics.setColor(0xff0000);
        graphics.fillRect(0, TOP - 6, timeLeft * 128 / TIME, 2);
        graphics.setColor(0x0000ff);
        graphics.fillRect(0, TOP - 3, heat * 128 / MAX_HEAT, 2);
        if (waiting) {
            midlet.drawCenteredText("stlacte potvrd", 128 - 14, graphics, this);
        }
    }
}
