/*
 * Runs the MIDlet lifecycle and holds the shared game settings, score table and names that persist
 * in a single record of the "HiScore" record store. The first startApp call loads the text table
 * from a resource. initGame then creates the two 144x120 offscreen buffers, reads record 1 (or
 * writes defaults as a new record), sets the music paths and builds the intro and font sprites,
 * and only after that is the RaceCanvas shown. saveScores and initGame use the same byte layout,
 * so a field added to one must be added to the other in the same position. Static helpers turn
 * width/height lists into image regions for Sprite and drive one MIDI Player at a time.
 */
package app.game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The main MIDlet: game state, high-score persistence, and shared
 * support helpers (audio, asset paths, text loading).
 */
public class MainClass extends MIDlet implements GameData {
    /**
     * Set by the constructor and cleared at the end of exitApp, so exitApp must be called at most
     * once per run.
     */
    public static MainClass instance;

    public MainClass() {
        instance = this;
    }

    public static RecordStore recordStore;
    public byte soundEnabled;
    public byte vibrationEnabled;
    public byte laps;
    public static byte unlockedTracks;
    public byte registered;
    /**
     * Three rows of nine ints; setDefaults scales row b by 3 + 2b, giving factors 3, 5 and 7, and
     * the whole table is stored as 27 ints in the record.
     */
    public static int[][] scoreTable = new int[3][9];
    public static String registrationName;
    private RaceCanvas canvas;
    /**
     * Guards startApp so that resuming after pauseApp does not reload texts or scores or rebuild
     * the canvas.
     */
    private boolean started = false;


    /**
     * Five-letter default kept in memory only; unlike nickname and rankingName it is never written
     * to the record.
     */
    public static byte[] blankName = new byte[]{
            'A', 'A', 'A', 'A', 'A'
    };

    /**
     * Stored as the last five bytes of the record, after rankingName; a saved record overwrites
     * these defaults in initGame.
     */
    public static byte[] nickname = new byte[]{
            'A', 'A', 'A', 'A', 'A'
    };
    public static byte[] rankingName = new byte[]{
            'A',
            'N',
            'O',
            'N',
            'M'
    };

    static {
        System.gc();
    }

    /** Loads texts and scores and shows the main canvas once; later calls do nothing. */
    public void startApp() {
        if (started) {
            return;
        }
        started = true;
        System.gc();
        // Texts load before initGame and before the canvas is created, so RaceCanvas.textTable is
        // already filled when the canvas exists.
        loadTexts();
        initGame();
        canvas = new RaceCanvas();
        Display.getDisplay(this).setCurrent(canvas);
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }

    public static void exitApp() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }

    private void setDefaults() {
        soundEnabled = 1;
        vibrationEnabled = 1;
        laps = 3;
        unlockedTracks = 1;
        registered = 0;
        for (byte b = 0; b < 3; b++) {
            for (int c = 0; c < 9; c++) {
                // Example: if baseScores[c] were 100, row 0 gets 300, row 1 gets 500 and row 2
                // gets 700.
                scoreTable[b][c] = baseScores[c] * (3 + (b * 2));
            }
        }
    }

    /**
     * Serializes the settings, the 27 scores and both 5-byte names into a 123-byte array (5 bytes,
     * 108 bytes of ints, 10 bytes) and stores it as record 1. create must be 1 only when the store
     * is empty, since addRecord appends a new record while any other value overwrites record 1
     * with setRecord. Failures are swallowed after an attempt to close the store, so the caller
     * gets no signal that nothing was saved.
     */
    public void saveScores(byte create) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeByte(soundEnabled); // sound on / off
            dos.writeByte(vibrationEnabled); // vibration on / off
            dos.writeByte(laps); // laps: 3, 5 or 7
            dos.writeByte(unlockedTracks); // unlocked track groups, one bit each
            dos.writeByte(registered); // signed up for online play
            for (byte b = 0; b < 3; b++) {
                for (byte c = 0; c < 9; c++) {
                    dos.writeInt(scoreTable[b][c]);
                }
            }
            for (int i = 0; i < 5; i++) {
                dos.writeByte(rankingName[i]);
            }
            for (int i = 0; i < 5; i++) {
                dos.writeByte(nickname[i]);
            }
            dos.close();
            byte[] byteArray = baos.toByteArray();
            recordStore = RecordStore.openRecordStore("HiScore", true);
            if (create == 1) {
                recordStore.addRecord(byteArray, 0, byteArray.length); // add if '1'
            } else {
                recordStore.setRecord(1, byteArray, 0, byteArray.length); // otherwise just save
            }
            recordStore.closeRecordStore();
        } catch (Exception e) {
            // recordStore may be null or already closed here; the inner catch absorbs that.
            try {
                recordStore.closeRecordStore();
            } catch (Exception closed) {
            }
        }
    }

    /**
     * Fills static RaceCanvas fields (buffers, music paths, sprites), so it runs before startApp
     * constructs the RaceCanvas.
     */
    public void initGame() {
        RaceCanvas.bufferImageA = Image.createImage(144,
                120);
        RaceCanvas.bufferImageB = Image.createImage(144,
                120);
        RaceCanvas.bufferGfxA = RaceCanvas.bufferImageA.getGraphics();
        RaceCanvas.bufferGfxB = RaceCanvas.bufferImageB.getGraphics();
        // C and D alias A and B, so drawing through either name targets the same image.
        RaceCanvas.bufferGfxC = RaceCanvas.bufferGfxA;
        RaceCanvas.bufferGfxD = RaceCanvas.bufferGfxB;
        RaceCanvas.bufferA = RaceCanvas.bufferImageA;
        RaceCanvas.bufferB = RaceCanvas.bufferImageB;

        try {
            recordStore = RecordStore.openRecordStore("HiScore", true);
            byte[] byteArray = null;
            // An empty store means first run: defaults are written with create set to 1, and the
            // new record becomes the record 1 that later loads and setRecord calls rely on.
            if (recordStore.getNumRecords() != 0) {
                // Fields are read in exactly the order saveScores writes them; a record shorter
                // than that throws, and the catch keeps whatever fields were read before the
                // failure.
                byteArray = recordStore.getRecord(1); // score exists, load it
                DataInputStream dataIs = new DataInputStream(new ByteArrayInputStream(byteArray));
                soundEnabled = dataIs.readByte(); // sound on / off
                vibrationEnabled = dataIs.readByte(); // vibration on / off
                laps = dataIs.readByte(); // laps: 3, 5 or 7
                unlockedTracks = dataIs.readByte(); // unlocked track groups, one bit each
                registered = dataIs.readByte(); // signed up for online play
                for (byte b = 0; b < 3; b++) {
                    for (int c = 0; c < 9; c++) {
                        scoreTable[b][c] = dataIs.readInt();
                    }
                }
                for (int i = 0; i < 5; i++) {
                    rankingName[i] = dataIs.readByte();
                }
                for (int i = 0; i < 5; i++) {
                    nickname[i] = dataIs.readByte();
                }
                dataIs.close();
                recordStore.closeRecordStore();
            } else {
                setDefaults(); // no scores yet, so use default values
                recordStore.closeRecordStore();
                // The store is closed first because saveScores opens it again.
                saveScores((byte) 1);
            }
        } catch (Exception e) {
            // record store errors are ignored
        }

        RaceCanvas.loadingMusic = MainClass.resolvePath("/f1/Resources/inicio.mid");
        RaceCanvas.titleMusic = MainClass.resolvePath("/f1/Resources/topgam.mid");
        RaceCanvas.seasonEndMusic = MainClass.resolvePath("/f1/Resources/loop2.mid");
        RaceCanvas.recordMusic = MainClass.resolvePath("/f1/Resources/record.mid");

        // 134 = 0x80 (regions given) | 6 frames
        RaceCanvas.introSprite = new Sprite(null, "/f1/Resources/topgam_total.png", 134, 0, null, null, (byte) 0, GameData.spriteRegions);


        RaceCanvas.fontSprite = new Sprite();
        // A one-entry sequence on an otherwise empty Sprite; no image or regions are loaded for it
        // here.
        RaceCanvas.fontSprite.sequence = new byte[1];
    }

    /**
     * Returns four shorts per frame in the order width, height, x, y. There are two shortcuts that
     * return only {width, height}: the whole image when regionSizes[0] is -1, or the first pair
     * when sizes are given for a single frame. regionSizes holds width/height pairs. If the image
     * is null, both dimensions stay at 1.
     */
    static short[] buildFrameRegions(short[] regionSizes, int frameCount, Image image) {
        int imgH;
        int imgW;
        short frameH, frameW;
        short columnWidth = 0;
        short imgPosY = 0;
        int frmPos = 0;
        short[] regions;
        imgH = 1;
        imgW = 1;
        try {
            imgH = image.getHeight();
            imgW = image.getWidth();
        } catch (Exception e) {
        }
        frameW = (short) imgW;
        if (regionSizes == null) {
            if (frameCount == 0) frameCount = 1;
            // Example: a 48-pixel-high image split into 3 frames gives height 16 at y 0, 16 and
            // 32, all at x 0 and full width.
            frameH = (short) (imgH / frameCount);
        } else if (regionSizes[0] == -1) {
            regions = new short[2];
            regions[0] = (short) imgW;
            regions[1] = (short) imgH;
            return regions;
        } else {
            if (frameCount == 1) {
                regions = new short[2];
                regions[0] = regionSizes[0];
                regions[1] = regionSizes[1];
                return regions;
            } else frameH = 1;
        }
        regions = new short[frameCount * 4];
        if (regionSizes == null) {
            // frames stacked vertically, each one full width
            for (int i = 0; i < frameCount; i++) {
                regions[i * 4 + 2] = (short) frmPos;
                regions[i * 4 + 3] = imgPosY;
                regions[i * 4 + 0] = frameW;
                regions[i * 4 + 1] = frameH;
                imgPosY += frameH;
            }
        } else {
            // frames stacked in columns; a new column starts when the image height is exceeded
            int columnX = 0;
            int sizeIndex = 0;
            for (int j = 0; j < frameCount; j++) {
                // Example: image height 40, sizes {10,16, 12,16}, 3 frames: frames 0 and 1 sit at
                // (0,0) and (0,16); frame 2 would end at 48 > 40, so it starts a new column at x
                // 12, the widest width so far, using the first pair again.
                if ((imgPosY + regionSizes[sizeIndex * 2 + 1]) > image.getHeight()) {
                    imgPosY = 0;
                    columnX += columnWidth;
                    columnWidth = 0;
                }
                regions[j * 4 + 2] = (short) columnX;
                regions[j * 4 + 3] = imgPosY;
                regions[j * 4 + 0] = regionSizes[sizeIndex * 2 + 0];
                regions[j * 4 + 1] = regionSizes[sizeIndex * 2 + 1];
                imgPosY += regionSizes[sizeIndex * 2 + 1];
                if (columnWidth < regions[j * 4 + 0]) {
                    columnWidth = regions[j * 4 + 0];
                }
                sizeIndex++;
                // Sizes repeat cyclically when there are more frames than pairs.
                if ((sizeIndex * 2) >= regionSizes.length) {
                    sizeIndex = 0;
                }
            }
        }
        return regions;
    }

    //READ NEXT LINE FROM TEXT
    private String readLine(InputStream io) {
        StringBuffer buffer = new StringBuffer();
        try {
            char read;
            while ((read = (char) io.read()) != '\r') {
                if (read != '|')
                    buffer.append(read);
            }
            io.read();
        } catch (Exception e) {
        }
        return buffer.toString();
    }

    //READ TEXTS
    private String[] readLines(InputStream io, int amount) {
        // Calls share the stream position, so groups must be read in file order.
        String[] lines = new String[amount];
        for (int i = 0; i < amount; i++) {
            lines[i] = readLine(io);
        }
        return lines;
    }

    //LOAD TEXT LINES
    public void loadTexts() {
        try {
            String file = "/f1/Resources/Textos.txt";
            // If the resource is missing, is is null, and each readLine catches the failure and
            // yields an empty string.
            InputStream is = getClass().getResourceAsStream(file);
            RaceCanvas.textTable = new String[4][];
            // The counts 113, 21, 63 and 6 must match the file's lines in this order; a wrong
            // count shifts every later group.
            RaceCanvas.textTable[0] = readLines(is, 113);
            RaceCanvas.textTable[1] = readLines(is, 21);
            RaceCanvas.textTable[2] = readLines(is, 63);
            RaceCanvas.textTable[3] = readLines(is, 6);
            is.close();
        } catch (Exception e) {
        }
    }

    /**
     * Returns the path unchanged; the music paths pass through it.
     */
    static String resolvePath(String arg) {
        return arg;
    }

    static String currentTrack = null;
    static Player player = null;
    static long trackStartTime = 0;


    /**
     * Each state check reads the state again, so a started player is stopped, deallocated and
     * closed in one call. currentTrack is cleared even if a step throws, while the player
     * reference itself is kept.
     */
    static void stopTrack(String name) {
        if (player != null) {
            try {
                if (player.getState() == Player.STARTED) player.stop();
                if (player.getState() == Player.PREFETCHED) player.deallocate();
                if (player.getState() == Player.REALIZED) player.close();
                currentTrack = null;
            } catch (Exception e) {
                currentTrack = null;
            }
        }
    }

    static void loadTrack(String name) {
        stopTrack(name);
        try {
            // Set before creation, so currentTrack names the requested track even when loading
            // fails.
            currentTrack = name;
            InputStream is = MainClass.class.getResourceAsStream(name);
            player = Manager.createPlayer(is, "audio/midi");
            // realize and prefetch bring the player to PREFETCHED, so start can begin playback at
            // once.
            player.realize();
            player.prefetch();
        } catch (Exception e) {
        }
    }

    static void playTrack(String name) {
        try {
            loadTrack(name);
            player.start();
            // Set only after start returns, so a failed start leaves the previous time.
            trackStartTime = System.currentTimeMillis();
        } catch (Exception e) {
        }
    }
}
