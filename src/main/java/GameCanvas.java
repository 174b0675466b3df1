/*
 * Runs the menu side of the game on a full-screen canvas: a state machine in run, driven through
 * Display.callSerially, moves from loading through an intro wipe to a menu, and hands over to a
 * GameScreen for new or continued games and back again. paint and keyPressed switch on the same
 * static state value, so a key press or a finished run step changes state and then asks for a
 * repaint or another run step. Settings live in static fields and are kept in record store "A" as
 * one record. The five-entry score table lives in two parallel Vectors kept in store "B", one
 * record per entry, and store "C" is only checked for the presence of a saved game. submitScore
 * sends a score over HTTP GET with the query encoded by xorEncode and toHexString.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

class GameCanvas extends FullCanvas implements Runnable, RecordComparator {

    /**
     * These values are switched on in run, paint and keyPressed. HIGH_SCORES and OPTIONS both draw
     * the score table.
     */
    static final int STATE_BOOT = 0;
    static final int STATE_INTRO = 1;
    static final int STATE_NEW_GAME = 2;
    static final int STATE_CONTINUE_GAME = 3;
    static final int STATE_LEAVE_GAME = 4;
    static final int STATE_SCORES_PREP = 5;
    static final int STATE_MENU = 6;
    static final int STATE_PAUSE = 7;
    static final int STATE_SETTINGS = 8;
    static final int STATE_HELP = 9;
    static final int STATE_HIGH_SCORES = 10;
    static final int STATE_GAME_OVER = 11;
    static final int STATE_OPTIONS = 12;
    static final int STATE_IN_GAME = 13;

    private static final int STEP_SIZE = 1;
    /**
     * Fill colour of the highlighted row on the settings screen.
     */
    static final int COLOR_ACCENT_RED = 0xff3344;

    // Settings & state
    static int state;
    /**
     * Shared application object taken from GameState.instance; it supplies the display, images,
     * sound, text drawing and the gameScreen slot that run fills and clears.
     */
    private GameState midlet;

    /**
     * Set from the left and right keys in keyPressed and keyReleased.
     */
    private boolean leftHeld;
    private boolean rightHeld;
    /**
     * Index into menuItems, kept between the lowest reachable entry and the last one by the
     * wraparound in keyPressed; index 0 is reachable only while GameState.hasSavedGame is true.
     */
    static int menuIndex;
    /**
     * Highlighted settings row, kept in 0..5 by the wraparound in keyPressed.
     */
    static int selectedSetting;

    /**
     * Loaded in BOOT, LEAVE_GAME and GAME_OVER and set to null before a game starts so the memory
     * can be collected; the intro, menu, settings and score screens draw it centred.
     */
    private Image backgroundImage;
    /**
     * Parallel lists: entry i of scoreNames belongs with entry i of scoreValues, so every add,
     * insert, swap and removal touches both at the same index. After sortScores they hold at most
     * five entries, highest score first.
     */
    public Vector scoreNames = new Vector();
    public Vector scoreValues = new Vector();

    private int textScroll = 0;
    /**
     * Y at which the help text starts; keyPressed moves it in steps of lineStep.
     */
    private int helpScroll = 5;
    private int margin = 2;
    /**
     * Extra gap added to the y that drawWrappedText returns; drawHelp sets it to 12.
     */
    private int lineHeight = 15;
    /**
     * Zero means not yet measured; drawHelp sets it once from the first returned text height.
     */
    private int pageCount = 0;
    /**
     * Vertical distance between wrapped lines.
     */
    private int lineStep = 9;
    /**
     * Rounded down to a whole number of lines: 108 / 9 = 12, and 12 * 9 = 108.
     */
    private int pageHeight = 108 / lineStep * lineStep;
    /**
     * Written by drawWrappedText and read by keyPressed to stop scrolling the help text down.
     */
    private boolean textEndVisible = false;
    /**
     * Lower bound for wrapped text: a line is drawn only while its y + lineStep <= 108.
     */
    private int textLimit = 108;
    /**
     * animFrame counts wipe frames of the intro and animTick halves its speed; run leaves the
     * intro once animFrame reaches 25.
     */
    private int animFrame = 0;
    private int animTick = 1;
    /**
     * When set, the next menu paint redraws the full background instead of only the bottom bar.
     */
    private boolean needsRepaint = true;

    /**
     * Needs GameState.instance to be set already. Puts the canvas in BOOT; the loading itself
     * happens in the first run step.
     */
    GameCanvas() {
        setFullScreenMode(true);
        midlet = GameState.instance;

        // Decides whether menu index 0 can be selected.
        GameState.hasSavedGame = hasSaveData();
        leftHeld = false;
        rightHeld = false;
        // Starts on index 1, the entry activateMenuItem turns into a new game, because index 0
        // needs a saved game.
        menuIndex = 1;
        selectedSetting = 0;

        // Initialize menu items
        menuItems = new Vector();
        // Order matters: activateMenuItem switches on the index, giving continue 0, new game 1,
        // settings 2, help 3, score table 4 and quit 5.
        menuItems.addElement("pokracovat");
        menuItems.addElement("nova hra");
        menuItems.addElement("nastavenia");
        menuItems.addElement("manual");
        menuItems.addElement("top skore");
        menuItems.addElement("koniec");

        // Default settings
        soundEffects = true;
        // Start values; loadSettings replaces them when a stored record can be read.
        sfxVolume = 50;
        musicOn = true;
        musicVolume = 50;
        vibrationOn = true;

        // The first run step, queued from showNotify while in BOOT, does the loading.
        state = STATE_BOOT;
    }

    /**
     * Its null initializer runs before the constructor body, so the Vector assigned there is kept.
     */
    private Vector menuItems = null;
    /**
     * Left-arrow bounce: 1 moves the arrow out one pixel per menu paint up to 3, 2 moves it back,
     * 0 holds it still; scrollOffset is the current distance.
     */
    private int scrollDir;
    private int scrollOffset;
    /**
     * Same bounce for the right arrow, with scrollX as its distance.
     */
    private int scrollDirX;
    private int scrollX;
    /**
     * Frames of 8x9 pixels; frame 0 is drawn at the left of the menu bar and frame 1 at the right.
     */
    static Sprite cursorSprite;

    /**
     * Stored in store A in the order soundEffects, sfxVolume, musicOn, musicVolume, vibrationOn;
     * saveSettings, loadSettings and updateSettings must all keep that order.
     */
    static boolean soundEffects;
    static int sfxVolume;
    static boolean musicOn;
    static int musicVolume;
    static boolean vibrationOn;
    static String enteredName = "";

    /**
     * Fallback when no settings can be read; only sound effects and vibration are set, while the
     * volumes and the music flag keep their current values, which are the constructor's on a first
     * start.
     */
    private static final void resetDefaults() {
        soundEffects = false;
        vibrationOn = true;
    }

    /**
     * Creates store A if needed and adds the settings record only when the store is empty, so an
     * existing record is left as it is; updateSettings is the path that overwrites. Errors are
     * swallowed.
     */
    private static final void saveSettings() {
        try {
            RecordStore settingsStore = RecordStore.openRecordStore("A", true);
            if (settingsStore.getNumRecords() == 0) {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                DataOutputStream outputStream = new DataOutputStream(buffer);
                outputStream.writeBoolean(soundEffects);
                outputStream.writeInt(sfxVolume);
                outputStream.writeBoolean(musicOn);
                outputStream.writeInt(musicVolume);
                outputStream.writeBoolean(vibrationOn);
                settingsStore.addRecord(buffer.toByteArray(), 0, buffer.toByteArray().length);
            }
            settingsStore.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Reads the first enumerated record of "A". Any failure (store missing, store empty, record
     * too short) closes the store if it was opened and falls back to resetDefaults and then
     * saveSettings.
     */
    static final void loadSettings() {
        boolean loaded = true;
        RecordStore settingsStore = null;
        try {
            settingsStore = RecordStore.openRecordStore("A", false);
            // Only the first enumerated record is read; on an empty store nextRecordId throws and
            // the catch takes over.
            RecordEnumeration records = settingsStore.enumerateRecords(null, null, false);
            byte[] data = settingsStore.getRecord(records.nextRecordId());
            DataInputStream inputStream = new DataInputStream(new ByteArrayInputStream(data));
            // A record shorter than these five fields ends in EOFException and the fallback path.
            soundEffects = inputStream.readBoolean();
            sfxVolume = inputStream.readInt();
            musicOn = inputStream.readBoolean();
            musicVolume = inputStream.readInt();
            vibrationOn = inputStream.readBoolean();
            settingsStore.closeRecordStore();
        } catch (Exception e) {
            loaded = false;
            if (settingsStore != null) {
                try {
                    settingsStore.closeRecordStore();
                } catch (Exception e2) {
                }
            }
        }
        if (!loaded) {
            resetDefaults();
            saveSettings();
        }
    }

    /**
     * Overwrites record id 1, the id RMS gives the first record added to a new store, which is the
     * one saveSettings writes. The store is opened without create, so nothing is written if it
     * does not exist; errors are swallowed.
     */
    static final void updateSettings() {
        try {
            RecordStore settingsStore = RecordStore.openRecordStore("A", false);
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream outputStream = new DataOutputStream(buffer);
            outputStream.writeBoolean(soundEffects);
            outputStream.writeInt(sfxVolume);
            outputStream.writeBoolean(musicOn);
            outputStream.writeInt(musicVolume);
            outputStream.writeBoolean(vibrationOn);
            settingsStore.setRecord(1, buffer.toByteArray(), 0, buffer.toByteArray().length);
            settingsStore.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * True only when store C exists and holds at least one record; a missing store throws and
     * counts as no save. The store is closed in every case.
     */
    public boolean hasSaveData() {
        boolean hasRecords = false;
        RecordStore saveStore = null;
        try {
            saveStore = RecordStore.openRecordStore("C", false);
            RecordEnumeration records = saveStore.enumerateRecords(null, null, false);
            hasRecords = records.numRecords() > 0;
        } catch (Exception e) {
            hasRecords = false;
        } finally {
            if (saveStore != null) {
                try {
                    saveStore.closeRecordStore();
                } catch (Exception e2) {
                }
            }
        }
        return hasRecords;
    }

    /**
     * Installs five placeholder entries, 50 to 250, sorted to 250 first; BOOT calls this before
     * loadScores so the table is full even without stored scores.
     */
    public void resetScores() {
        clearScores();
        addScore("player", 50);
        addScore("player", 100);
        addScore("player", 150);
        addScore("player", 200);
        addScore("player", 250);
        sortScores();
    }

    /**
     * Swaps the two positions in both lists together so each name stays with its score.
     */
    private void swapEntries(Vector values, Vector names, int firstIndex, int secondIndex) {
        Integer firstValue = (Integer) values.elementAt(firstIndex);
        Integer secondValue = (Integer) values.elementAt(secondIndex);
        String firstName = (String) names.elementAt(firstIndex);
        String secondName = (String) names.elementAt(secondIndex);

        values.setElementAt(secondValue, firstIndex);
        names.setElementAt(secondName, firstIndex);
        values.setElementAt(firstValue, secondIndex);
        names.setElementAt(firstName, secondIndex);
    }

    /**
     * Exchange sort, highest first: for each i, any later entry with a strictly larger value is
     * swapped into i, so equal values are never swapped with each other. Example [50, 100, 150]: i
     * = 0 gives [100, 50, 150] and then [150, 50, 100]; i = 1 gives [150, 100, 50].
     */
    public void sortAndTrim(Vector values, Vector names) {
        int i = 0;
        while (i < values.size() - 1) {
            int j = i + 1;
            while (j < values.size()) {
                Integer current = (Integer) values.elementAt(i);
                Integer other = (Integer) values.elementAt(j);
                if (other.intValue() > current.intValue()) {
                    swapEntries(values, names, i, j);
                }
                j++;
            }
            i++;
        }
        // Removing index 5 until five remain drops the lowest scores, since the list is sorted by
        // now.
        if (values.size() > 5) {
            do {
                values.removeElementAt(5);
                names.removeElementAt(5);
            } while (values.size() > 5);
        }
    }

    public void sortScores() {
        sortAndTrim(scoreValues, scoreNames);
    }

    public void clearScores() {
        scoreNames.removeAllElements();
        scoreValues.removeAllElements();
    }

    /**
     * Appends without sorting or trimming; resetScores and loadScores call sortScores after their
     * adds.
     */
    public void addScore(String name, int score) {
        scoreNames.addElement(name);
        scoreValues.addElement(new Integer(score));
    }

    /**
     * Inserts at index in both lists without trimming, so the table can hold more than five
     * entries until sortScores runs.
     */
    public void insertScore(int index, String name, int score) {
        scoreNames.insertElementAt(name, index);
        scoreValues.insertElementAt(new Integer(score), index);
    }

    /**
     * Compares with the last, lowest entry of the sorted table; a tie counts as a high score. An
     * empty table makes elementAt(-1) throw ArrayIndexOutOfBoundsException.
     */
    public boolean isHighScore(int score) {
        Integer last = (Integer) scoreValues.elementAt(scoreNames.size() - 1);
        return last.intValue() <= score;
    }

    public String getScoreName(int index) {
        return (String) scoreNames.elementAt(index);
    }

    public int getScore(int index) {
        Integer value = (Integer) scoreValues.elementAt(index);
        return value.intValue();
    }

    /**
     * Replaces the table with the records of store B only when the store exists and is not empty;
     * otherwise the current entries, such as the resetScores placeholders, stay. Each record holds
     * a UTF name followed by an int score, as saveScores writes them.
     */
    public void loadScores() {
        RecordStore recordStore = null;
        ByteArrayInputStream byteIn = null;
        DataInputStream dataIn = null;
        try {
            recordStore = RecordStore.openRecordStore("B", false);
            if (recordStore.getNumRecords() > 0) {
                clearScores();
                try {
                    RecordEnumeration records = recordStore.enumerateRecords(null, null, false);
                    while (true) {
                        byte[] data = recordStore.getRecord(records.nextRecordId());
                        byteIn = new ByteArrayInputStream(data);
                        dataIn = new DataInputStream(byteIn);
                        // Returns the new stream to its start, so reading begins at the record's
                        // first byte.
                        dataIn.reset();
                        addScore(dataIn.readUTF(), dataIn.readInt());
                        // Checked after the read because getNumRecords already showed at least one
                        // record.
                        if (!records.hasNextElement()) {
                            break;
                        }
                    }
                    // Sorting and trimming means more than five stored records still yield the top
                    // five.
                    sortScores();
                } catch (RecordStoreNotOpenException e) {
                }
            }
        } catch (IOException e) {
        } catch (RecordStoreException e) {
        } finally {
            // Only the streams of the last record read are still referenced here.
            if (dataIn != null) {
                try {
                    dataIn.close();
                } catch (IOException e) {
                }
            }
            if (byteIn != null) {
                try {
                    byteIn.close();
                } catch (IOException e) {
                }
            }
            if (recordStore != null) {
                try {
                    recordStore.closeRecordStore();
                } catch (RecordStoreException e) {
                }
            }
        }
    }

    /**
     * Rewrites store B from scratch: every existing record is deleted, then one record per entry
     * is added in table order, name as UTF then score as int. Errors are swallowed and the store
     * is closed.
     */
    public void saveScores() {
        RecordStore recordStore = null;
        ByteArrayOutputStream byteOut = null;
        DataOutputStream dataOut = null;

        try {
            recordStore = RecordStore.openRecordStore("B", true);
            if (recordStore.getNumRecords() > 0) {
                do {
                    // A fresh enumeration on each pass, so each deletion picks an id that still
                    // exists.
                    RecordEnumeration records = recordStore.enumerateRecords(null, null, false);
                    recordStore.deleteRecord(records.nextRecordId());
                } while (recordStore.getNumRecords() > 0);
            }

            int totalScores = scoreNames.size();
            int i = 0;
            while (i < totalScores) {
                byteOut = new ByteArrayOutputStream();
                dataOut = new DataOutputStream(byteOut);
                dataOut.writeUTF(getScoreName(i));
                dataOut.writeInt(getScore(i));
                byte[] data = byteOut.toByteArray();
                recordStore.addRecord(data, 0, data.length);
                i++;
            }
        } catch (IOException e) {
        } catch (RecordStoreException e) {
        } finally {
            // Only the streams of the last entry written reach this block.
            if (dataOut != null) {
                try {
                    dataOut.close();
                } catch (IOException e) {
                }
            }
            if (byteOut != null) {
                try {
                    byteOut.close();
                } catch (IOException e) {
                }
            }
            if (recordStore != null) {
                try {
                    recordStore.closeRecordStore();
                } catch (RecordStoreException e) {
                }
            }
        }
    }

    /**
     * Orders records by the int at their start, larger first: it returns 1 when left is smaller,
     * so a record starting with 200 sorts before one starting with 100. If reading fails, the
     * values read so far are compared and the rest stay 0.
     */
    public int compare(byte[] left, byte[] right) {
        int leftValue = 0;
        int rightValue = 0;

        try {
            DataInputStream leftIn = new DataInputStream(new ByteArrayInputStream(left));
            leftValue = leftIn.readInt();
            leftIn.close();

            DataInputStream rightIn = new DataInputStream(new ByteArrayInputStream(right));
            rightValue = rightIn.readInt();
            rightIn.close();
        } catch (Exception e) {
        }

        if (leftValue == rightValue) {
            return 0;
        } else if (leftValue < rightValue) {
            return 1;
        } else {
            return -1;
        }
    }

    /**
     * Each output char is the input char XORed with the previous input char, and the first uses
     * the input length as mask. For input {65, 66}: 65 ^ 2 = 67, then 66 ^ 65 = 3. An empty array
     * gives an empty string.
     */
    static final String xorEncode(char[] input) {
        String result = "";
        char mask = (char) input.length;
        int i = 0;
        while (i < input.length) {
            char previous = input[i];
            char decoded = (char) (input[i] ^ mask);
            result = new StringBuffer().append(result).append(decoded).toString();
            i++;
            // The mask is the original char, not the encoded one.
            mask = previous;
        }
        return result;
    }

    /**
     * Writes "0x" then two uppercase hex digits for each char, taken from its low eight bits;
     * higher bits are dropped. For 'A' (65) the nibbles are 4 and 1, giving "0x41".
     */
    static final String toHexString(char[] input) {
        String hex = "0x";
        byte nibble = 0;

        int i = 0;
        while (i < input.length) {
            // High nibble
            nibble = (byte) ((input[i] >> 4) & 0x0F);
            if (nibble < 10) {
                hex = new StringBuffer().append(hex).append((char) ('0' + nibble)).toString();
            } else {
                hex = new StringBuffer().append(hex).append((char) ('A' + (nibble - 10))).toString();
            }

            // Low nibble
            nibble = (byte) (input[i] & 0x0F);
            if (nibble < 10) {
                hex = new StringBuffer().append(hex).append((char) ('0' + nibble)).toString();
            } else {
                hex = new StringBuffer().append(hex).append((char) ('A' + (nibble - 10))).toString();
            }

            i++;
        }
        return hex;
    }

    /**
     * Sends one score as an HTTP GET and returns the response body as a string. The single query
     * value is the semicolon-joined fields run through xorEncode and then toHexString, appended to
     * the fixed address in urlStart. Network errors propagate as IOException after the stream and
     * connection are closed.
     */
    static final String submitScore(String playerName, int score) throws IOException {
        char[] urlStart = {'h', 't', 't', 'p', ':', '/', '/', 'w', 'w', 'w', '.', 's', 'c', 'o', 'r', 'e', 's', '.', 'e', 'x', 'a', 'm', 'p', 'l', 'e', '/', 's', 'c', 'o', 'r', 'e', '.', 'p', 'h', 'p', '?',
                'a', '='};
        String queryString = new StringBuffer()
                .append("ZeppelinAttack;").append(playerName).append(";").append(score).append(";")
                .append("nokia").append(";").append("sk").toString();
        String encodedData = toHexString(xorEncode(queryString.toCharArray()).toCharArray());
        String fullUrl = new StringBuffer().append(new String(urlStart)).append(encodedData).toString();

        HttpConnection connection = null;
        InputStream inputStream = null;
        int responseLength = 0;
        StringBuffer responseBuffer = null;
        String response = "";

        try {
            connection = (HttpConnection) Connector.open(fullUrl);
            connection.setRequestMethod("GET");
            inputStream = connection.openInputStream();
            // getLength gives -1 when the response states no length.
            responseLength = (int) connection.getLength();

            // With a known Content-Length the body is read until that many bytes have come, over
            // as many reads as it takes. Otherwise bytes are read until end of stream, each mapped
            // directly to a char.
            if (responseLength > 0) {
                byte[] responseData = new byte[responseLength];
                int received = 0;
                int count;
                while (received < responseLength
                        && (count = inputStream.read(responseData, received, responseLength - received)) != -1) {
                    received += count;
                }
                // A body cut short leaves its unread tail as zero bytes in the array.
                response = new String(responseData);
            } else {
                responseBuffer = new StringBuffer();
                int readChar;
                while ((readChar = inputStream.read()) != -1) {
                    responseBuffer.append((char) readChar);
                }
                response = responseBuffer.toString();
            }
        } finally {
            if (inputStream != null) {
                inputStream.close();
            }
            if (connection != null) {
                connection.close();
            }
        }

        if (response == null) {
            response = "";
        }
        return response;
    }

    /**
     * One step of the screen state machine, run through callSerially. BOOT, INTRO, LEAVE_GAME,
     * MENU and GAME_OVER queue another step. The other states stop after one step until a key
     * press or showNotify queues run again.
     */
    public void run() {
        switch (state) {
            case STATE_BOOT:
                // Registers this canvas as the shared menu canvas before loading.
                midlet.menuCanvas = this;

                // Set up game sprites
                midlet.imageLoader = new ImageLoader("g");
                // Image 24 of the loader supplies both arrow frames of cursorSprite.
                Image spriteImage = midlet.imageLoader.getImage(24);

                cursorSprite = new Sprite(spriteImage, 8, 9);

                backgroundImage = midlet.loadImage("/s.png");
                // Placeholders first; loadScores replaces them if store B holds any records.
                resetScores();
                loadScores();

                System.gc();
                state = STATE_INTRO;
                requestRepaint();
                Display.getDisplay(midlet).callSerially(this);
                break;

            case STATE_INTRO:
                // Each step repaints and queues the next, so the intro polls once per serial
                // callback until the wipe in drawIntroAnimation has run 25 frames.
                if (animFrame >= 25) {
                    state = STATE_MENU;
                    needsRepaint = true;
                }
                requestRepaint();
                Display.getDisplay(midlet).callSerially(this);
                break;

            case STATE_NEW_GAME:
                backgroundImage = null;
                System.gc();
                midlet.sound.stopMusic();
                // This path starts a fresh GameScreen; STATE_CONTINUE_GAME below also calls
                // loadGame.
                midlet.gameScreen = new GameScreen();
                // With IN_GAME, paint draws nothing and run only collects garbage while the game
                // screen is current.
                state = STATE_IN_GAME;
                Display.getDisplay(midlet).setCurrent(midlet.gameScreen);
                break;

            case STATE_CONTINUE_GAME:
                backgroundImage = null;
                System.gc();
                midlet.sound.stopMusic();
                midlet.gameScreen = new GameScreen();
                midlet.gameScreen.loadGame();
                state = STATE_IN_GAME;
                Display.getDisplay(midlet).setCurrent(midlet.gameScreen);
                break;

            // Reached through showNotify when the canvas is shown again. The game is saved and
            // released and the background reloaded before returning to the menu, whose loop it
            // queues again.
            case STATE_LEAVE_GAME:
                // saveGame runs before release, while the game screen still holds its state.
                midlet.gameScreen.saveGame(true);
                midlet.gameScreen.release();
                midlet.gameScreen = null;
                backgroundImage = midlet.loadImage("/s.png");
                System.gc();
                state = STATE_MENU;
                needsRepaint = true;
                requestRepaint();
                // Finishes the full menu paint before the next run step is queued.
                serviceRepaints();
                Display.getDisplay(midlet).callSerially(this);
                break;

            case STATE_MENU:
                // Runs on every serial callback while the menu is shown, which is what keeps the
                // arrow bounce in paint moving.
                midlet.sound.playMusic();
                requestRepaint();
                Display.getDisplay(midlet).callSerially(this);
                // Drops a leftover game screen reference; later passes find it null.
                if (midlet.gameScreen != null) {
                    midlet.gameScreen = null;
                    System.gc();
                }
                break;

            // Like LEAVE_GAME but without saving, and it leads to the score table.
            case STATE_GAME_OVER:
                midlet.gameScreen.release();
                midlet.gameScreen = null;
                backgroundImage = midlet.loadImage("/s.png");
                System.gc();
                state = STATE_HIGH_SCORES;
                requestRepaint();
                Display.getDisplay(midlet).callSerially(this);
                break;

            case STATE_IN_GAME:
                System.gc();
                break;
        }
    }

    public void requestRepaint() {
        repaint();
    }

    /**
     * needsRepaint makes the next menu paint redraw the whole background. For BOOT, LEAVE_GAME and
     * GAME_OVER, steps that still have work to do in run, becoming visible queues that step.
     */
    protected void showNotify() {
        needsRepaint = true;
        switch (state) {
            case STATE_BOOT:
            case STATE_LEAVE_GAME:
            case STATE_GAME_OVER:
                Display.getDisplay(GameState.instance).callSerially(this);
                break;
        }
    }

    protected void hideNotify() {
    }

    /**
     * Everything is laid out for a 128x128 screen.
     */
    public void paint(Graphics graphics) {
        // The game screen is current in this state, so nothing is drawn here.
        if (state == STATE_IN_GAME) {
            return;
        }

        switch (state) {
            case STATE_BOOT:
                graphics.setClip(0, 0, 128, 128);
                graphics.setColor(13025209);
                graphics.fillRect(0, 0, 128, 128);
                graphics.drawImage(
                        midlet.logo,
                        (128 - midlet.logo.getWidth()) / 2,
                        (128 - midlet.logo.getHeight()) / 2,
                        Graphics.TOP | Graphics.LEFT
                );
                // Progress bar: a black track 108 pixels wide and a red fill scaled by
                // loadProgress / loadSteps, with loadSteps floored at 1 to avoid dividing by zero;
                // 3 of 6 steps gives 3 * 108 / 6 = 54 pixels.
                graphics.setColor(0);
                graphics.fillRect(10, 128 - 15, 128 - 20, 4);
                graphics.setColor(16711680);
                graphics.fillRect(
                        10,
                        128 - 15,
                        midlet.loadProgress * (128 - 20) / Math.max(midlet.loadSteps, 1),
                        4
                );
                break;

            case STATE_INTRO:
                drawIntroAnimation(graphics);
                // Keeps needsRepaint set so the first menu paint after the intro redraws the
                // background.
                needsRepaint = true;
                break;

            // Shown while the run step for one of these transitions is pending.
            case STATE_NEW_GAME:
            case STATE_CONTINUE_GAME:
            case STATE_LEAVE_GAME:
            case STATE_GAME_OVER:
                graphics.setClip(0, 0, 128, 128);
                graphics.setColor(13025209);
                graphics.fillRect(0, 0, 128, 128);
                midlet.drawCenteredText("cakajte...", 128 - 14, graphics, this);
                break;

            case STATE_MENU:
                // The background is redrawn only when needsRepaint is set; later paints redraw
                // just the bottom bar and the arrows over it.
                if (needsRepaint) {
                    graphics.setColor(3355443);
                    graphics.fillRect(0, 0, 128, 128);
                    graphics.drawImage(
                            backgroundImage,
                            128 / 2,
                            128 / 2,
                            Graphics.HCENTER | Graphics.VCENTER
                    );
                    needsRepaint = false;
                }

                graphics.setColor(0);
                graphics.fillRect(0, 128 - 15, 128, 15);
                graphics.setClip(0, 0, 128, 128);
                // Shows only the currently selected entry.
                midlet.drawCenteredText(
                        menuItems.elementAt(menuIndex).toString(),
                        128 - 14,
                        graphics,
                        this
                );

                cursorSprite.setFrame(0);
                cursorSprite.setPosition(10 - scrollOffset, 128 - 8);
                cursorSprite.paint(graphics);

                // Left arrow bounce: the offset rises 0, 1, 2, 3, moving the arrow left, then
                // falls back to 0 and stops; keyPressed starts it with scrollDir = 1.
                if (scrollDir == 1) {
                    if (scrollOffset < 3) {
                        scrollOffset += 1;
                    } else {
                        scrollDir = 2;
                    }
                } else if (scrollDir == 2) {
                    if (scrollOffset > 0) {
                        scrollOffset -= 1;
                    } else {
                        scrollDir = 0;
                    }
                }

                cursorSprite.paint(graphics);

                cursorSprite.setFrame(1);
                // The right arrow sits at 118 + scrollX.
                cursorSprite.setPosition(
                        128 - 10 + scrollX,
                        128 - 8
                );

                // Same bounce for the right arrow, moving it right; started by keyPressed with
                // scrollDirX = 1.
                if (scrollDirX == 1) {
                    if (scrollX < 3) {
                        scrollX += 1;
                    } else {
                        scrollDirX = 2;
                    }
                } else if (scrollDirX == 2) {
                    if (scrollX > 0) {
                        scrollX -= 1;
                    } else {
                        scrollDirX = 0;
                    }
                }

                cursorSprite.paint(graphics);
                System.gc();
                break;
        }

        // These three screens are drawn after the switch; OPTIONS shares the score table drawing.
        if (state == STATE_SETTINGS) {
            drawSettings(graphics);
        }
        if (state == STATE_HELP) {
            drawHelp(graphics);
        }
        if (state == STATE_HIGH_SCORES || state == STATE_OPTIONS) {
            drawHighScores(graphics, state == STATE_OPTIONS);
        }
    }

    /**
     * Draws word-wrapped text within the clip width from yPosition and returns the y after the
     * last line plus lineHeight. Lines break after ' ', '.', ',' or '/'. Any uppercase 'N' forces
     * a break and is not drawn, so the text cannot show a literal 'N'. Lines at y <= 0 are skipped
     * but still advance y, so a negative start scrolls the text up. textEndVisible ends true only
     * when the last line fits, meaning the end of the text is visible.
     */
    public int drawWrappedText(Graphics graphics, int yPosition, String text) {
        StringBuffer lineBuffer = new StringBuffer();
        int textLength = text.length();
        int lineWidth = 0;
        int lineStart = 0;
        int breakPosition = 0;
        int clipX = graphics.getClipX();
        int clipWidth = graphics.getClipWidth();

        int i = 0;
        while (i < textLength) {
            // Stops once the next line would pass textLimit, so text below the area is not
            // scanned.
            if (yPosition + lineStep > textLimit) {
                break;
            }

            char currentChar = text.charAt(i);
            int charWidth = midlet.textWidth(String.valueOf(currentChar));

            // 'N' marks a forced line break
            if (currentChar == ' ' || currentChar == '.' || currentChar == ','
                    || currentChar == '/' || currentChar == 'N') {
                // Remembers the latest break candidate; the line is cut here when it overflows.
                breakPosition = i;
            }

            // The char fits and is not a forced break, so the line keeps growing.
            if (lineWidth + charWidth <= clipWidth && currentChar != 'N') {
                lineBuffer.append(currentChar);
                lineWidth += charWidth;
            } else {
                // Cuts the buffer back to the last break and resumes scanning just after it, since
                // i++ follows. Example with room for four chars in "ab cd": at 'd' the buffer "ab
                // c" is cut to "ab", and scanning restarts at 'c'. The clamp covers a break char
                // that was never appended, such as the 'N' being handled now.
                int deleteStart = breakPosition - lineStart;
                int bufferLength = lineBuffer.length();
                if (deleteStart > bufferLength) {
                    deleteStart = bufferLength;
                }

                lineBuffer.delete(deleteStart, bufferLength);
                i = breakPosition;

                // Lines at or above the top (y <= 0) are scrolled out: skipped but still counted.
                if (yPosition + lineStep <= textLimit && yPosition > 0) {
                    midlet.drawText(lineBuffer.toString().trim(), clipX, yPosition, graphics);
                }

                lineWidth = 0;
                lineBuffer.setLength(0);
                yPosition += lineStep;
                lineStart = i;
            }
            i++;
        }

        textEndVisible = false;

        // Draws the unfinished last line if it fits; only then is the end of the text on screen.
        if (yPosition + lineStep <= textLimit) {
            midlet.drawText(lineBuffer.toString(), clipX, yPosition, graphics);
            textEndVisible = true;
        }

        lineBuffer.setLength(0);

        // The returned y lies lineHeight past the last line; drawHelp divides it by pageHeight.
        return yPosition + lineHeight;
    }

    /**
     * Draws the background, then covers it with a band at every 25 pixels, y = 0, 25, ... 125,
     * each 25 - animFrame tall in the fill colour; as animFrame rises to 25 the bands shrink to
     * nothing and the full image shows. animFrame advances on every second call: animTick goes
     * from 1 to 0, and the next call increments animFrame and sets animTick back to 1.
     */
    void drawIntroAnimation(Graphics graphics) {
        graphics.setColor(3355443);
        graphics.fillRect(0, 0, 128, 128);
        graphics.drawImage(
                backgroundImage,
                128 / 2,
                128 / 2,
                Graphics.HCENTER | Graphics.VCENTER
        );

        for (int y = 0; y < 128; y += 25) {
            graphics.fillRect(0, y, 128, 25 - animFrame);
        }

        if (animTick > 0) {
            animTick -= 1;
        } else {
            animFrame += 1;
            animTick = 1;
        }
    }

    /**
     * Draws the prompt bar under a clip limited to it first, then narrows the clip to the text
     * area from (5, 5), 118 by 108, so drawWrappedText wraps to a width of 118.
     */
    void drawHelp(Graphics graphics) {
        graphics.setColor(3355443);
        graphics.fillRect(0, 0, 128, 128);
        graphics.setClip(0, 128 - 15, 128, 15);
        graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
        graphics.setColor(0);
        graphics.fillRect(0, 128 - 15, 128, 15);

        midlet.drawCenteredText(
                "stlacte potvrd",
                128 - 14,
                graphics,
                this
        );

        graphics.setClip(5, 5, 128 - 10, 128 - 20);
        lineHeight = 12;

        int textY = drawWrappedText(
                graphics,
                helpScroll,
                "ste pilotom vzducholode a musite v kratkom case pristat. v tejto ulohe vam brania prekazky v podobe budov, ktore musite znicit. let vam tiez svojou strelbou zneprijemnuju lietadla a tanky. ulohu vam ulahcia premiove balony, ktore vylepsia vasu strelbu, zvysia cas letu alebo pridaju zivoty. poponahlajte sa! casu je malo...NNovladanie:Nvlavo,4/vpravo,6-zrychlenie/spomalenieNstrelba,5-zhodenie bombyNNcerveny pruh signalizuje zostavajuci cas. prehrievanie motorov je signalizovane modrym pruhom. prva ciselna hodnota zlava predstavuje vase skore. nasleduje pocet zivotov a aktualna uroven. pocet bomb, ktore je mozne naraz zhodit je znazorneny prislusnym poctom obrazkov bomb. posledne cislo ukazuje pocet bomb, ktore su este k dispozicii na palube vzducholode. "
        );

        // Set on the first help paint only; a returned y of 300 gives 300 / 108 = 2.
        if (pageCount == 0) {
            pageCount = textY / pageHeight;
        }

        // Example: pageCount 2 gives -(108 * 1) - 27 = -135.
        textScroll = -(pageHeight * (pageCount - 1)) - 3 * lineStep;
    }

    /**
     * Row order must match the row indices in keyPressed's STATE_SETTINGS case: vibration 0,
     * music 1, music volume 2, sounds 3, sound volume 4, save 5. The highlight top is 20 + row *
     * 15; for example, row 5 starts at 95.
     */
    void drawSettings(Graphics graphics) {
        graphics.setColor(3355443);
        graphics.fillRect(0, 0, 128, 128);
        graphics.drawImage(
                backgroundImage,
                128 / 2,
                128 / 2,
                Graphics.HCENTER | Graphics.VCENTER
        );
        midlet.fillTranslucentRect(graphics, 0, 0, 128, 128, -1439485133);
        int startY = 20;
        int spacing = 15;
        graphics.setColor(COLOR_ACCENT_RED);
        graphics.fillRect(2, startY + selectedSetting * spacing, getWidth() - 2, 12);

        midlet.drawLeftText("vibracia", startY, graphics, this);
        midlet.drawRightText(vibrationOn ? "zap." : "vyp.", startY, graphics, this);

        int currentY = startY + spacing;

        midlet.drawLeftText("hudba", currentY, graphics, this);
        midlet.drawRightText(musicOn ? "zap." : "vyp.", currentY, graphics, this);

        currentY += spacing;
        midlet.drawLeftText("hlasitost h.", currentY, graphics, this);
        midlet.drawRightText(new StringBuffer().append(musicVolume).append("%").toString(), currentY, graphics, this);

        currentY += spacing;
        midlet.drawLeftText("zvuky", currentY, graphics, this);
        midlet.drawRightText(soundEffects ? "zap." : "vyp.", currentY, graphics, this);

        currentY += spacing;
        midlet.drawLeftText("hlasitost zv.", currentY, graphics, this);
        midlet.drawRightText(new StringBuffer().append(sfxVolume).append("%").toString(), currentY, graphics, this);

        currentY += spacing;
        midlet.drawLeftText("ulozit", currentY, graphics, this);
    }

    /**
     * Lists every entry in table order, row i with its text at y 16 + i * 13, name at the left and
     * score at the right, over the background, then draws the prompt bar.
     */
    void drawHighScores(Graphics graphics, boolean withScroll) {
        graphics.setColor(3355443);
        graphics.fillRect(0, 0, 128, 128);
        graphics.drawImage(backgroundImage, 128 / 2, 128 / 2, Graphics.HCENTER | Graphics.VCENTER);
        midlet.fillTranslucentRect(graphics, 0, 0, 128, 128, -1439485133);
        int count = scoreNames.size();
        int rowHeight = 13;
        int startY = 15;

        for (int rowIndex = 0; rowIndex < count; rowIndex++) {
            int rowY = startY + rowIndex * rowHeight;

            midlet.drawLeftText(getScoreName(rowIndex), rowY + 1, graphics, this);
            midlet.drawRightText(String.valueOf(getScore(rowIndex)), rowY + 1, graphics, this);
        }

        graphics.setClip(0, 0, 128, 128);
        graphics.setColor(0);
        graphics.fillRect(0, 128 - 15, 128, 15);
        midlet.drawCenteredText("stlacte potvrd", 128 - 14, graphics, this);
    }

    /**
     * Maps keypad keys and game actions to the same flags, 5 or FIRE, 2 or UP, 8 or DOWN, 4 or
     * LEFT, 6 or RIGHT, then acts on the current state; states without a case ignore keys.
     */
    protected void keyPressed(int code) {
        int action = getGameAction(code);
        int fire = 0;
        int up = 0;
        int down = 0;
        int left = 0;
        int right = 0;

        if (code == KEY_NUM5 || action == FIRE) {
            fire = 1;
        }
        if (code == KEY_NUM2 || action == UP) {
            up = 1;
        }
        if (code == KEY_NUM8 || action == DOWN) {
            down = 1;
        }
        if (code == KEY_NUM4 || action == LEFT) {
            left = 1;
        }
        if (code == KEY_NUM6 || action == RIGHT) {
            right = 1;
        }

        leftHeld = left != 0;
        rightHeld = right != 0;

        switch (state) {
            // Any key repaints the intro; only fire skips to the menu and queues run for it.
            case STATE_INTRO:
                requestRepaint();
                if (fire != 0) {
                    state = STATE_MENU;
                    needsRepaint = true;
                    Display.getDisplay(midlet).callSerially(this);
                }
                break;

            case STATE_MENU:
                if (left != 0) {
                    // The lowest reachable index is 0 with a saved game and 1 without; below it
                    // the choice wraps to the last entry, so with no save index 1 goes to 5.
                    if (menuIndex > (GameState.hasSavedGame ? 0 : 1)) {
                        menuIndex -= 1;
                    } else {
                        menuIndex = menuItems.size() - 1;
                    }
                    // Starts the left arrow bounce and stops the right one.
                    scrollX = 0;
                    scrollDir = 1;
                    scrollOffset = 0;
                    scrollDirX = 0;
                    requestRepaint();
                }
                if (right != 0) {
                    if (menuIndex < menuItems.size() - 1) {
                        menuIndex += 1;
                    } else {
                        // Past the last entry the choice wraps to the lowest reachable index.
                        menuIndex = GameState.hasSavedGame ? 0 : 1;
                    }
                    scrollDir = 0;
                    scrollOffset = 0;
                    scrollDirX = 1;
                    scrollX = 0;
                    requestRepaint();
                }
                if (fire != 0) {
                    activateMenuItem();
                }
                break;

            case STATE_SETTINGS:
                // Row indices are handed out in the order drawSettings draws the rows; maxRows
                // ends at 6, covering rows 0 to 5 with the save row last.
                int musicRow = -1;
                int sfxVolumeRow = -1;
                int vibrationRow = -1;
                int soundRow = -1;
                int musicVolumeRow = -1;
                int backRow = -1;
                int maxRows = 1;
                int rowIndex = 0;

                maxRows++;
                vibrationRow = rowIndex++;
                maxRows++;
                musicRow = rowIndex++;
                maxRows++;
                musicVolumeRow = rowIndex++;
                maxRows += 2;
                soundRow = rowIndex++;
                sfxVolumeRow = rowIndex++;
                backRow = rowIndex;

                // Up and down wrap: up on row 0 goes to 5, and down on row 5 goes to 0.
                if (up != 0) {
                    if (selectedSetting > 0) {
                        selectedSetting -= 1;
                    } else {
                        selectedSetting = maxRows - 1;
                    }
                }
                if (down != 0) {
                    if (selectedSetting < maxRows - 1) {
                        selectedSetting += 1;
                    } else {
                        selectedSetting = 0;
                    }
                }
                if (right != 0) {
                    if (selectedSetting == musicRow) {
                        musicOn = !musicOn;
                        if (!musicOn) {
                            midlet.sound.stopMusic();
                        } else {
                            midlet.sound.playMusic();
                        }
                    }
                    if (selectedSetting == musicVolumeRow) {
                        // Volumes step by 5 and stop at 100 or 0; from the start value 50 they
                        // stay on multiples of 5.
                        if (musicVolume < 100) {
                            musicVolume += 5;
                        }
                        midlet.sound.setMusicVolume(musicVolume);
                    }
                    if (selectedSetting == soundRow) {
                        soundEffects = !soundEffects;
                        midlet.sound.applySoundSettings();
                    }
                    if (selectedSetting == sfxVolumeRow) {
                        if (sfxVolume < 100) {
                            sfxVolume += 5;
                        }
                        midlet.sound.applySoundSettings();
                    }
                    if (selectedSetting == vibrationRow) {
                        vibrationOn = !vibrationOn;
                    }
                }
                if (left != 0) {
                    if (selectedSetting == musicRow) {
                        musicOn = !musicOn;
                        if (!musicOn) {
                            midlet.sound.stopMusic();
                        } else {
                            midlet.sound.playMusic();
                        }
                    }
                    if (selectedSetting == musicVolumeRow) {
                        if (musicVolume > 0) {
                            musicVolume -= 5;
                        }
                        midlet.sound.setMusicVolume(musicVolume);
                    }
                    if (selectedSetting == soundRow) {
                        soundEffects = !soundEffects;
                    }
                    if (selectedSetting == sfxVolumeRow) {
                        if (sfxVolume > 0) {
                            sfxVolume -= 5;
                        }
                        midlet.sound.applySoundSettings();
                    }
                    if (selectedSetting == vibrationRow) {
                        vibrationOn = !vibrationOn;
                    }
                }
                // Fire toggles the on/off rows and, on the save row, writes the settings and
                // returns to the menu; it leaves the volumes alone.
                if (fire != 0) {
                    if (selectedSetting == vibrationRow) {
                        vibrationOn = !vibrationOn;
                    }
                    if (selectedSetting == musicRow) {
                        musicOn = !musicOn;
                        if (!musicOn) {
                            midlet.sound.stopMusic();
                        } else {
                            midlet.sound.playMusic();
                        }
                    }
                    if (selectedSetting == soundRow) {
                        soundEffects = !soundEffects;
                    }
                    if (selectedSetting == backRow) {
                        // updateSettings only overwrites an existing record in store A.
                        updateSettings();
                        state = STATE_MENU;
                        needsRepaint = true;
                        requestRepaint();
                        Display.getDisplay(GameState.instance).callSerially(this);
                    }
                }
                requestRepaint();
                break;

            case STATE_HELP:
                // Up is allowed only while helpScroll is below zero, so the text never moves down
                // past its start; down only while drawWrappedText last reported the end as not
                // visible.
                if (up != 0 && helpScroll < 0) {
                    helpScroll += lineStep;
                }
                if (down != 0 && !textEndVisible) {
                    helpScroll -= lineStep;
                }
                if (fire != 0) {
                    state = STATE_MENU;
                    needsRepaint = true;
                    requestRepaint();
                    Display.getDisplay(GameState.instance).callSerially(this);
                }
                requestRepaint();
                break;

            // Fire leaves the score table and queues the menu loop again.
            case STATE_HIGH_SCORES:
                if (fire != 0) {
                    state = STATE_MENU;
                    needsRepaint = true;
                    requestRepaint();
                    Display.getDisplay(GameState.instance).callSerially(this);
                }
                requestRepaint();
                break;
        }
    }

    /**
     * Turns the selected index into a state change and queues run, which does the work for the
     * game states; settings, help and scores are only painted, with their keys handled in
     * keyPressed.
     */
    void activateMenuItem() {
        switch (menuIndex) {
            case 0:
                midlet.menuCanvas = this;
                midlet.loadProgress = 0;
                state = STATE_CONTINUE_GAME;
                // Set only on the continue path.
                midlet.resumeGame = true;
                requestRepaint();
                Display.getDisplay(GameState.instance).callSerially(this);
                break;
            case 1:
                midlet.menuCanvas = this;
                midlet.loadProgress = 0;
                state = STATE_NEW_GAME;
                requestRepaint();
                Display.getDisplay(GameState.instance).callSerially(this);
                break;
            case 2:
                state = STATE_SETTINGS;
                requestRepaint();
                Display.getDisplay(GameState.instance).callSerially(this);
                break;
            case 3:
                state = STATE_HELP;
                requestRepaint();
                Display.getDisplay(GameState.instance).callSerially(this);
                break;
            case 4:
                pageHeight = 128 - 20;
                state = STATE_HIGH_SCORES;
                requestRepaint();
                Display.getDisplay(GameState.instance).callSerially(this);
                break;
            case 5:
                GameState.quitApp();
                break;
        }
        requestRepaint();
    }

    /**
     * Recomputes the held flags from the released key, using the same LEFT and RIGHT mapping as
     * keyPressed.
     */
    protected void keyReleased(int code) {
        int action = getGameAction(code);
        int left = 0;
        int right = 0;

        if (code == KEY_NUM4 || action == LEFT) {
            left = 1;
        }
        if (code == KEY_NUM6 || action == RIGHT) {
            right = 1;
        }

        leftHeld = left == 0;
        rightHeld = right == 0;
    }
}
