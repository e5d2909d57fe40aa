/*
 * Runs a top-down racing game on a MIDP GameCanvas: screen flow, menus, race setup and scoring, a
 * scrolling view of a wrapping tile track, the HUD, HTTP unlock, ranking and registration calls,
 * and key input. A loop thread calls update, paints, then busy-waits to pace frames. Online, a
 * second thread drains RacingClient's message queue while renderBusy is clear and logicRunning is
 * set. update and paintFrame dispatch on the byte state, and screens change through changeState,
 * often requested via pendingScreen, where 127 means advance. Key handlers fill pendingKey and
 * pendingAction for the update methods to consume.
 */
package app.game;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Implementing GameData brings in the shared tables this class reads through that name, such as
 * menuItemCounts, defaultMenuItems, moveDeltas, pointsByPlace, seatToRaceIndex and helpPageLines.
 */
public class RaceCanvas extends GameCanvas implements GameData {
    public static int auxCounter;
    /**
     * Two-level string table read by getText as textTable[fileIndex][textIndex]. Callers here use
     * file 0 for screen texts, 1 for menu labels, 2 for help lines and 3 for offline car names.
     */
    public static String[][] textTable;
    public static RaceCanvas instance;
    /**
     * Set to 2 by hideNotify. While nonzero, paintFrame resets the HUD caches and forces a full
     * race redraw, then decrements it once per paint, so the first two paints after the canvas is
     * shown again repaint everything.
     */
    public static int hideTimer;
    public static Sprite titleImage;
    public static Random random;
    public static int screenWidth;
    public static int screenHeight;
    public static Graphics currentGraphics;
    public static Sprite arrowSprite;
    /**
     * Block map of the current track: 16 blocks per row by 32 rows, each block a 96-pixel square,
     * which gives the 1536 by 3072 pixel world the wrap helpers use. Entries are unsigned block
     * numbers into blockData, read back as byte plus 256 when negative.
     */
    public static byte[] trackTiles = new byte[512];
    /**
     * Filled by loadTrackData with nodeCount*4 shorts, so a track may have at most 45 nodes.
     * controlPoints takes (nodeCount-1)*4 shorts from the same file record.
     */
    public static short[] trackNodes = new short[180];
    public static short[] controlPoints = new short[180];
    public static short nodeCount;
    /**
     * 100 blocks of 8 by 8 tile words, 64 words per block. The renderer shifts each word right by
     * 5, uses the low 3 bits as a tileRotation index and the next 8 bits as the tile frame. The
     * tile drawing here does not read the lowest 5 bits.
     */
    public static short[] blockData = new short[6400];
    public static Sprite tileSprite;
    /**
     * The fixed offscreen images and the Graphics objects tied to them. paintWorld resets the
     * working aliases below to these whenever needsBufferSwap is set.
     */
    public static Image bufferImageA;
    public static Image bufferImageB;
    public static Graphics bufferGfxA;
    public static Graphics bufferGfxB;
    public static Graphics bufferGfxC;
    public static Graphics bufferGfxD;
    /**
     * Working aliases that swapBuffers exchanges in pairs after every race frame. bufferA is the
     * image built this frame and shown on screen; bufferB holds the previous frame. paintWorld
     * copies the shifted previous frame through drawGfxA and draws tiles and skid marks through
     * drawGfxC before showing bufferA, so drawGfxA and drawGfxC must target bufferA's image, and
     * drawGfxB and drawGfxD must target bufferB's.
     */
    public static Image bufferA;
    public static Image bufferB;
    public static Graphics drawGfxA;
    public static Graphics drawGfxB;
    public static Graphics drawGfxC;
    public static Graphics drawGfxD;
    public static Sprite introSprite;
    /**
     * Wall-clock time taken on intro tick 1. update leaves the intro 11000 ms later even if no key
     * is pressed.
     */
    private static long introStartTime;
    /**
     * Resource names handed to MainClass.playTrack and stopTrack. changeState stops and nulls
     * loadingMusic when the menus advance to track select, and titleMusic when loading starts.
     */
    public static String loadingMusic;
    public static String titleMusic;
    public static String seasonEndMusic;
    public static String recordMusic;
    /**
     * 0 during normal play, 127 while the in-race pause menu is open. While it is nonzero, update
     * stops advancing stateTicks and skips updateRace, and playMusic and vibrate do nothing.
     */
    public static byte menuState;
    /**
     * Highlighted pause-menu row. Confirming row 1 in handlePauseInput quits the race; confirming
     * row 0 just closes the menu.
     */
    public static byte menuSelection;
    public static byte lapCount;
    public static Sprite fontSprite;
    public static int ticks;
    /**
     * Latest direction or number key, stored as a KEY_NUMx constant by handleKeyPressed whichever
     * physical key produced it. Consumers clear it once handled, and handleKeyReleased clears it
     * when the matching key is let go.
     */
    public static byte pendingKey;
    /**
     * Soft-key code (20, 21 or 22) pressed while in state 1. paintMain uses it to light the
     * matching key box for one paint, then resets it to 0.
     */
    private static int lastKey;
    /**
     * Reset to 0 whenever key 4, 6, 7 or 9 is pressed.
     */
    public static byte keyHoldTicks;
    /**
     * Track actually loaded and raced, 0 to 8; track / 3 is its group of three. selectedTrack is
     * the cursor on the track-select screen and is copied here on confirm when mode is below 2.
     */
    public static byte currentTrack;
    /**
     * Set from the chosen item in menu group 2 (0, 1 or 2). startRace uses one car for mode 0 and
     * six offline otherwise. Mode 2 runs a season over successive tracks.
     */
    public static byte mode;
    /**
     * In mode 2, 1 marks a one-lap run whose finishing order stays in Car.positionOrder as the
     * grid of the points race that follows with subMode 0. In any mode other than 1, a value of 1
     * also routes the track-select confirm through the car-setup screen (state 5).
     */
    public static byte subMode;
    /**
     * Season results page: 0 shows race times, 1 shows the points table ordered by Car.scoreOrder.
     */
    public static byte showingStandings;
    public static int[] bezierTable;
    /**
     * While nonzero, paintHud shows the player's lastLapTime instead of the running lap time. It
     * counts down once per paint until the player has finished.
     */
    public static short lapFlashTimer;
    /**
     * Six Car slots. Index 0 is the local player, whom the camera, the HUD and result highlighting
     * follow.
     */
    public static Car[] cars = new Car[6];
    public static Sprite ferrariSprite;
    public static Sprite mclarenSprite;
    public static Sprite digitSprite;
    public static Sprite lightSprite;
    public static Sprite renaultSprite;
    public static Sprite smokeSprite;
    public static Sprite dirtSprite;
    public static Sprite hudSprite;
    public static Sprite flagSprite;
    public static Sprite circleSprite;
    public static Sprite barSprite;
    public static Sprite boxesSprite;
    public static Sprite brakeSprite;
    public Thread networkThread;
    /**
     * Target frame length in ms, used by the loop thread once stateTicks reaches 34. Earlier
     * frames are paced at 130 ms.
     */
    public static long frameTimeMs;
    public static int loopCount;
    /**
     * When true, the next paintWorld rebuilds the whole tile view instead of scrolling the
     * previous frame. startRace sets it so the first race frame is drawn in full.
     */
    public static boolean needsBufferSwap;
    public static boolean needsHudRefresh;
    /**
     * World pixel position of the view's top-left corner before wrapping. lastCameraX and
     * lastCameraY hold the previous frame's values so updateCamera can derive dxCamera and
     * dyCamera.
     */
    public static int cameraX;
    public static int cameraY;
    public static int lastCameraX;
    public static int lastCameraY;
    /**
     * Lookup tables read by loadTables: 129 bytes first, then 512 shorts.
     */
    public static byte[] arcsinTable = new byte[129];
    public static short[] cosSinTable = new short[512];
    /**
     * Locked group (selectedTrack / 3) being checked or unlocked. It is sent in the requests and
     * ORed into MainClass.unlockedTracks as trackGroup << 1.
     */
    public static byte trackGroup;
    /**
     * Step of the flash indicator drawn by paintFlash: 0 means off, then 1 to 10, held at 10 once
     * reached.
     */
    public static byte flashCounter;
    /**
     * Bit 0 asks updateFlash to reset the indicator. The byte shifted right by one must equal 1,
     * so the byte is 2 or 3, for the indicator to arm.
     */
    public static byte flagBits;
    public static byte flashFrame;
    /**
     * updateFlash starts the indicator only once the player's progress exceeds this value.
     */
    public static byte maxBlinkLevel;
    /**
     * Nonzero makes paintFlash fill its square with a colour that shifts with the step, instead of
     * the fixed colour.
     */
    public static byte useRedFlash;
    public static Sprite arrowsSprite;
    public static byte selectedTrack;
    /**
     * Set to 1 when the paid-status reply is 'Y' or when the first unlock request answers 'O'.
     * updateConnection then makes the second request, whose 200 reply completes the unlock.
     */
    private byte addonFlag;
    public static short[][] directionFrames = {{4, 6}, {3, 6}, {2, 6}, {1, 6}, {0, 6}, {1, 7}, {2, 7}, {3, 7}, {4, 3}, {3, 3},
            {2, 3}, {1, 3}, {0, 3}, {1, 2}, {2, 2}, {3, 2}, {4, 5}, {3, 5}, {2, 5}, {1, 5}, {0, 5}, {1, 7}, {2, 7},
            {3, 7}, {4, 0}, {3, 0}, {2, 0}, {1, 0}, {0, 0}, {1, 1}, {2, 1}, {3, 1}};
    public static final short[][] smallDirectionFrames = {{0, 0}, {1, 0}, {2, 0}, {1, 2}, {0, 2}, {8, 2}, {7, 2}, {6, 2}, {5, 2}, {4, 2},
            {3, 0}, {4, 0}, {5, 0}, {6, 0}, {7, 0}, {8, 0}};
    /**
     * bitMasks[i] equals 1 << (i - 1) for i from 1 to 21, and bitMasks[0] is 0; index 3 gives 4.
     */
    public static int[] bitMasks = {0, 1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 4096, 8192, 16384, 32768, 65536,
            131072, 262144, 524288, 1048576};
    /**
     * Current screen: 7 the animated opening screen, 2 step-wise loading, 1 menus and online
     * dialogs, 3 track select, 5 car setup, 4 race, 9 results, 8 season end.
     */
    public static byte state;
    /**
     * Screen change applied at the start of the next update. 0 means none, and 127 means advance
     * from the current state as changeState defines.
     */
    public static byte pendingScreen;
    /**
     * Counts down from 5 while state is 2. loadResources only loads at steps 4 to 1; step 5 just
     * decrements.
     */
    private byte loadStep;
    /**
     * Frames since the last changeState. Screen timing keys off it: music starts on set ticks and
     * race input opens after tick 30.
     */
    public static int stateTicks;
    /**
     * Last digits and values drawn on the race HUD. Setting them to -1 forces the next paintHud to
     * draw them; otherwise a digit is redrawn only when its value changes.
     */
    private byte prevTenths;
    private byte prevTensSeconds;
    private byte prevSeconds;
    private byte prevMinutes;
    private byte prevLap;
    private byte prevPosition;
    /**
     * Row the player occupied in the last results table painted, 0-based. The season-end screen
     * prints it as a place.
     */
    private byte playerRow;
    private Font uiFont;
    /**
     * Menu labels of the current group, each ending in '>', joined and then repeated three times
     * so the scrolling strip has text on both sides of the selected item.
     */
    private String itemsText;
    private short scrollX;
    /**
     * selectedItem indexes the items of the current group; menuGroup selects the group whose
     * labels setScreen built.
     */
    private byte selectedItem;
    private byte menuGroup;
    /**
     * Which menu-state screen update and paint show: 0 scrolling menu, 1 help, 2 unlock flow, 3
     * ranking dialog, 4 name entry, 5 game connection, 6 lobby, 7 registration, 8 paid-status
     * check.
     */
    private byte subState;
    private short[] itemWidths;
    private byte helpPage;
    /**
     * Handshake between the two threads. The loop thread sets renderBusy while updating and
     * painting, and the network thread reads messages only while renderBusy is clear and
     * logicRunning is set.
     */
    public static boolean renderBusy;
    public static boolean logicBusy;
    /**
     * Ends the network thread's outer loop.
     */
    public static boolean threadStop;
    public static boolean logicRunning;
    /**
     * Per-vote flags reset in handleTrackSelectInput. startSent guards the one-time ping and
     * latency send; rankingDone marks that the host has built the race order.
     */
    public static boolean startSent;
    public static boolean rankingDone;
    /**
     * True while playing online. It enables the overlay, message handling and the network branches
     * in the menus and the race.
     */
    public static boolean netMode;
    public static boolean ready;
    public static boolean offline;
    public static boolean paused;
    /**
     * Set to 1 by a successful registration, so the closing step opens the online menu instead of
     * the main menu.
     */
    private byte unlockedFlag;
    /**
     * Overlay drawn over any screen online. Values 1 and 2 draw a message, and 2 is set after 20 s
     * without messages. 3 is set when row 1 of the pause menu is confirmed and is not drawn.
     */
    public static byte netOverlay;
    public static RacingClient session;
    /**
     * Milliseconds since RacingClient.lastUpdateTime, refreshed at the top of every update.
     */
    public static int elapsedMs;
    /**
     * Soft-key code waiting to be handled, 20, 21 or 22 after handleKeyPressed folds the negative
     * codes. Most screens treat 22 as back or skip and 21 or 20 as confirm; car setup uses 22 to
     * change a value.
     */
    public static byte pendingAction;
    /**
     * Highlighted row (0 to 2) on the car-setup screen.
     */
    private byte menuIndex;
    public static byte redrawFlag;
    /**
     * Rotation index left by the latest decodeTile or decodeTileAlt call. The drawing loops read
     * it right after decoding, so those two steps must stay adjacent.
     */
    private byte tileFlags;
    /**
     * Scroll bookkeeping for paintWorld. drawOffset is where the previous frame is copied, reused
     * is the span still valid, and tileShift, tileCount and tileStart describe the strip of tiles
     * that must be drawn.
     */
    private int drawOffsetX;
    private int drawOffsetY;
    private int reusedHeight;
    private int reusedWidth;
    private int tileShiftX;
    private int tileCountX;
    private int tileStartX;
    private int tileShiftY;
    private int tileCountY;
    private int tileStartY;
    /**
     * Camera movement since the last frame, in pixels.
     */
    private int dxCamera;
    private int dyCamera;
    /**
     * Camera position folded into the 1536 by 3072 world.
     */
    private int wrapX;
    private int wrapY;
    private boolean needsFullRedraw;
    /**
     * Start position for each of the nine tracks as x,y pairs in track units; startPosition scales
     * them by 12/8.
     */
    private final short[] trackStartPos = {511, 1388, 2367, 1708, 383, 1516, 1407, 1516, 3455, 1260, 3391, 1196, 3455, 1388, 3519,
            1516, 2431, 1580};
    /**
     * Offsets for grid slots 1 to 5 as x,y pairs. Slot 0 uses the track's start position
     * unchanged.
     */
    private final short[] gridSlotOffset = {-16, 48, -64, 64, -80, 112, -128, 128, -144, 176};
    /**
     * Maps the 3-bit tile flag to the transform code passed to Graphics.drawRegion, which accepts
     * 0 to 7.
     */
    private static final short[] tileRotation = {0, 2, 1, 3, 6, 7, 4, 5};
    private long lastFrameTime;
    private long frameStart;
    private static int[] bestTimes = new int[9];
    /**
     * Offset added to the camera so the player's car sits at a point in the view that depends on
     * the camera angle; set by setScrollOffset.
     */
    private short camOffsetX;
    private short camOffsetY;
    private String menuTitle;
    private String menuSubtitle;
    /**
     * Step of the current network dialog. Each update routine gives the numbers its own meaning,
     * with 6 usually meaning done and leaving.
     */
    private byte dialogState;
    /**
     * Value read from the ranking reply and drawn as a time. 0 hides the comparison screen.
     */
    private int serverRank;
    private HttpConnection connection;
    private InputStream inputStream;
    private OutputStream outputStream;
    /**
     * Cursor position, 0 to 4, in the five-letter name editors.
     */
    private int nameCursor;
    private boolean nameConfirmed = false;
    private boolean uiThreadStop;
    private Thread uiThread;
    private long idleDelay = 71L;
    /**
     * Five ASCII letters edited on the name-entry screen, kept within A to Z and space.
     */
    private byte[] playerName = new byte[5];
    /**
     * Result of updateBestTime on entering results. It makes the player's row blink, starts the
     * record music and can lead to the ranking prompt.
     */
    private boolean showRankInfo;
    /**
     * Rate limiting for vibrate: a new vibration may start only vibrateLength + 50 ms after the
     * last one started.
     */
    static long lastVibrateTime = 0L;
    static int vibrateLength = 0;
    /**
     * Both are set to the UI font's height by initFontMetrics, and most layouts are derived from
     * them.
     */
    private int fontHeight;
    private int lineHeight;
    private static final short[] transformTable = {0, 8192, 16384, 24576, 90, 8282, 16474, 24666, 270, 8462, 16564};
    private static final short[] transformIndexTable = {0, 2, 1, 3, 6, 7, 4, 5, 5, 7, 2};

    /**
     * Reports a fixed 204-pixel height, so the hard-coded layout, such as the soft-key bar from y
     * 184 down, matches screenHeight whatever the device reports.
     */
    public int getHeight()
    {
        return 204;
    }

    /**
     * The constructor swallows any exception from initialize, leaving the canvas in whatever state
     * it reached.
     */
    public RaceCanvas() {
        // false keeps key events flowing to keyPressed and keyReleased.
        super(false);
        setFullScreenMode(true);

        instance = this;
        try {
            initialize();
        } catch (Exception ex) {

        }

    }

    /**
     * Plays fileName through MainClass only when sound is on and the pause menu is closed. loops
     * is not passed on.
     */
    public static void playMusic(String fileName, int loops) {

        if (MainClass.instance.soundEnabled == 1 && menuState == 0) {

            MainClass.playTrack(fileName);
        }

    }

    /**
     * Spins on the clock instead of sleeping, keeping the calling thread busy for at least ms
     * milliseconds. Callers use it on the loop thread for frame pacing and fixed waits.
     */
    public static void busyWait(long ms) {
        long time = System.currentTimeMillis();

        while (System.currentTimeMillis() - time < ms);

    }

    /**
     * Tracks come in groups of three (track / 3). Group 0 is always open; groups 1 and 2 need bits
     * 0x2 and 0x4 of unlockedGroups. For example, track 5 is in group 1 and needs 0x2. Track 9 or
     * above returns false.
     */
    public static boolean isTrackUnlocked(byte track, byte unlockedGroups) {

        if (track / 3 == 0) {
            return true;
        }

        if (track / 3 == 1 && ((unlockedGroups & 2) != 0)) {
            return true;
        }

        if (track / 3 == 2 && ((unlockedGroups & 4) != 0)) {
            return true;
        }

        return false;
    }

    /**
     * Returns a rough random value from 0 to max. A draw from 0 to 99 is divided by 101 / (max +
     * 1) and clamped. For max 15 the divisor is 6, giving 0 to 16, and 16 is clamped to 15. max
     * must stay at or below 100, or the divisor becomes 0.
     */
    public static int randomUpTo(int max) {
        int i = Math.abs(random.nextInt()) % 100;

        i /= 101 / (max + 1);

        if (i > max) {
            i = max;
        }

        return i;
    }

    /**
     * Paints count frames at once without calling update, advancing stateTicks for each.
     * handleRaceStart uses it to show the new screen before a blocking wait.
     */
    public synchronized void runFrames(int count) {

        for (int i = 0; i < count; i++) {

            repaintNow();
            flushGraphics();

            stateTicks++;

        }

    }

    /**
     * Sets up timing, the random source, the car objects, screen size and font, enters state 7,
     * then starts both threads. The threads start last because the loop thread immediately reads
     * everything set above.
     */
    private void initialize() {

        System.gc();
        Thread.yield();

        frameStart = System.currentTimeMillis();
        lastFrameTime = frameStart;
        // Start at 100 ms per frame; the loop thread uses this once the start lights are over.
        RaceCanvas.frameTimeMs = 100;

        random = new Random();

        for (int i = 0; i < 6; i++) {
            cars[i] = new Car();
        }

        ticks = 0;
        pendingKey = 0;
        lastKey = 0;
        pendingAction = 0;
        stateTicks = 0;

        menuState = 0;

        screenWidth = getWidth();
        screenHeight = getHeight();

        uiFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        initFontMetrics();

        // An explicit state is set directly. Clearing pendingScreen afterwards discards any
        // earlier request.
        changeState((byte) 7);
        pendingScreen = 0;

        selectedTrack = 0;

        // Network thread: consumes queued session messages while the renderer is idle
        networkThread = new Thread() {
            // Runs until threadStop is set. While renderBusy is clear and logicRunning set, it
            // reads the next message into slot queueEnd. A nonzero result advances queueEnd around
            // a 10-slot ring and processes the queue.
            public synchronized void run() {

                while (!RaceCanvas.threadStop) {

                    try {

                        if (!RaceCanvas.renderBusy) {
                            while (RaceCanvas.logicRunning) {

                                // logicBusy stays true while waiting for a message and drops to
                                // false once one has arrived.
                                RaceCanvas.logicBusy = true;

                                if (session.readMessage(RacingClient.queueEnd) != 0) {

                                    RaceCanvas.logicBusy = false;
                                    // Each message resets the silence timer that update uses to
                                    // raise overlay 2 after 20 seconds.
                                    RacingClient.lastUpdateTime = System.currentTimeMillis();

                                    RacingClient.queueEnd++;

                                    if (RacingClient.queueEnd == 10) {
                                        RacingClient.queueEnd = 0;
                                    }

                                    session.processMessages();
                                }

                            }
                        }

                        // Yields on every pass, including when there is nothing to do; the loop
                        // keeps polling the flags.
                        Thread.yield();

                    } catch (Exception ex) {

                    }

                }

                Thread.yield();
            }
        };

        // Game loop thread: update, paint and frame pacing
        uiThread = new Thread() {
            // One frame per pass: update, paint, the optional network handshake, then pacing.
            public synchronized void run() {

                while (!uiThreadStop) {

                    RaceCanvas.loopCount++;
                    // Keeps the network thread from reading messages while update and paint run.
                    RaceCanvas.renderBusy = true;

                    update();

                    repaintNow();
                    flushGraphics();

                    // Offline, renderBusy stays set, so the network thread stays idle.
                    if (netMode) {

                        session.tickOverlayTimer();

                        // While the local slot is in race state 5 and results are not shown,
                        // message handling is started once with a ping. It then runs alongside the
                        // following frames.
                        if (RacingClient.slotStates[RacingClient.localSlot] == 5 && RaceCanvas.state != 9) {

                            if (!logicRunning) {
                                session.sendPing();
                                logicRunning = true;
                            }

                            RaceCanvas.renderBusy = false;

                        } else {

                            // Otherwise, in connection state 4, the loop pings, releases the
                            // network thread and spins until logicRunning is cleared, so messages
                            // are handled between frames.
                            if (RacingClient.connState == 4) {
                                session.sendPing();
                                RaceCanvas.logicRunning = true;
                            }

                            RaceCanvas.renderBusy = false;

                            while (RaceCanvas.logicRunning) {
                                Thread.yield();
                            }

                        }
                    }

                    Thread.yield();

                    lastFrameTime = System.currentTimeMillis();

                    long ms;

                    // The first 34 frames, which cover the start lights, use a fixed 130 ms; after
                    // that frameTimeMs applies.
                    if (stateTicks < 34) {
                        ms = 130;
                    } else {
                        ms = RaceCanvas.frameTimeMs;
                    }

                    // Pads the frame up to the target. With a 100 ms target and 60 ms of work,
                    // busyWait runs for 40 ms. A frame that overruns is not made up later.
                    if (lastFrameTime - frameStart < ms) {

                        busyWait(ms - (lastFrameTime - frameStart));
                    }

                    frameStart = System.currentTimeMillis();

                }
            }
        };

        RaceCanvas.threadStop = false;

        networkThread.start();
        uiThreadStop = false;
        uiThread.start();

    }

    /**
     * Runs one frame of logic for the current state. A pending screen change uses the whole frame,
     * and stateTicks advances before the state's handler runs.
     */
    private void update() {

        // Returning after the switch gives the new screen its first paint before its logic runs.
        if (RaceCanvas.pendingScreen != 0) {
            changeState(pendingScreen);
            pendingScreen = 0;
            return;
        }

        if (menuState == 0) {
            stateTicks++;

            // An increment can only produce 0 after overflowing. Jumping to 5000 keeps the tick-0
            // and tick-1 triggers from firing again.
            if (stateTicks == 0) {
                stateTicks = 5000;
            }

        }

        elapsedMs = (int) (System.currentTimeMillis() - RacingClient.lastUpdateTime);

        if (netMode && RacingClient.connState == 4) {

            // The check avoids restarting the timer while overlay 2 is already counting down.
            if (RacingClient.overlayTimer == 0 || netOverlay != 2) {

                if (elapsedMs > 20000) {
                    RacingClient.overlayTimer = 30;
                    netOverlay = 2;
                }
            }
        }

        if (state == 7) {

            // Intro: the start time is noted on tick 1 and title music begins on tick 5. After 11
            // s the screen advances; changeState turns 7 into 2.
            if (stateTicks == 1) {
                introStartTime = System.currentTimeMillis();
            }

            if (stateTicks == 5) {
                playMusic(titleMusic, 1);
            }

            if (System.currentTimeMillis() - introStartTime > 11000) {
                pendingScreen = 127;
            }

        } else if (state == 2) {

            if (stateTicks == 1) {
                playMusic(loadingMusic, 1);
            }

            // Each frame does one loading step, so the progress bar repaints between steps. When
            // loadStep reaches 0, the menus open.
            if (loadStep != 0) {
                loadResources();
            } else {
                pendingScreen = 127;
            }

            return;

        } else if (state == 1) {

            updateMenu();

        } else if (state == 4) {

            // Input and physics wait until tick 31, so the cars stay still while the lights count
            // down.
            if (stateTicks > 30) {

                handlePauseInput();

                if (menuState == 0) {
                    updateRace();
                }
            }

            return;

        } else if (state == 9) {

            // Code 22 leaves the results screen. handleKeyPressed delivers it here only offline or
            // to the host.
            if (pendingAction == 22) {

                MainClass.stopTrack(recordMusic);

                pendingAction = 0;
                pendingScreen = 127;
            }

            return;

        } else if (state == 3) {

            // Once this player has voted online (slot state 7), input is ignored and the start
            // handshake runs instead.
            if (netMode && RacingClient.slotStates[RacingClient.localSlot] == 7) {
                handleRaceStart();
            } else {
                handleTrackSelectInput();
            }

            return;

        } else if (state == 5) {

            // Car setup: keys 2 and 8 move between three rows, wrapping at both ends.
            if (pendingKey == KEY_NUM2) {

                pendingKey = 0;

                menuIndex--;

                if (menuIndex < 0) {
                    menuIndex = 2;
                }

                redrawFlag = 1;

            } else if (pendingKey == KEY_NUM8) {
                pendingKey = 0;

                menuIndex++;

                if (menuIndex > 2) {
                    menuIndex = 0;
                }

                redrawFlag = 1;

            } else if (pendingAction != 21 && pendingAction != 20) {

                // 22 cycles the value of the highlighted row: difficulty 0 to 2, cup mode 0 or 1,
                // skill 0 to 3.
                if (pendingAction == 22) {
                    pendingAction = 0;
                    redrawFlag = 1;

                    if (menuIndex == 0) {
                        Car.difficulty++;

                        if (Car.difficulty == 3) {
                            Car.difficulty = 0;
                        }
                    } else if (menuIndex == 1) {
                        Car.cupMode++;
                        Car.cupMode &= 1;
                    } else {
                        Car.skill++;

                        if (Car.skill == 4) {
                            Car.skill = 0;
                        }
                    }
                }

            } else {

                // 21 or 20 confirm. From state 5 the advance starts the race.
                pendingAction = 0;

                changeState((byte) 127);

            }
        }

    }

    /**
     * Handles track select offline, and online before voting. 8 and 2 move the cursor over tracks
     * 0 to 8 with wrap-around; 21 or 20 confirm; 22 goes back to the main menu.
     */
    private void handleTrackSelectInput() {
        if (pendingKey == KEY_NUM8 && mode < 2 && (!netMode || RacingClient.slotStates[RacingClient.localSlot] != 7)) {
            redrawFlag = 1;
            pendingKey = 0;

            RaceCanvas.selectedTrack++;

            if (RaceCanvas.selectedTrack == 9) {
                RaceCanvas.selectedTrack = 0;
            }

            // Online the cursor skips locked tracks. Group 0 is always open, so the loop ends
            // within nine steps.
            while (netMode) {

                if (isTrackUnlocked(RaceCanvas.selectedTrack, MainClass.unlockedTracks)) {
                    break;
                }

                RaceCanvas.selectedTrack++;

                if (RaceCanvas.selectedTrack == 9) {
                    RaceCanvas.selectedTrack = 0;
                }

            }

        } else if (pendingKey == KEY_NUM2 && mode < 2 && (!netMode || RacingClient.slotStates[RacingClient.localSlot] != 7)) {

            redrawFlag = 1;
            pendingKey = 0;

            RaceCanvas.selectedTrack--;

            if (RaceCanvas.selectedTrack == -1) {
                RaceCanvas.selectedTrack = 8;
            }

            while (netMode) {

                if (isTrackUnlocked(RaceCanvas.selectedTrack, MainClass.unlockedTracks)) {
                    break;
                }

                RaceCanvas.selectedTrack--;

                if (RaceCanvas.selectedTrack == -1) {
                    RaceCanvas.selectedTrack = 8;
                }

            }

        } else if ((pendingAction == 21 || pendingAction == 20)
                && !(netMode && RacingClient.slotStates[RacingClient.localSlot] == 7)) {

            pendingAction = 0;

            // In mode 2 the season decides the track, so the cursor is not copied.
            if (mode < 2) {
                currentTrack = RaceCanvas.selectedTrack;
            }

            // Online, confirming is a vote. The slot moves to state 7 and the vote is sent. The
            // host also writes its own vote and unlocked groups into trackVotes directly.
            if (netMode) {

                startSent = false;
                rankingDone = false;

                RacingClient.slotStates[RacingClient.localSlot] = 7;
                session.sendTrackVote(RaceCanvas.currentTrack);

                if (RacingClient.isHost) {
                    RacingClient.trackVotes[RacingClient.localSlot * 2] = RaceCanvas.currentTrack;
                    RacingClient.trackVotes[RacingClient.localSlot * 2 + 1] = MainClass.unlockedTracks;
                }

                stateTicks = 1;
                redrawFlag = 1;

                return;

            }

            // Offline, a locked track starts the paid-status check for its group on the menu
            // screen instead of starting the race.
            if (isTrackUnlocked(RaceCanvas.selectedTrack, MainClass.unlockedTracks)) {

                changeState((byte) 127);

            } else {

                trackGroup = (byte) (RaceCanvas.selectedTrack / 3);
                stateTicks = 0;

                startNetworkCheck();

                changeState((byte) 1);

            }

        } else if (pendingAction == 22) {
            pendingAction = 0;

            // Leaving with a locked track selected resets both cursors to track 0.
            if (!isTrackAvailable(RaceCanvas.selectedTrack)) {
                RaceCanvas.selectedTrack = 0;
                currentTrack = 0;
            }

            if (netMode) {
                session.sendQuit();
            }

            // The main menu is rebuilt now, and pendingScreen 1 switches to the menu state on the
            // next update.
            setScreen((byte) 0, GameData.defaultMenuItems[0]);

            pendingScreen = 1;
        }

    }

    /**
     * Online start handshake, called every frame after voting. Once the leader has voted, or this
     * player is host, it measures ping once, and guests send their latency. The host builds the
     * race order on one frame and starts the race on a later one.
     */
    private synchronized void handleRaceStart() {

        if (!startSent && (RacingClient.isHost || RacingClient.slotStates[RacingClient.leaderSlot] == 7)) {

            session.measurePing();
            startSent = true;

            if (!RacingClient.isHost) {
                session.sendLatency();
            }
        }

        if (RacingClient.isHost) {

            if (!rankingDone) {

                RacingClient.racerCount = 0;

                // Scans slots 0 to 3 in order, stopping at the first slot that is neither empty
                // (0) nor voted (7). rankingDone is set only when the scan reaches slot 3, so a
                // slot still choosing makes the host retry next frame.
                for (int i = 0; i < 4 && (RacingClient.slotStates[i] == 0 || RacingClient.slotStates[i] == 7); i++) {

                    if (RacingClient.slotStates[i] == 7) {

                        // A voted slot with no measured latency ends this pass. The order is
                        // rebuilt from scratch next frame.
                        if (RacingClient.latencies[i] == 0) {
                            return;
                        }

                        RacingClient.raceOrder[RacingClient.racerCount] = RacingClient.playerIds[i];

                        if (RacingClient.localSlot == i) {
                            RacingClient.myRaceIndex = RacingClient.racerCount;
                        }

                        RacingClient.racerCount++;
                    }

                    if (i == 3) {
                        rankingDone = true;
                    }

                }

            } else {

                // startDelay is the largest latency among the other slots plus the host's own. For
                // example, 300 and 120 give 420 ms.
                short maxProgress = 0;

                for (int i = 0; i < 4; i++) {

                    if (RacingClient.latencies[i] > maxProgress && i != RacingClient.localSlot) {
                        maxProgress = RacingClient.latencies[i];
                    }
                }

                short startDelay = (short) (maxProgress + RacingClient.latencies[RacingClient.localSlot]);

                // The host picks the track from the votes, broadcasts it with the delay and shows
                // one frame of the chosen track.
                RaceCanvas.currentTrack = session.chooseTrack();

                session.sendRaceStart(startDelay, RaceCanvas.currentTrack);
                RaceCanvas.selectedTrack = RaceCanvas.currentTrack;

                RaceCanvas.stateTicks = 1;
                RaceCanvas.redrawFlag = 1;
                RacingClient.raceStarted = 1;

                runFrames(1);

                // Blocks for the delay plus one second, then marks this slot as racing (state 5).
                busyWait(startDelay + 1000);

                RacingClient.slotStates[RacingClient.localSlot] = 5;

                // startRace is timed and padded so the switch to the race comes at least 5 s after
                // loading began.
                long startTime = System.currentTimeMillis();
                startRace();
                long endTime = System.currentTimeMillis();

                if (startTime + 5000 > endTime) {
                    busyWait(startTime + 5000 - endTime);
                }

                changeState((byte) 4);

                RaceCanvas.loopCount = 0;

            }
        }
    }

    /**
     * Same rule as isTrackUnlocked, applied to MainClass.unlockedTracks.
     */
    private boolean isTrackAvailable(byte index) {

        if (index / 3 == 0) {
            return true;
        }

        if (index / 3 == 1 && (MainClass.unlockedTracks & 0x2) != 0) {
            return true;
        }

        if (index / 3 == 2 && (MainClass.unlockedTracks & 0x4) != 0) {
            return true;
        }

        return false;
    }

    /**
     * One race frame: move every car, update the flash indicator, re-sort positions and, offline,
     * resolve collisions. Then the end-of-race timer and the camera are handled.
     */
    private void updateRace() {

        for (int i = 0; i < Car.carCount; i++) {
            cars[i].update();
        }

        updateFlash();
        Car.sortByPosition((byte) 1);

        if (!netMode) {
            Car.resolveCollisions();
        }

        // Once set nonzero, Car.raceTimer runs down each frame, and reaching 1 ends the race.
        if (Car.raceTimer != 0) {

            Car.raceTimer--;

            if (Car.raceTimer == 1) {

                if (!netMode) {

                    // Cars still running get their current lap time plus a random 0 to 5000 ms
                    // added to their total so they can be ranked. For example, randomUpTo(50)
                    // returning 12 adds 1200 ms.
                    for (byte i = 0; i < Car.carCount; i++) {

                        if (cars[i].finished == 0) {
                            cars[i].totalTime += (cars[i].lapTime + randomUpTo(50) * 100);
                        }
                    }

                    Car.sortByPosition((byte) 0);

                    // In a season points race, the winner gets a win, each car gets points for its
                    // place from pointsByPlace, and the score order is rebuilt.
                    if (RaceCanvas.mode == 2 && RaceCanvas.subMode == 0) {
                        cars[Car.positionOrder[0]].wins++;

                        for (byte i = 0; i < Car.carCount; i++) {
                            cars[Car.positionOrder[i]].scoreVal += GameData.pointsByPlace[i];
                        }

                        Car.sortByScore();
                    }

                    RaceCanvas.pendingScreen = 9;
                } else {
                    // Online the timer is put back to 16, so it keeps cycling instead of ending
                    // the race here.
                    Car.raceTimer = 16;
                }

            }

        }

        updateCamera();

    }

    /**
     * Restores default settings for a new session from the main menu and zeroes every car's season
     * score.
     */
    private void resetRace() {

        currentTrack = 0;

        Car.skill = 1;

        Car.cupMode = 1;
        Car.difficulty = 0;

        menuIndex = 0;

        for (int i = 0; i < 6; i++) {
            cars[i].scoreVal = 0;
        }
    }

    /**
     * Loads the track, rebuilds the cars, picks the lap and car counts, places every car on the
     * grid, centres the camera and resets the HUD caches and grip. currentTrack, mode, subMode and
     * the Car settings must be set before the call.
     */
    public void startRace() {

        loadAssets(currentTrack);

        // New Car objects start fresh, but scoreVal is carried over so season points survive
        // between races.
        for (int i = 0; i < 6; i++) {
            short score = cars[i].scoreVal;
            cars[i] = new Car();
            cars[i].scoreVal = score;
        }

        RacingClient.finishSent = 0;
        RacingClient.resultsSent = 0;

        if (netMode) {
            lapCount = 3;
        } else {
            // A season one-lap run gets 1 lap. Otherwise the options value is used, which the
            // options menu cycles through 3, 5 and 7.
            lapCount = (mode == 2 && subMode == 1) ? 1 : MainClass.instance.laps;
        }

        // scaleDiv is 8 for 1 or 3 laps, 4 for 5 laps and 2 for 7 laps.
        Car.scaleDiv = 8;

        if (lapCount == 5) {
            Car.scaleDiv = 4;
        } else if (lapCount == 7) {
            Car.scaleDiv = 2;
        }

        if (mode == 0) {
            Car.carCount = 1;
        } else if (netMode) {
            Car.carCount = RacingClient.racerCount;
        } else {
            Car.carCount = 6;
        }

        needsBufferSwap = true;
        needsFullRedraw = true;

        byte carIndex = 1;

        for (byte b = 0; b < Car.carCount; b++) {

            // Grid order in mode 1. Online, the local racer gets car 0 and the others get cars 1
            // upward in race order. Offline, slot b takes car b + 1 and slot 5 takes car 0, so the
            // player starts last.
            if (mode == 1) {
                if (netMode) {

                    if (b == RacingClient.myRaceIndex) {
                        Car.positionOrder[b] = 0;
                    } else {
                        Car.positionOrder[b] = carIndex;

                        carIndex++;
                    }
                } else {
                    Car.positionOrder[b] = (byte) ((b == 5) ? 0 : (b + 1));
                }
            } else if (mode != 2 || subMode == 1) {
                Car.positionOrder[b] = b;
            }

            // Car positionOrder[b] goes to grid slot b, except in mode 0 and in season one-lap
            // runs, where each car is reset at slot 5's position.
            if (mode != 0 && (mode != 2 || subMode != 1)) {
                cars[Car.positionOrder[b]].reset(startPosition(RaceCanvas.currentTrack, b, (byte) 0), startPosition(RaceCanvas.currentTrack, b, (byte) 1), Car.positionOrder[b], (byte) 16, b);
            } else {
                cars[b].reset(startPosition(RaceCanvas.currentTrack, 5, (byte) 0), startPosition(RaceCanvas.currentTrack, 5, (byte) 1), b, (byte) 16, (byte) 0);
            }

        }

        positionCamera();

        // Setting the last camera to the start position makes the first dxCamera and dyCamera
        // zero.
        lastCameraX = cameraX;
        lastCameraY = cameraY;

        dxCamera = 0;
        dyCamera = 0;

        // -1 in the HUD caches forces every digit to be drawn on the first paint.
        prevTenths = -1;
        prevTensSeconds = -1;
        prevSeconds = -1;
        prevMinutes = -1;
        prevLap = -1;
        prevPosition = -1;
        lapFlashTimer = 0;

        Car.raceTimer = 0;

        Car.tyreGrip = 31;

        // Grip is 31 by default. Outside mode 1 it drops with difficulty on short races: 3 laps
        // gives 30 or 29 for difficulty 1 or 2, and 5 laps gives 30 for difficulty 2.
        if (mode != 1) {
            if (lapCount <= 3) {
                if (Car.difficulty == 1) {
                    Car.tyreGrip = 30;
                } else if (Car.difficulty == 2) {
                    Car.tyreGrip = 29;
                }
            } else if (lapCount == 5 && Car.difficulty == 2) {
                Car.tyreGrip = 30;
            }
        }

        flashCounter = 0;
        flagBits = 0;
    }

    /**
     * Returns one coordinate of a grid slot (axis 0 for x, 1 for y). For example, track 0, slot 1,
     * x: 511 + (-16) = 495, times 12 / 8 gives 742.
     */
    private short startPosition(byte track, int gridSlot, byte axis) {
        short off = trackStartPos[track * 2 + axis];

        if (gridSlot != 0) {
            off += gridSlotOffset[(gridSlot - 1) * 2 + axis];
        }

        return (short) (off * 12 / 8);
    }

    /**
     * Moves the camera and records how far it moved since the last frame, for paintWorld's
     * scrolling.
     */
    private void updateCamera() {
        positionCamera();

        dxCamera = cameraX - lastCameraX;
        dyCamera = cameraY - lastCameraY;

        lastCameraX = cameraX;
        lastCameraY = cameraY;
    }

    /**
     * Turns the player's camera angle toward fineAngle, sets the view offset and computes every
     * car's screen position. Angles run from 0 to 319.
     */
    private void positionCamera() {
        // The turn takes the shorter way round: within 160 it follows the sign of the gap, and
        // beyond 160 it goes the other way across the wrap. For example, fineAngle 10 and
        // cameraAngle 300 give a gap of 290, so the camera steps up by 6 through 319 to 0. Gaps
        // under 6 snap.
        int delta = cars[0].fineAngle - cars[0].cameraAngle;

        byte dir = 0;

        if (delta < 0) {
            delta = -delta;
            dir = 1;
        }

        if (delta > 160) {
            delta = 320 - delta;
        } else {
            dir ^= 1;
        }

        if (delta < 6) {
            cars[0].cameraAngle = cars[0].fineAngle;
        } else if (dir != 0) {

            cars[0].cameraAngle += 6;

            if (cars[0].cameraAngle >= 320) {
                cars[0].cameraAngle -= 320;
            }

        } else {

            cars[0].cameraAngle -= 6;

            if (cars[0].cameraAngle < 0) {
                cars[0].cameraAngle += 320;
            }
        }

        setScrollOffset(cars[0].cameraAngle);

        // xPos and yPos are 16.16 fixed point. The camera corner sits 24 pixels plus the angle
        // offset up and left of the player.
        int offX = 24 + camOffsetX;
        int offY = 24 + camOffsetY;

        cameraX = (cars[0].xPos >> 16) - offX;
        cameraY = (cars[0].yPos >> 16) - offY;

        for (int i = 0; i < Car.carCount; i++) {

            int x = cars[i].xPos >> 16;
            int y = cars[i].yPos >> 16;

            if (i != 0) {

                // For each track, moveDeltas lists two blocks that face each other across the
                // world's wrap, plus the x and y multipliers between them. When the player and
                // another car sit on opposite blocks, the other car is shifted by multiples of the
                // world width (1536) and height (3072), so it is drawn beside the player.
                if (cars[0].mapBlock == GameData.moveDeltas[RaceCanvas.currentTrack * 4 + 2] && cars[i].mapBlock == GameData.moveDeltas[RaceCanvas.currentTrack * 4 + 3]
                        || cars[0].mapBlock == GameData.moveDeltas[RaceCanvas.currentTrack * 4 + 3] && cars[i].mapBlock == GameData.moveDeltas[RaceCanvas.currentTrack * 4 + 2]) {

                    if (cars[0].mapBlock == GameData.moveDeltas[RaceCanvas.currentTrack * 4 + 2]) {
                        x -= 1536 * GameData.moveDeltas[RaceCanvas.currentTrack * 4];
                        y -= 3072 * GameData.moveDeltas[RaceCanvas.currentTrack * 4 + 1];
                    } else {
                        x += 1536 * GameData.moveDeltas[RaceCanvas.currentTrack * 4];
                        y += 3072 * GameData.moveDeltas[RaceCanvas.currentTrack * 4 + 1];
                    }

                }

            }

            cars[i].screenX = (short) (x - cameraX);
            cars[i].screenY = (short) (y - cameraY);

        }

    }

    /**
     * Maps the camera angle to a view offset, with 80 angle units per quarter turn. The x offset
     * ranges from 0 to 96 and y from 0 to 72. For example, angle 100 is in quarter 1 with
     * remainder 20, giving x 0 and y 20 * 90 / 100 = 18.
     */
    private void setScrollOffset(short angle) {
        int quarter = 80;

        short defaultX = (short) (9600 / quarter);
        short defaultY = (short) (7200 / quarter);

        int quadrant = 0;

        for (; quadrant < 4 && angle >= (quadrant + 1) * quarter; quadrant++);

        angle = (short) (angle % quarter);

        if (quadrant == 0) {
            camOffsetX = (short) ((quarter - angle) * defaultX / 100);
            camOffsetY = 0;
        } else if (quadrant == 1) {
            camOffsetX = 0;
            camOffsetY = (short) (angle * defaultY / 100);
        } else if (quadrant == 2) {
            camOffsetX = (short) (angle * defaultX / 100);
            camOffsetY = (short) ((quarter - 1) * defaultY / 100);
        } else {
            camOffsetX = (short) ((quarter - 1) * defaultX / 100);
            camOffsetY = (short) ((quarter - angle) * defaultY / 100);
        }

    }

    /**
     * Paints the current screen and, online, the overlay on top. After a hide, the HUD caches are
     * reset so everything is redrawn.
     */
    private void paintFrame(Graphics g) {

        if (hideTimer != 0) {

            needsFullRedraw = true;

            prevTenths = -1;
            prevTensSeconds = -1;
            prevSeconds = -1;
            prevMinutes = -1;
            prevLap = -1;
            prevPosition = -1;
        }

        currentGraphics = g;

        if (state == 7) {
            paintAnimatedBackground(g);

        } else if (state == 2) {
            paintLoad(g);

        } else if (state == 1) {
            paintState(g);

        } else if (state == 3) {
            paintTrackSelect(g);

        } else if (state == 5) {
            paintCarSetup(g);

        } else if (state == 9) {
            paintResults(g);
        } else if (state == 8) {
            paintSeasonEnd(g);
        } else if (state == 4) {
            paintRace(g);
        }

        // Overlay 1 draws texts 93 and 94 and overlay 2 texts 95 and 96, both under heading 88.
        if (netMode && netOverlay < 3 && netOverlay != 0) {

            drawCenteredText(getText((byte) 88, (byte) 0), currentGraphics, -56798, (short) 60);

            int index = 93;

            if (netOverlay == 2) {
                index = 95;
            }

            drawCenteredText(getText((byte) index, (byte) 0), currentGraphics, -56798, (short) 83);
            drawCenteredText(getText((byte) (index + 1), (byte) 0), currentGraphics, -56798, (short) 106);
        }

        if (hideTimer != 0) {
            hideTimer--;
        }

    }

    /**
     * Applies the flash requests in flagBits once per race frame.
     */
    private void updateFlash() {
        if ((flagBits & 0x1) == 1) {
            flashCounter = 0;
            flagBits &= 0xfe;
        }

        if ((flagBits >> 1) == 1 && flashCounter == 0) {

            if (cars[0].progress > maxBlinkLevel) {
                flashCounter = 1;
            }
        }
    }

    /**
     * Draws the flash square and arrow frame while raceTimer is 0 and spinState is 0. The red
     * variant keeps red at 255 and lowers green by 25 per step, from 230 at step 1 to 5 at step
     * 10.
     */
    private void paintFlash(Graphics g) {
        byte fadeSteps;

        if (Car.raceTimer == 0 && cars[0].spinState == 0) {

            if (flashCounter != 0) {

                fadeSteps = 10;

                int color = 0xff0088ff;

                if (useRedFlash != 0) {
                    color = 0xffff0000 | (255 - 255 / fadeSteps * flashCounter << 8);
                }

                g.setColor(color);
                g.fillRect(81, 126, 14, 14);

                drawSpriteFrame(currentGraphics, arrowsSprite, flashFrame, 80, 125, Graphics.LEFT | Graphics.TOP, 0);

                flashCounter++;

                if (flashCounter > fadeSteps) {
                    flashCounter = fadeSteps;
                }
            }

            return;
        }

    }

    /**
     * Paints the race screen, or the pause menu while paused. Right after a hide, the race is
     * painted even while paused, so the whole screen is refilled.
     */
    private void paintRace(Graphics g) {

        if (menuState == 0 || hideTimer != 0) {

            // The static HUD background, lap total and car count are drawn once per full redraw;
            // later frames update only what changed.
            if (needsFullRedraw) {

                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(-16750985);
                g.fillRect(0, 0, screenWidth, screenHeight);

                drawSpriteFrame(currentGraphics, hudSprite, 0, 0, 0, Graphics.LEFT | Graphics.TOP, 0);

                drawHudDigit(lapCount, (short) 111, (short) 15);
                drawHudDigit(Car.carCount, (short) 163, (short) 15);

                needsFullRedraw = false;
            }

            if (needsHudRefresh) {

                drawHudDigit(Car.carCount, (short) 163, (short) 15);
                needsHudRefresh = false;
            }

            paintWorld(g);
            // Cars are clipped to the 144 by 120 view at 16, 62, the same rectangle the track
            // buffer is blitted to.
            g.setClip(16, 62, 144, 120);

            for (int i = 0; i < Car.carCount; i++) {
                cars[i].paint(g);
                cars[i].drawSparks();
            }

            g.setClip(0, 0, screenWidth, screenHeight);

            paintHud(g);

            paintFlash(g);

            // After the lights, a raceTimer above 50 shows a finish message, and 31 to 50 shows
            // the player's best lap in races with subMode 0.
            if (stateTicks < 34) {
                paintCountdown(g);
            } else if (Car.raceTimer > 50) {

                if (RaceCanvas.subMode == 1) {
                    drawCenteredText(getText((byte) 38, (byte) 0), g, -8960, (short) 97);
                } else {
                    drawCenteredText(getText((byte) 13, (byte) 0) + " " + getText((byte) 16, (byte) 0), g, -8960, (short) 97);
                }

            } else if (Car.raceTimer > 30 && Car.raceTimer <= 50 && subMode == 0) {

                drawCenteredText(getText((byte) 47, (byte) 0), g, -8960, (short) 93);

                // Formats minutes'seconds''tenths with the seconds zero-padded; 83450 ms gives
                // 1'23''4.
                String extra = (cars[0].bestLapTime % 60000 < 10000) ? "0" : "";
                String text = Integer.toString(cars[0].bestLapTime / 60000) + "'" + (extra + Integer.toString(cars[0].bestLapTime % 60000 / 1000)) + "''" + Integer.toString(cars[0].bestLapTime % 1000 / 100);

                drawCenteredText(text, g, -1, (short) 125);

            }

        } else {
            paintPauseMenu(g);
        }

        g.setFont(uiFont);
        g.setColor(16777215);

    }

    /**
     * Draws the speed bar and updates only the HUD digits whose value changed.
     */
    private void paintHud(Graphics g) {

        int speed = cars[0].speed;

        if (speed < 1536) {
            speed = 1536;
        }

        // Speed is mapped from the range 1536 to maxSpeed onto 0 to 40 segments of 3 pixels, and
        // the black rectangle hides the unfilled right part. For example, half speed gives 20,
        // covering 60 pixels from x 109.
        byte speedBar = (byte) (((speed - 1536) * 40) / (cars[0].maxSpeed - 1536));

        drawSpriteFrame(currentGraphics, barSprite, 0, 0, 28, Graphics.LEFT | Graphics.TOP, 0);

        g.setColor(0);
        g.fillRect(49 + speedBar * 3, 31, ((40 - speedBar) * 3), 5);

        byte lap = (cars[0].lap == 0) ? 1 : cars[0].lap;

        if (lap > lapCount) {
            lap = lapCount;
        }

        if (lap != prevLap) {

            drawHudDigit(lap, (short) 98, (short) 15);
            prevLap = lap;
        }

        byte position;

        // The player's place is the index of car 0 in positionOrder.
        for (position = 0; position < Car.carCount && Car.positionOrder[position] != 0; position++);

        if (position != prevPosition) {
            drawHudDigit((byte) (position + 1), (short) 150, (short) 15);
            prevPosition = position;
        }

        int shownTime = cars[0].lapTime;

        if (lapFlashTimer != 0) {

            shownTime = cars[0].lastLapTime;

            if (cars[0].finished == 0) {
                lapFlashTimer--;
            }
        }

        short digitX = 54;
        // Digits are drawn at fixed x positions: minutes at 27, tens of seconds at 36, seconds at
        // 43 and tenths at 54. For example, 83450 ms gives 1, 2, 3 and 4.
        byte tenths = (byte) (shownTime % 1000 / 100);

        if (tenths != prevTenths) {
            drawHudDigit(tenths, digitX, (short) 15);
        }

        prevTenths = tenths;

        byte minute = (byte) (shownTime / 60000);

        digitX -= 27;

        if (minute != prevMinutes) {
            drawHudDigit(minute, digitX, (short) 15);
        }

        prevMinutes = minute;

        digitX += 9;

        byte tensOfSeconds = (byte) (shownTime % 60000 / 10000);

        if (tensOfSeconds != prevTensSeconds) {
            drawHudDigit(tensOfSeconds, digitX, (short) 15);
        }

        prevTensSeconds = tensOfSeconds;

        digitX += 7;

        // minute now holds the single seconds digit.
        minute = (byte) (shownTime % 60000 % 10000 / 1000);

        if (minute != prevSeconds) {
            drawHudDigit(minute, digitX, (short) 15);
        }

        prevSeconds = minute;

    }

    private void drawHudDigit(byte digit, short x, short y) {
        drawSpriteFrame(currentGraphics, digitSprite, digit, x, y, Graphics.LEFT | Graphics.TOP, 0);
    }

    /**
     * From tick 4 to 27, one light switches from frame 0 to frame 1 every 6 ticks, filling from
     * the right. For example, tick 10 gives frame-0 lights at x 72 and 80 and frame-1 lights at 96
     * and 88. Outside that window all four show frame 0.
     */
    private void paintCountdown(Graphics g) {
        byte lightsLeft;

        if (stateTicks >= 4 && stateTicks <= 27) {
            lightsLeft = (byte) (4 - (((stateTicks - 4) / 6) + 1));
        } else {
            lightsLeft = 4;
        }

        int i;

        for (i = 0; i < lightsLeft; i++) {
            drawSpriteFrame(currentGraphics, lightSprite, 0, 72 + i * 8, 62, Graphics.LEFT | Graphics.TOP, 0);
        }

        byte lightsDone = (byte) (4 - lightsLeft);
        int j;

        for (j = 0; j < lightsDone; j++) {
            drawSpriteFrame(currentGraphics, lightSprite, 1, 96 - j * 8, 62, Graphics.LEFT | Graphics.TOP, 0);
        }

    }

    /**
     * Paints the results table, its header, the title image panel and, for the host or offline,
     * the key label. Which rows and columns appear depends on mode, subMode and showingStandings.
     */
    private void paintResults(Graphics g) {
        int color = -7816261;

        g.setFont(uiFont);

        g.setColor(-16750985);
        g.fillRect(0, 0, screenWidth, screenHeight);

        g.setColor(-16764109);
        g.fillRect(136, 204 - (lineHeight + 2) + 1, 40 - 1, (lineHeight + 2 - 2));

        g.setFont(uiFont);
        g.setColor(-1);

        g.drawRect(1, lineHeight + 8 + 1, 133 - 1, fontHeight - 1);
        g.drawRect(1, lineHeight + 8 + 1 + fontHeight + 1, 133 - 1, 204 - (lineHeight + 8 + 1 + fontHeight + 1) - 1);
        g.drawRect(135, 204 - (lineHeight + 2), 40, (lineHeight + 2 - 1));
        g.drawRect(135, lineHeight + 8 + 1, 40, (lineHeight + 8 + 1 + fontHeight + 1 + (204 - (lineHeight + 8 + 1 + fontHeight + 1)) - (lineHeight + 2) - (lineHeight + 8 + 1) - 1 - 1));

        g.setColor(-16777216);
        g.drawLine(0, lineHeight + 8, screenWidth, lineHeight + 8);
        g.setColor(-8960);
        g.drawLine(0, lineHeight + 8 - 1, screenWidth, lineHeight + 8 - 1);

        g.setColor(-16764109);
        g.fillRect(2, lineHeight + 8 + 1 + fontHeight + 1 + 1, 131, 204 - (lineHeight + 8 + 1 + fontHeight + 1) - 2);

        // The title image is clipped to the right-hand panel and shifted up by half of (97 minus
        // the panel height).
        g.setClip(136, lineHeight + 8 + 1 + 1, 40 - 1, (lineHeight + 8 + 1 + fontHeight + 1 + (204 - (lineHeight + 8 + 1 + fontHeight + 1)) - (lineHeight + 2) - (lineHeight + 8 + 1) - 1 - 2));
        drawSpriteFrame(currentGraphics, titleImage, 0, 93, (lineHeight + 8 + 1 + 1 - (97 - ((lineHeight + 8 + 1 + fontHeight + 1 + (204 - (lineHeight + 8 + 1 + fontHeight + 1)) - (lineHeight + 2) - (lineHeight + 8 + 1) - 1 - 2) >> 1))), Graphics.LEFT | Graphics.TOP, 0);
        g.setClip(0, 0, screenWidth, screenHeight);

        if (RacingClient.isHost || !netMode) {
            drawText(getText((byte) 9, (byte) 0), 155, 204 - (lineHeight + 2) + ((lineHeight + 2 - lineHeight) >> 1) + lineHeight, Graphics.BOTTOM | Graphics.HCENTER);
        }

        int titleText;
        int valueHeaderText = 36;

        if (RaceCanvas.mode == 0) {
            titleText = 65;
            paintResultRows(g, (byte) 0, (short) 55, (byte) 1);
        } else if (RaceCanvas.mode == 1) {
            titleText = 33;
            paintResultRows(g, (byte) 0, (short) (lineHeight + 8 + 1 + fontHeight + 1 + 1 + 2 + ((204 - (lineHeight + 8 + 1 + fontHeight + 1) - 2) / 6 >> 1) + (fontHeight >> 1)), (byte) 1);
        } else if (subMode == 1) {
            titleText = 32;
            paintResultRows(g, (byte) 0, (short) (lineHeight + 8 + 1 + fontHeight + 1 + 1 + 2 + ((204 - (lineHeight + 8 + 1 + fontHeight + 1) - 2) / 6 >> 1) + (fontHeight >> 1)), (byte) 1);
        } else {

            if (showingStandings == 0) {
                titleText = 33;
                paintResultRows(g, (byte) 0, (short) (lineHeight + 8 + 1 + fontHeight + 1 + 1 + 2 + ((204 - (lineHeight + 8 + 1 + fontHeight + 1) - 2) / 6 >> 1) + (fontHeight >> 1)), (byte) 1);
                // Records the player's total for this season track in bestTimes.
                bestTimes[currentTrack] = cars[0].totalTime;
            } else {
                color = -8960;
                titleText = 34;
                valueHeaderText = 37;
                paintResultRows(g, (byte) 1, (short) (lineHeight + 8 + 1 + fontHeight + 1 + 1 + 2 + ((204 - (lineHeight + 8 + 1 + fontHeight + 1) - 2) / 6 >> 1) + (fontHeight >> 1)), (byte) 1);
                showRankInfo = false;
            }

        }

        g.setColor(color);
        g.fillRect(2, lineHeight + 8 + 1 + 1, 131, fontHeight - 2);
        drawText(getText((byte) titleText, (byte) 0), 2, lineHeight + 4, Graphics.BOTTOM | Graphics.LEFT);
        g.setColor(-16777216);
        g.drawString(getText((byte) 35, (byte) 0), 3, lineHeight + 8 + 1, Graphics.TOP | Graphics.LEFT);
        g.drawString(getText((byte) valueHeaderText, (byte) 0), 129, lineHeight + 8 + 1, Graphics.TOP | Graphics.RIGHT);

        // On a new best, the player's row is repainted alone on top so it can blink, and the
        // record music starts at tick 3.
        if (showRankInfo) {
            paintResultRows(g, (byte) 0, (short) (lineHeight + 8 + 1 + fontHeight + 1 + 1 + 2 + ((204 - (lineHeight + 8 + 1 + fontHeight + 1) - 2) / 6 >> 1) + (fontHeight >> 1)), (byte) 0);

            if (stateTicks == 3) {
                playMusic(recordMusic, 1);
            }
        }

    }

    /**
     * Draws one row per car. byPoints 0 lists positionOrder with the best lap (mode 0) or total
     * time; 1 lists scoreOrder with points. allRows 0 repaints only the player's row over its
     * background. Rows are one sixth of the lower box apart; with a 13-pixel font that is (204 -
     * 36 - 2) / 6 = 27 pixels.
     */
    private void paintResultRows(Graphics g, byte byPoints, short firstRowY, byte allRows) {

        for (byte row = 0; row < Car.carCount; row++) {

            byte order;
            int val;

            if (byPoints == 0) {

                order = Car.positionOrder[row];

                if (RaceCanvas.mode == 0) {
                    val = cars[order].bestLapTime;
                } else {
                    val = cars[order].totalTime;
                }

            } else {
                order = Car.scoreOrder[row];
                val = cars[order].scoreVal;
            }

            if (order == 0) {

                if (allRows == 0) {
                    g.setColor(-16764109);
                    g.fillRect(2, firstRowY + row * ((204 - (lineHeight + 8 + 1 + fontHeight + 1) - 2) / 6) - lineHeight, 131, lineHeight);
                }

                g.setColor(-8960);

                playerRow = row;

            } else {
                g.setColor(-1);
            }

            String text = Integer.toString(row + 1) + " ";

            if (RaceCanvas.mode == 0) {
                text = "";
            }

            // While blinking, the player's row alternates every four ticks between its normal text
            // and text 11.
            if (order == 0 && showRankInfo && (stateTicks % 8 < 4) && byPoints == 0) {
                g.drawString(text + getText((byte) 11, (byte) 0), 5, firstRowY + row * ((204 - (lineHeight + 8 + 1 + fontHeight + 1) - 2) / 6), Graphics.BOTTOM | Graphics.LEFT);
            } else {

                if (allRows == 1 || order == 0) {

                    g.drawString(text + carName(order), 5, firstRowY + row * ((204 - (lineHeight + 8 + 1 + fontHeight + 1) - 2) / 6), Graphics.BOTTOM | Graphics.LEFT);

                    drawTime((short) 129, (short) (firstRowY + row * ((204 - (lineHeight + 8 + 1 + fontHeight + 1) - 2) / 6)), val, g, byPoints, Graphics.RIGHT | Graphics.BOTTOM);

                }

            }

        }

    }

    /**
     * Offline, names come from text file 3. Online, the car seat is mapped through seatToRaceIndex
     * to a player id, the matching slot is found, and the name is cut at the first '_', so every
     * player name must contain one.
     */
    private String carName(byte car) {

        if (netMode) {
            int i;
            final short id = RacingClient.raceOrder[GameData.seatToRaceIndex[RacingClient.myRaceIndex][car]];

            for (i = 0; i < 4; i++) {

                if (RacingClient.playerIds[i] == id) {
                    break;
                }

            }

            return RacingClient.playerNames[i].substring(0, RacingClient.playerNames[i].indexOf("_"));

        } else {
            return getText(car, (byte) 3);
        }
    }

    /**
     * Paints track select: a title chosen by mode and vote state, a preview and best time for open
     * tracks, the group's three flags and names with the current one in the other colour, and a
     * blinking lock notice for closed tracks.
     */
    private void paintTrackSelect(Graphics g) {

        g.setColor(-16750985);
        g.fillRect(0, 0, screenWidth, screenHeight);

        byte track;

        g.setColor(-1);

        g.drawRect(12, lineHeight + 5 + 10, 73, 70);
        g.drawRect(12, (lineHeight + 5 + 10 + 71 + 3 + 10), 151, screenHeight - lineHeight - 4 - (lineHeight + 5 + 10 + 71 + 3 + 10) - 12 - 1);
        g.drawRect(162, (lineHeight + 5 + 10), 8, 70);

        g.setColor(-16764109);
        g.fillRect(163, (lineHeight + 5 + 10) + 1, 8, 70);

        g.setColor(-16777216);
        g.drawLine(0, lineHeight + 8, screenWidth, lineHeight + 8);
        g.drawLine(0, (screenHeight - lineHeight - 4), screenWidth, (screenHeight - lineHeight - 4));

        g.setColor(-8960);
        g.drawLine(0, lineHeight + 8 + 1, screenWidth, lineHeight + 8 + 1);
        g.drawLine(0, (screenHeight - lineHeight - 4) + 1, screenWidth, (screenHeight - lineHeight - 4) + 1);

        if (netMode) {

            if (RacingClient.slotStates[RacingClient.localSlot] != 7) {
                drawText(getText((byte) 88, (byte) 0), screenWidth - 1, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
            }

        } else {
            drawText(getText((byte) 4, (byte) 0), screenWidth - 1, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
        }

        if (mode < 2) {

            if (netMode && RacingClient.slotStates[RacingClient.localSlot] == 7) {

                if (RacingClient.raceStarted == 1) {
                    drawText(getText((byte) 91, (byte) 0), 2, lineHeight + 4, Graphics.BOTTOM | Graphics.LEFT);
                } else {
                    drawText(getText((byte) 92, (byte) 0), 2, lineHeight + 4, Graphics.BOTTOM | Graphics.LEFT);
                }

            } else {
                drawText(getText((byte) 14, (byte) 0), 2, lineHeight + 4, Graphics.BOTTOM | Graphics.LEFT);
            }

        } else if (subMode == 1) {
            drawText(getText((byte) 30, (byte) 0), 2, lineHeight + 4, Graphics.BOTTOM | Graphics.LEFT);
        } else {
            drawText(getText((byte) 29, (byte) 0), 2, lineHeight + 4, Graphics.BOTTOM | Graphics.LEFT);
        }

        g.setFont(uiFont);

        if (mode < 2) {
            track = selectedTrack;
        } else {
            track = currentTrack;
        }

        redrawFlag = 0;

        g.setColor(-16764109);
        g.fillRect(13, (lineHeight + 5 + 10) + 1, 69 + 3, 70 - 1);
        g.fillRect(13, (lineHeight + 5 + 10 + 71 + 3 + 10) + 1, 151 - 1, (screenHeight - lineHeight - 4 - (lineHeight + 5 + 10 + 71 + 3 + 10) - 12) - 2);

        if (mode < 2) {

            drawSpriteFrame(currentGraphics, arrowSprite, 0, 73, (lineHeight + 5 + 10) + 2, Graphics.LEFT | Graphics.TOP, 0);
            drawSpriteFrame(currentGraphics, arrowSprite, 1, 73, (lineHeight + 5 + 10 + 71 - 2 - 5), Graphics.LEFT | Graphics.TOP, 0);

        }

        if (isTrackAvailable(track)) {

            g.setColor(-16750985);
            g.fillRect(86, lineHeight + 5 + 10, (screenWidth - 86), 71);

            // The preview image is picked by column track % 3 and row track / 3.
            drawSprite(currentGraphics, circleSprite, track % 3, track / 3, 86 + ((screenWidth - 86) >> 1) - 43, lineHeight + 5 + 10 + 35 - 29, Graphics.LEFT | Graphics.TOP, 0);

            g.setColor(-16750985);
            g.fillRect(0, screenHeight - lineHeight, screenWidth >> 1, lineHeight);

            if (!netMode || RacingClient.slotStates[RacingClient.localSlot] != 7) {
                drawText(getText((byte) 15, (byte) 0), 1, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
            }

            g.setColor(-1);

            // The best time comes from the scoreTable row for the laps setting: 3, 5 and 7 laps
            // give rows 0, 1 and 2.
            drawTime((short) 16, (short) (lineHeight + 5 + 10 + 71 + 3 + 10 + (screenHeight - lineHeight - 4 - (lineHeight + 5 + 10 + 71 + 3 + 10) - 12) - 4), MainClass.scoreTable[(MainClass.instance.laps >> 1) - 1][track], g, (byte) 0, Graphics.BOTTOM | Graphics.LEFT);

        } else {
            g.setColor(-1);
            g.drawString("-----", 16, lineHeight + 5 + 10 + 71 + 3 + 10 + (screenHeight - lineHeight - 4 - (lineHeight + 5 + 10 + 71 + 3 + 10) - 12) - 4, Graphics.BOTTOM | Graphics.LEFT);
        }

        for (byte row = 0; row < 3; row++) {
            drawSpriteFrame(currentGraphics, flagSprite, (track / 3) * 3 + row, 15, (lineHeight + 5 + 10 + 1 + 11 - 8) + 23 * row, Graphics.LEFT | Graphics.TOP, 0);
        }

        // drawText picks its colour from fontSprite.sequence[0], so 4 draws the other names in one
        // colour and 3 draws the selected track in the other.
        fontSprite.sequence[0] = 4;

        for (byte row = 0; row < 3; row++) {

            if (track != row) {
                drawText(getText((byte) (52 + row + (track / 3) * 3), (byte) 0), 41, (lineHeight + 5 + 10 + 1 + 11 - 8 + 8 + (lineHeight >> 1)) + 23 * row, Graphics.BOTTOM | Graphics.LEFT);
            }

        }

        fontSprite.sequence[0] = 3;

        drawText(getText((byte) (52 + track), (byte) 0), 41, (lineHeight + 5 + 10 + 1 + 11 - 8 + 8 + (lineHeight >> 1)) + 23 * (track % 3), Graphics.BOTTOM | Graphics.LEFT);

        drawText(getText((byte) 31, (byte) 0), 16, (lineHeight + 5 + 10 + 71 + 3 + 10 + 1 + lineHeight + 4), Graphics.BOTTOM | Graphics.LEFT);

        if (netMode) {

            g.setColor(-16764109);
            g.fillRect(64, (lineHeight + 5 + 10 + 71 + 3 + 10) + 1, 87, (screenHeight - lineHeight - 4 - (lineHeight + 5 + 10 + 71 + 3 + 10) - 12 - 2));

            if (RacingClient.raceInProgress == 1 && stateTicks % 4 < 2) {
                g.setColor(-1);
                g.drawString(getText((byte) 104, (byte) 0), 64, ((lineHeight + 5 + 10 + 71 + 3 + 10) + ((screenHeight - lineHeight - 4 - (lineHeight + 5 + 10 + 71 + 3 + 10) - 12) / 3) + (lineHeight / 2)), Graphics.BOTTOM | Graphics.LEFT);
                g.drawString(getText((byte) 105, (byte) 0), 64, ((lineHeight + 5 + 10 + 71 + 3 + 10) + ((screenHeight - lineHeight - 4 - (lineHeight + 5 + 10 + 71 + 3 + 10) - 12) * 2 / 3) + (lineHeight / 2)), Graphics.BOTTOM | Graphics.LEFT);
            }

        }

        // The preview car is drawn with heading 8, and heading 16 is restored afterwards.
        if (!netMode || RacingClient.raceStarted == 1) {
            cars[0].heading = 8;
            drawPreviewCar(g);
            cars[0].heading = 16;
        }

        // For a locked track, the preview and confirm label are covered again and the lock texts
        // blink every three ticks.
        if (!isTrackAvailable(track)) {

            g.setColor(-16750985);
            g.fillRect(86, lineHeight + 5 + 10, (screenWidth - 86), 71);

            g.fillRect(1, screenHeight - lineHeight, screenWidth >> 1, lineHeight);

            if (stateTicks % 6 < 3) {
                g.setColor(-1);
                g.drawString(getText((byte) 3, (byte) 0), 86 + ((screenWidth - 86) >> 1), (lineHeight + 5 + 10 + 28), Graphics.BOTTOM | Graphics.HCENTER);
                g.drawString(getText((byte) 5, (byte) 0), 86 + ((screenWidth - 86) >> 1), ((lineHeight + 5 + 10) + 56), Graphics.BOTTOM | Graphics.HCENTER);
                drawText(getText((byte) 6, (byte) 0), 1, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
            }

        }

    }

    /**
     * Draws the player's car in a 32 by 32 box in the lower panel, overwriting cars[0].screenX and
     * screenY.
     */
    private void drawPreviewCar(Graphics g) {

        g.setClip(0, 0, screenWidth, screenHeight);

        g.setColor(-16764109);
        g.fillRect(116, (lineHeight + 5 + 10 + 71 + 3 + 10) + ((screenHeight - lineHeight - 4 - (lineHeight + 5 + 10 + 71 + 3 + 10) - 12) >> 1) - 16, 32, 32);

        cars[0].screenX = 132;
        cars[0].screenY = (short) ((lineHeight + 5 + 10 + 71 + 3 + 10) + ((screenHeight - lineHeight - 4 - (lineHeight + 5 + 10 + 71 + 3 + 10) - 12) >> 1));

        cars[0].drawCar(cars[0].heading, cars[0].screenX - 16, cars[0].screenY - 62);

    }

    /**
     * Season end shows the player's final place (playerRow from the last table painted) and a
     * verdict that differs for first place. The heading shows on three ticks of every eight, and
     * the music starts at tick 5.
     */
    private void paintSeasonEnd(Graphics g) {

        int topBoxY = lineHeight + 5;

        // The free height is split 2:6 between the heading box and the detail box, with a 4-pixel
        // gap.
        int boxesHeight = 204 - topBoxY - fontHeight - 4;
        int topBoxHeight = boxesHeight * 2 / 8;
        int bottomBoxHeight = boxesHeight * 6 / 8;
        int bottomBoxY = topBoxY + topBoxHeight + 4;

        g.setFont(uiFont);
        g.setColor(-16750985);
        g.fillRect(0, 0, screenWidth, screenHeight);

        g.setColor(-1);
        g.drawRect(2, topBoxY, screenWidth - 4, topBoxHeight - 1);
        g.drawRect(2, bottomBoxY, screenWidth - 4, bottomBoxHeight - 1);

        g.setColor(-16764109);
        g.fillRect(3, bottomBoxY + 1, (screenWidth - 4 - 1), bottomBoxHeight - 2);
        g.setColor(-8960);
        g.drawLine(0, lineHeight + 8 + 1, screenWidth, lineHeight + 8 + 1);

        g.drawString(getText((byte) 10, (byte) 0), screenWidth / 2, screenHeight, Graphics.BOTTOM | Graphics.HCENTER);

        drawText(getText((byte) 39, (byte) 0), 2, 2, Graphics.LEFT);

        g.setColor(-1);

        int rowStep = bottomBoxHeight / 4;
        int firstRowY = bottomBoxY + ((rowStep - lineHeight) >> 1);

        g.drawString(getText((byte) 41, (byte) 0) + " " + Integer.toString(playerRow + 1), screenWidth / 2, firstRowY, Graphics.TOP | Graphics.HCENTER);

        g.drawString(getText((byte) 42, (byte) 0), screenWidth / 2, firstRowY + rowStep, Graphics.TOP | Graphics.HCENTER);

        String verdict = (playerRow == 0) ? getText((byte) 45, (byte) 0) : getText((byte) 44, (byte) 0);

        g.drawString(getText((byte) 43, (byte) 0), screenWidth / 2, firstRowY + rowStep * 2, Graphics.TOP | Graphics.HCENTER);

        g.drawString(verdict, screenWidth / 2, firstRowY + rowStep * 3, Graphics.TOP | Graphics.HCENTER);

        if (stateTicks == 5) {
            playMusic(seasonEndMusic, 0);
        }

        if (stateTicks % 8 > 4) {

            g.setColor(-16777216);
            g.drawString(getText((byte) 40, (byte) 0), screenWidth / 2, topBoxY + ((topBoxHeight - lineHeight) >> 1), Graphics.TOP | Graphics.HCENTER);

        } else {

            g.setColor(-7816261);
            g.fillRect(3, topBoxY + 1, (screenWidth - 4 - 1), topBoxHeight - 2);

        }

    }

    /**
     * Car setup: three boxes spaced one third of the boxes image height apart, with the
     * highlighted one filled in another colour. It shows difficulty, cup mode and skill as a
     * percentage (skill 0 to 3 gives 25 to 100%).
     */
    private void paintCarSetup(Graphics g) {

        int areaHeight = (screenHeight - lineHeight - 4) - (lineHeight + 2);

        int y = (lineHeight + 4 + 2) + ((areaHeight - boxesSprite.regions[1]) >> 1);

        g.setFont(uiFont);

        g.setColor(-16750985);
        g.fillRect(0, 0, screenWidth, screenHeight);

        drawSpriteFrame(currentGraphics, boxesSprite, 0, 2, y, Graphics.LEFT | Graphics.TOP, 0);

        drawText(getText((byte) 17, (byte) 0), 2, lineHeight + 4, Graphics.BOTTOM | Graphics.LEFT);

        g.setColor(-16777216);

        g.drawLine(0, lineHeight + 8, screenWidth, lineHeight + 8);
        g.drawLine(0, (screenHeight - lineHeight - 4), screenWidth, (screenHeight - lineHeight - 4));
        g.setColor(-8960);
        g.drawLine(0, lineHeight + 8 + 1, screenWidth, lineHeight + 8 + 1);
        g.drawLine(0, (screenHeight - lineHeight - 4) + 1, screenWidth, (screenHeight - lineHeight - 4) + 1);

        drawText(getText((byte) 26, (byte) 0), screenWidth - 1, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
        drawText(getText((byte) 27, (byte) 0), 1, screenHeight, Graphics.BOTTOM | Graphics.LEFT);

        g.setColor(-1);

        g.drawRect(2 + boxesSprite.regions[0] + 4, (y + boxesSprite.regions[1] / 3) - (boxesSprite.regions[1] / 3 >> 1) - 13, (172 - (2 + boxesSprite.regions[0] + 4) - 1), 26);
        g.drawRect(2 + boxesSprite.regions[0] + 4, (y + boxesSprite.regions[1] / 3) - (boxesSprite.regions[1] / 3 >> 1) - 13 + boxesSprite.regions[1] / 3, (172 - (2 + boxesSprite.regions[0] + 4) - 1), 26);
        g.drawRect(2 + boxesSprite.regions[0] + 4, (y + boxesSprite.regions[1] / 3) - (boxesSprite.regions[1] / 3 >> 1) - 13 + (boxesSprite.regions[1] / 3) * 2, (172 - (2 + boxesSprite.regions[0] + 4) - 1), 26);

        redrawFlag = 0;

        for (int i1 = 0; i1 < 3; i1++) {
            if (menuIndex != i1) {
                g.setColor(-16764109);
                g.fillRect(2 + boxesSprite.regions[0] + 4 + 1, (y + boxesSprite.regions[1] / 3) - (boxesSprite.regions[1] / 3 >> 1) - 13 + 1 + i1 * (boxesSprite.regions[1] / 3), (172 - (2 + boxesSprite.regions[0] + 4) - 2), 25);
            }
        }

        g.setColor(-3407872);
        g.fillRect(2 + boxesSprite.regions[0] + 4 + 1, (y + boxesSprite.regions[1] / 3) - (boxesSprite.regions[1] / 3 >> 1) - 13 + 1 + menuIndex * (boxesSprite.regions[1] / 3), (172 - (2 + boxesSprite.regions[0] + 4) - 2), 25);

        drawText(getText((byte) (21 + Car.difficulty), (byte) 0), (2 + boxesSprite.regions[0] + 4 + ((172 - (2 + boxesSprite.regions[0] + 4)) >> 1)), (y + boxesSprite.regions[1] / 3) - (boxesSprite.regions[1] / 3 >> 1) + (lineHeight >> 1), Graphics.BOTTOM | Graphics.HCENTER);
        drawText(getText((byte) (24 + Car.cupMode), (byte) 0), (2 + boxesSprite.regions[0] + 4 + ((172 - (2 + boxesSprite.regions[0] + 4)) >> 1)), (y + boxesSprite.regions[1] / 3) - (boxesSprite.regions[1] / 3 >> 1) + (lineHeight >> 1) + boxesSprite.regions[1] / 3, Graphics.BOTTOM | Graphics.HCENTER);
        drawText(Integer.toString((Car.skill + 1) * 25) + "%", (2 + boxesSprite.regions[0] + 4 + ((172 - (2 + boxesSprite.regions[0] + 4)) >> 1)), (y + boxesSprite.regions[1] / 3) - (boxesSprite.regions[1] / 3 >> 1) + (lineHeight >> 1) + (boxesSprite.regions[1] / 3) * 2, Graphics.BOTTOM | Graphics.HCENTER);

    }

    /**
     * Type 0 formats milliseconds as minutes'seconds''tenths and shows 0x0fffffff as text 97; any
     * other type prints the number followed by text 37. For example, 65030 gives 1'05''0.
     */
    private void drawTime(short x, short y, int time, Graphics g, byte type, int anchor) {

        if (type == 0) {

            if (time == 0x0fffffff) {
                g.drawString(getText((byte) 97, (byte) 0), x, y, anchor);
            } else {

                String extra = (time % 60000 < 10000) ? "0" : "";
                String text = Integer.toString(time / 60000) + "'" + (extra + Integer.toString(time % 60000 / 1000)) + "''" + Integer.toString(time % 1000 / 100);

                g.drawString(text, x, y, anchor);
            }
        } else {

            String text = Integer.toString(time) + " " + getText((byte) 37, (byte) 0);

            g.drawString(text, x, y, anchor);
        }
    }

    /**
     * Swaps the two Graphics pairs and the images, so this frame's picture becomes the next
     * frame's source.
     */
    private void swapBuffers() {

        // Swap draw targets
        Graphics aux = RaceCanvas.drawGfxA;
        RaceCanvas.drawGfxA = RaceCanvas.drawGfxB;
        RaceCanvas.drawGfxB = aux;

        // Swap image buffers
        Image auxBuffer = RaceCanvas.bufferA;
        RaceCanvas.bufferA = RaceCanvas.bufferB;
        RaceCanvas.bufferB = auxBuffer;

        Graphics aux2 = RaceCanvas.drawGfxC;
        RaceCanvas.drawGfxC = RaceCanvas.drawGfxD;
        RaceCanvas.drawGfxD = aux2;

    }

    /**
     * Draws the track view into bufferA and blits it. Unless a full rebuild is requested, the
     * previous frame in bufferB is copied, shifted by the camera movement, and only the strips it
     * no longer covers are drawn as tiles.
     */
    private void paintWorld(Graphics g) {

        wrapX = cameraX;
        wrapY = cameraY;

        // Folds the camera into the world: 1600 gives 64 and -10 gives 1526.
        if (wrapX >= 1536) {
            wrapX -= 1536 * (wrapX / 1536);
        } else if (wrapX < 0) {
            wrapX += 1536;
        }

        if (wrapY >= 3072) {
            wrapY -= 3072 * (wrapY / 3072);
        } else if (wrapY < 0) {
            wrapY += 3072;
        }

        if (needsBufferSwap) {

            RaceCanvas.drawGfxA = RaceCanvas.bufferGfxA;
            RaceCanvas.drawGfxB = RaceCanvas.bufferGfxB;

            RaceCanvas.drawGfxC = RaceCanvas.bufferGfxC;
            RaceCanvas.drawGfxD = RaceCanvas.bufferGfxD;

            RaceCanvas.bufferA = RaceCanvas.bufferImageA;
            RaceCanvas.bufferB = RaceCanvas.bufferImageB;

            drawGfxC.setClip(0, 0, RaceCanvas.bufferA.getWidth(), RaceCanvas.bufferA.getHeight());
            drawGfxD.setClip(0, 0, RaceCanvas.bufferB.getWidth(), RaceCanvas.bufferA.getHeight());

            // Full rebuild: 13 by 11 tiles, starting at the tile that holds the corner and offset
            // by the part of that tile lying off-screen, cover the 144 by 120 view.
            drawTileGrid(
                    wrapX - wrapX % 12, wrapY - wrapY % 12, 13, 11, -wrapX % 12, -wrapY % 12, g);

            g.setClip(16, 62, 144, 120);
            g.drawImage(RaceCanvas.bufferA, 16, 62, Graphics.TOP | Graphics.LEFT);

            swapBuffers();

            needsBufferSwap = false;
            drawGfxC.setClip(0, 0, RaceCanvas.bufferA.getWidth(), RaceCanvas.bufferA.getHeight());

        } else {

            // Width and height of the previous frame that stay on screen after the move.
            reusedHeight = (120 - Math.abs(dyCamera));
            reusedWidth = (144 - Math.abs(dxCamera));

            if (dxCamera <= 0) {

                prepareLeftScroll();

                if (dyCamera <= 0) {

                    prepareUpScroll();

                    drawBuffer();

                    // Left and up: the exposed left columns are drawn at full height, then the
                    // exposed top rows for the columns to their right.
                    drawTileGridAlt(tileStartX, tileStartY,
                            tileCountX, 11, tileShiftX, tileShiftY, g);

                    drawTileGrid(
                            wrapAddX(tileStartX, tileCountX * 12),
                            tileStartY,
                            13 - tileCountX, tileCountY, tileShiftX + tileCountX * 12, tileShiftY, g);

                    Car.drawSkidMarks(drawGfxC);

                } else if (dyCamera > 0) {

                    prepareDownScroll();

                    drawBuffer();

                    // Left and down: full-height left columns, then the bottom rows to their
                    // right.
                    drawTileGridAlt(tileStartX, wrapY - wrapY % 12,
                            tileCountX, 11, tileShiftX, -wrapY % 12, g);

                    drawTileGrid(
                            wrapAddX(tileStartX, tileCountX * 12),
                            tileStartY,
                            13 - tileCountX, tileCountY, tileShiftX + tileCountX * 12, tileShiftY, g);

                    Car.drawSkidMarks(drawGfxC);

                } else {

                    // Horizontal move only: no vertical shift, just the exposed columns.
                    drawOffsetY = 0;

                    drawBuffer();

                    drawTileGridAlt(tileStartX, wrapY - wrapY % 12, tileCountX, 11, tileShiftX, -wrapY % 12, g);

                    Car.drawSkidMarks(drawGfxC);

                }

            } else if (dxCamera > 0) {

                prepareRightScroll();

                // Right and up: full-height columns on the right, then the top rows from the left
                // edge for the rest.
                if (dyCamera < 0) {

                    prepareUpScroll();

                    drawBuffer();

                    drawTileGridAlt(tileStartX, tileStartY,
                            tileCountX, 11, tileShiftX, tileShiftY, g);

                    drawTileGrid(
                            wrapX - wrapX % 12, tileStartY, 13 - tileCountX, tileCountY, -wrapX % 12, tileShiftY, g);

                    Car.drawSkidMarks(drawGfxC);

                } else if (dyCamera > 0) {

                    prepareDownScroll();

                    drawBuffer();

                    drawTileGridAlt(tileStartX, wrapY - wrapY % 12,
                            tileCountX, 11, tileShiftX, -wrapY % 12, g);

                    drawTileGrid(
                            wrapX - wrapX % 12, tileStartY, 13 - tileCountX, tileCountY, -wrapX % 12, tileShiftY, g);

                    Car.drawSkidMarks(drawGfxC);

                } else {

                    drawOffsetY = 0;

                    drawBuffer();

                    drawTileGridAlt(tileStartX, wrapY - wrapY % 12,
                            tileCountX, 11, tileShiftX, -wrapY % 12, g);

                    Car.drawSkidMarks(drawGfxC);

                }

            } else if (dyCamera < 0) {

                prepareUpScroll();

                drawOffsetX = 0;
                drawBuffer();

                // Vertical move only: the exposed rows across the full width.
                drawTileGrid(
                        wrapX - wrapX % 12, tileStartY, 13, tileCountY, -wrapX % 12, tileShiftY, g);

                Car.drawSkidMarks(drawGfxC);

            } else if (dyCamera > 0) {

                prepareDownScroll();

                drawOffsetX = 0;
                drawBuffer();

                drawTileGrid(
                        wrapX - wrapX % 12, tileStartY, 13, tileCountY, -wrapX % 12, tileShiftY, g);

                Car.drawSkidMarks(drawGfxC);

            }

            g.setClip(16, 62, 144, 120);

            g.drawImage(RaceCanvas.bufferA, 16, 62, Graphics.TOP | Graphics.LEFT);

            swapBuffers();

            g.setClip(0, 0, screenWidth, screenHeight);
            drawGfxC.setClip(0, 0, RaceCanvas.bufferA.getWidth(), RaceCanvas.bufferA.getHeight());

        }

    }

    /**
     * Strip for a move to the left. tileShiftX is where the first tile starts (0 to -11), and
     * tileCountX covers the exposed width plus that overhang. For example, wrapX 100 and dx -5
     * give shift -4, count (4 + 5 + 11) / 12 = 1, and the first tile at world x 96.
     */
    private void prepareLeftScroll() {

        drawOffsetX = -dxCamera;
        tileShiftX = -wrapX % 12;
        tileCountX = (-tileShiftX - dxCamera + 11) / 12;
        tileStartX = wrapSubX(wrapX, -tileShiftX);

    }

    /**
     * Strip for a move to the right: tileShiftX is the last tile boundary at or left of the reused
     * width. For example, wrapX 100 (first boundary at 8), dx 5 and reused width 139 give shift 8
     * + 120 = 128, count (16 + 11) / 12 = 2, and the first tile at world x 228.
     */
    private void prepareRightScroll() {

        drawOffsetX = -dxCamera;

        tileShiftX = (12 - wrapX % 12) + (reusedWidth - (12 - wrapX % 12)) / 12 * 12;
        tileCountX = ((144 - tileShiftX + 11) / 12);
        tileStartX = wrapAddX(wrapX, tileShiftX);

    }

    /**
     * The left case applied vertically. tileShiftY is zero or negative, and wrapY minus its
     * remainder stays at or above 0.
     */
    private void prepareUpScroll() {

        drawOffsetY = -dyCamera;
        tileShiftY = -wrapY % 12;
        tileCountY = (-tileShiftY - dyCamera + 11) / 12;
        tileStartY = wrapAddY(wrapY, tileShiftY);

    }

    /**
     * The right case applied vertically, against the 120-pixel view height.
     */
    private void prepareDownScroll() {

        drawOffsetY = -dyCamera;
        tileShiftY = (12 - (wrapY % 12)) + (reusedHeight - (12 - (wrapY % 12))) / 12 * 12;
        tileCountY = ((120 - tileShiftY + 11) / 12);
        tileStartY = wrapAddY(wrapY, tileShiftY);

    }

    /**
     * Copies the previous frame into the current buffer at the offset set by the prepare methods.
     */
    private void drawBuffer() {
        drawGfxA.drawImage(RaceCanvas.bufferB, drawOffsetX, drawOffsetY, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Draws tiles row by row into drawGfxC, starting at world position startX, startY and screen
     * position offsetX, offsetY, wrapping world coordinates as it goes. For example, world (228,
     * 200) is block column 2 of block row 2, so trackTiles[34], and tile column 3, row 0 inside
     * that block.
     */
    private void drawTileGrid(int startX, int startY, int colCount, int rowCount,
            int offsetX, int offsetY, Graphics g) {

        int curX = startX;
        int curY = startY;

        int drawX = offsetX;
        int drawY = offsetY;

        for (int row = 0; row < rowCount; row++) {

            int rowX = curX;
            int rowDrawX = drawX;
            int blockY = curY / 96;

            int blockRowOffset = (curY % 96 / 12 * 8);

            for (int col = 0; col < colCount; col++) {

                int tileIndex = tileIndexAt(curX, blockY);
                int value = decodeTile(curX, blockRowOffset, tileIndex);

                drawSpriteFrame(drawGfxC, RaceCanvas.tileSprite, value, drawX, drawY, 0, tileRotation[tileFlags]);

                drawX += 12;
                curX = wrapAddX(curX, 12);

            }

            drawY += 12;
            curY = wrapAddY(curY, 12);

            drawX = rowDrawX;
            curX = rowX;

        }

    }

    /**
     * Column-first counterpart of drawTileGrid for vertical strips: the outer loop walks colCount
     * columns and the inner loop rowCount rows.
     */
    private void drawTileGridAlt(int startX, int startY, int colCount, int rowCount,
            int offsetX, int offsetY, Graphics g) {

        int curX = startX;
        int curY = startY;

        int drawX = offsetX;
        int drawY = offsetY;

        for (int row = 0; row < colCount; row++) {

            int rowY = curY;
            int rowDrawY = drawY;

            int blockX = curX / 96;
            int tileCol = (curX % 96) / 12;

            for (int col = 0; col < rowCount; col++) {

                int tileIndex = tileIndexAtY(blockX, curY);
                int value = decodeTileAlt(tileCol, curY, tileIndex);

                drawSpriteFrame(drawGfxC, RaceCanvas.tileSprite, value, drawX, drawY, 0, tileRotation[tileFlags]);

                drawY += 12;
                curY = wrapAddY(curY, 12);

            }

            drawX += 12;
            curX = wrapAddX(curX, 12);

            drawY = rowDrawY;
            curY = rowY;

        }

    }

    /**
     * Finds the block that holds world x in block row blockY and returns its number as 0 to 255.
     */
    private int tileIndexAt(int x, int blockY) {
        int tileIndex = RaceCanvas.trackTiles[(blockY * 16) + (x / 96)];

        if (tileIndex < 0) {
            tileIndex += 256;
        }

        return tileIndex;
    }

    private int tileIndexAtY(int blockX, int y) {
        int tileIndex = RaceCanvas.trackTiles[y / 96 * 16 + blockX];

        if (tileIndex < 0) {
            tileIndex += 256;
        }

        return tileIndex;
    }

    /**
     * Reads the tile word at column x % 96 / 12 of the block row, leaves the rotation index in
     * tileFlags and returns the 8-bit frame number.
     */
    private int decodeTile(int x, int rowOffset, int tileIndex) {
        int tileCol = x % 96 / 12;
        short value = (short) (blockData[tileIndex * 8 * 8 + rowOffset + tileCol] >> 5);
        tileFlags = (byte) (value & 0x7);

        return (value >> 3) & 0xff;
    }

    private int decodeTileAlt(int tileCol, int y, int tileIndex) {

        int rowOffset = y % 96 / 12 * 8;
        short value = (short) (blockData[tileIndex * 8 * 8 + rowOffset + tileCol] >> 5);
        tileFlags = (byte) (value & 0x7);

        return (value >> 3) & 0xff;
    }

    /**
     * Adds d and wraps once at 1536, which is correct for v in range and d below 1536. The other
     * three helpers follow the same single-wrap rule for subtraction and the 3072 height.
     */
    public static int wrapAddX(int v, int d) {
        v += d;

        if (v >= 1536) {
            v -= 1536;
        }

        return v;
    }

    public static int wrapSubX(int v, int d) {
        v -= d;

        if (v < 0) {
            v += 1536;
        }

        return v;
    }

    public static int wrapAddY(int v, int d) {
        v += d;

        if (v >= 3072) {
            v -= 3072;
        }

        return v;

    }

    public static int wrapSubY(int v, int d) {
        v -= d;

        if (v < 0) {
            v += 3072;
        }

        return v;
    }

    /**
     * Switches screens and resets stateTicks. An explicit state is entered directly. 127 advances:
     * 7 to 2, 2 to 1, 1 to 3, 3 to 5 or 4 (online it stays 3), 5 to 4, 8 to 1, and 9 by mode as
     * below. Entering 2 starts loading, entering the main menu rebuilds it, and entering 3 forces
     * a redraw.
     */
    public void changeState(byte newState) {

        System.gc();

        stateTicks = 0;

        // The best time is checked before the results screen shows, since paintResults uses
        // showRankInfo on its first frame.
        if (newState == 9) {
            showRankInfo = updateBestTime();
        }

        if (newState != 127) {
            state = newState;
        } else if (state == 7) {
            state = 2;
        } else if (state == 2) {
            state = 1;
            subState = 0;
        } else if (state == 1) {

            if (loadingMusic != null) {
                MainClass.stopTrack(loadingMusic);
                loadingMusic = null;
            }

            redrawFlag = 1;

            state = 3;

        } else if (state == 3) {

            // Outside mode 1, subMode 1 goes through car setup first. Online the state stays 3,
            // and handleRaceStart starts the race.
            if (mode != 1 && subMode == 1) {
                redrawFlag = 1;
                state = 5;
            } else {

                if (!netMode) {
                    startRace();
                    state = 4;
                }
            }

        } else if (state == 5) {
            startRace();
            state = 4;
        } else if (state == 9) {

            // Online, results lead back to track select for a fresh vote: slot state 3 is set and
            // sent, latencies are cleared, and the host also clears the votes.
            if (netMode) {

                RacingClient.slotStates[RacingClient.localSlot] = 3;

                session.sendStatus((byte) 3);
                session.resetLatencies();

                if (RacingClient.isHost) {
                    session.resetTrackVotes();
                }

                state = 3;

            } else {

                subState = 0;

                if (mode == 0) {
                    state = 1;

                } else if (mode == 1) {

                    // In mode 1, a new best over 3 laps opens the ranking prompt.
                    if (showRankInfo && lapCount == 3) {
                        showRankingOffer();
                    }

                    state = 1;

                } else if (mode == 2) {

                    // Season: after the one-lap run comes the points race on the same track.
                    if (subMode == 1) {
                        subMode = 0;
                        showingStandings = 0;
                        redrawFlag = 1;
                        state = 3;

                    } else if (showingStandings != 0) {

                        // After the points table, moves to the next open track. Reaching 9 ends
                        // the season in state 8.
                        do {
                            currentTrack++;
                        } while (!isTrackAvailable(currentTrack)
                                && currentTrack != 9);

                        if (currentTrack == 9) {
                            stateTicks = 0;
                            state = 8;
                        } else {
                            subMode = 1;
                            redrawFlag = 1;
                            state = 3;
                        }

                    } else {

                        // After the race times, a new best opens the ranking prompt. Otherwise the
                        // state stays 9 and the points table is shown next.
                        if (showRankInfo) {
                            showRankingOffer();
                            state = 1;
                        } else {
                            showingStandings = 1;
                        }
                    }

                }

            }

        } else if (state == 8) {

            MainClass.stopTrack(seasonEndMusic);

            state = 1;
            subState = 0;
        }

        // Entering loading: the title music and intro sprite are released before the title image
        // and arrow sprite load, and loadStep restarts at 5.
        if (state == 2) {

            MainClass.stopTrack(titleMusic);

            titleMusic = null;

            introSprite = null;

            System.gc();

            titleImage = new Sprite(null, "/f1/Resources/alo2_scr.png", 1, 0, null, null, (byte) 0, null);
            arrowSprite = new Sprite(null, "/f1/Resources/mflechas.png", 2, 0, null, null, (byte) 0, null);

            loadStep = 5;

        } else if (state == 1 && subState == 0) {

            setScreen((byte) 0, GameData.defaultMenuItems[0]);

        }

        if (state == 3) {
            redrawFlag = 1;
        }

    }

    /**
     * Registered players go to the online menu; others get the registration dialog, which runs on
     * the next updates in subState 7.
     */
    private void enterOnline() {
        stateTicks = 0;

        if (MainClass.instance.registered == 1) {
            setScreen((byte) 4, GameData.defaultMenuItems[4]);
            subState = 0;
            netMode = true;

        } else {
            dialogState = 0;
            menuTitle = getText((byte) 49, (byte) 0);
            menuSubtitle = null;
            subState = 7;
            unlockedFlag = 0;
        }

    }

    /**
     * Opens the ranking prompt: subState 3 with dialogState 5.
     */
    private void showRankingOffer() {
        dialogState = 5;
        menuTitle = getText((byte) 68, (byte) 0);
        menuSubtitle = null;
        subState = 3;
    }

    /**
     * Shows the connecting screen; the request itself runs on the next update in subState 8.
     */
    private void startNetworkCheck() {
        state = 1;
        subState = 8;
        dialogState = 0;
        menuTitle = getText((byte) 49, (byte) 0);
        menuSubtitle = getText((byte) 8, (byte) 0);
    }

    /**
     * Sends an HTTP request with the track group and user id, blocking the loop thread for the
     * round trip. It switches subState to 2 first so it runs once, and updateConnection continues
     * from the dialogState it leaves.
     */
    private void checkPaidStatus() {

        String url = "http://wap.games.example/paid.php?track=" + trackGroup + "&userid=" + MainClass.instance.getAppProperty("userid") + "&juego=" + "YOUR_GAME_ID";

        state = 1;
        subState = 2;

        menuTitle = getText((byte) 49, (byte) 0);
        menuSubtitle = getText((byte) 8, (byte) 0);

        try {
            connection = (HttpConnection) Connector.open(url, Connector.READ_WRITE);


            if (connection.getResponseCode() == 200) {

                // The first byte of a 200 reply decides. 'Y' goes straight to the second request
                // with addonFlag 1; 'N' shows texts 69 and 70 with dialogState 5; 'X' and 'D' show
                // messages; anything else shows an error. Any exception shows the connection error
                // texts.
                char reply = 48;

                inputStream = connection.openInputStream();
                reply = (char) inputStream.read();

                inputStream.close();

                if (reply == 'Y') {
                    dialogState = 0;
                    menuTitle = getText((byte) 49, (byte) 0);
                    menuSubtitle = null;
                    addonFlag = 1;
                } else if (reply == 'N') {
                    dialogState = 5;
                    menuTitle = getText((byte) 69, (byte) 0);
                    menuSubtitle = getText((byte) 70, (byte) 0);
                    addonFlag = 0;
                } else if (reply == 'X') {
                    dialogState = 4;
                    menuTitle = getText((byte) 110, (byte) 0);
                    menuSubtitle = getText((byte) 20, (byte) 0);
                } else if (reply == 'D') {
                    dialogState = 4;
                    menuTitle = getText((byte) 18, (byte) 0);

                    if (trackGroup == 1) {
                        menuSubtitle = getText((byte) 19, (byte) 0) + " 1 de Junio";
                    } else {
                        menuSubtitle = getText((byte) 19, (byte) 0) + " 3 de Agosto";
                    }

                } else {
                    dialogState = 4;
                    menuTitle = getText((byte) 61, (byte) 0);
                    menuSubtitle = null;
                }
            } else {
                dialogState = 4;
                menuTitle = getText((byte) 61, (byte) 0);
                menuSubtitle = null;
            }

            if (connection != null) {
                connection.close();
            }

            connection = null;

        } catch (Exception ex) {
            dialogState = 4;
            menuTitle = getText((byte) 111, (byte) 0);
            menuSubtitle = getText((byte) 112, (byte) 0);
        }

    }

    /**
     * Offline, in mode 0 or a subMode 0 race, compares the player's total with the stored best for
     * the current laps setting. For 5 or 7 laps a better time is saved at once. For 3 laps it is
     * only reported, and updateRanking may store it after a submission.
     */
    private boolean updateBestTime() {
        boolean newBest = false;

        if ((RaceCanvas.mode == 0 || subMode == 0) && !netMode) {

            if (cars[0].totalTime < MainClass.scoreTable[(MainClass.instance.laps >> 1) - 1][RaceCanvas.currentTrack]) {

                newBest = true;

                if (MainClass.instance.laps != 3) {

                    MainClass.scoreTable[(MainClass.instance.laps >> 1) - 1][RaceCanvas.currentTrack] = cars[0].totalTime;

                    MainClass.instance.saveScores((byte) 0);

                }

            }

        }

        return newBest;
    }

    /**
     * One loading step per call, counting down from 5. Step 5 only decrements; 4 loads the tile
     * image; 3 the setup and track-select images; 2 and 1 the race sprites. Step 1 also builds the
     * curve table and reads the lookup tables.
     */
    private void loadResources() {

        if (loadStep == 4) {
            loadTileSprite();
        } else if (loadStep == 3) {

            RaceCanvas.boxesSprite = new Sprite(null, "/f1/Resources/boxes.png", 1, 0, null, null, (byte) 0, null);
            RaceCanvas.flagSprite = new Sprite(null, "/f1/Resources/banderas.png", 9, 0, null, null, (byte) 0, null);
            RaceCanvas.circleSprite = new Sprite(null, "/f1/Resources/cir+", 771, 0, null, null, (byte) 0, null);

        } else if (loadStep == 2) {

            RaceCanvas.renaultSprite = new Sprite(null, "/f1/Resources/renault_t.png", 0, 0, null, null, (byte) 0, GameData.carFrameSizes);
            RaceCanvas.arrowsSprite = new Sprite(null, "/f1/Resources/flechas.png", 16, 0, null, null, (byte) 0, GameData.arrowFrameSize, true);
            RaceCanvas.lightSprite = new Sprite(null, "/f1/Resources/semaforo.png", 2, 0, null, null, (byte) 0, null);

        } else if (loadStep == 1) {

            RaceCanvas.ferrariSprite = new Sprite(null, "/f1/Resources/ferrari_t.png", 0, 0, null, null, (byte) 0, GameData.carFrameSizes);
            RaceCanvas.mclarenSprite = new Sprite(null, "/f1/Resources/mclaren_t.png", 0, 0, null, null, (byte) 0, GameData.carFrameSizes);

            RaceCanvas.smokeSprite = new Sprite(null, "/f1/Resources/humo.png", 4, 0, null, null, (byte) 0, null);
            RaceCanvas.dirtSprite = new Sprite(null, "/f1/Resources/tierra.png", 4, 0, null, null, (byte) 0, null);

            RaceCanvas.brakeSprite = new Sprite(null, "/f1/Resources/frenada.png", 5, 0, null, null, (byte) 0, null);

            RaceCanvas.hudSprite = new Sprite(null, "/f1/Resources/marcador.png", 1, 0, null, null, (byte) 0, null);
            RaceCanvas.digitSprite = new Sprite(null, "/f1/Resources/numeros.png", 10, 0, null, null, (byte) 0, null);
            RaceCanvas.barSprite = new Sprite(null, "/f1/Resources/bar_color.png", 1, 0, null, null, (byte) 0, null);

            buildBezierTable();
            loadTables();
        }

        loadStep--;

    }

    /**
     * Loads the block words, track nodes and block map for a track, with a collection before and
     * after.
     */
    private void loadAssets(byte track) {

        System.gc();

        loadBlockData(track);
        loadTrackData(track);
        loadTrackTiles(track);

        System.gc();

    }

    /**
     * The track file holds one record per track: a short node count n, then n * 4 shorts and (n -
     * 1) * 4 shorts. Earlier records are passed over by reading their count and skipping 8n + 8(n
     * - 1) bytes. Errors are swallowed and leave the arrays as they were.
     */
    private void loadTrackData(byte track) {

        try {
            InputStream in = getClass().getResourceAsStream("/f1/Resources/trazadas.bin");

            DataInputStream reader = new DataInputStream(in);

            for (byte i = 0; i < track; i++) {
                RaceCanvas.nodeCount = reader.readShort();
                reader.skip((RaceCanvas.nodeCount * 4 * 2) + ((RaceCanvas.nodeCount - 1) * 2 * 2 * 2));
            }

            RaceCanvas.nodeCount = reader.readShort();

            for (int i = 0; i < RaceCanvas.nodeCount * 4; i++) {
                RaceCanvas.trackNodes[i] = reader.readShort();
            }

            for (int i = 0; i < (RaceCanvas.nodeCount - 1) * 2 * 2; i++) {
                RaceCanvas.controlPoints[i] = reader.readShort();
            }

            reader.close();

            reader = null;
            in = null;

        } catch (Exception ex) {

        }

    }

    // Cubic Bezier weights in 2.14 fixed point, 20 steps
    private void buildBezierTable() {

        // Entries i*4 to i*4+3 hold the four weights for sample i, with v stepping by 819 from 0
        // up to 15561. For example, sample 0 is 16384, 0, 0, 0, and sample 10 (v 8190) gives about
        // 2048, 6144, 6144, 2048.
        RaceCanvas.bezierTable = new int[20 * 4];

        int v = 0;
        int incr = 819;

        for (int i = 0; i < 20 * 4; i += 4) {

            RaceCanvas.bezierTable[i] = ((16384 - v) * (16384 - v) >> 14) * (16384 - v) >> 14;
            RaceCanvas.bezierTable[i + 1] = (3 * v * (16384 - v) >> 14) * (16384 - v) >> 14;
            RaceCanvas.bezierTable[i + 2] = 3 * (v * v >> 14) * (16384 - v) >> 14;
            RaceCanvas.bezierTable[i + 3] = (v * v >> 14) * v >> 14;

            v += incr;
        }

    }

    /**
     * Skips the first 406 bytes of the tables file, then reads the 129-byte table and the
     * 512-short table.
     */
    private void loadTables() {

        try {
            InputStream in = getClass().getResourceAsStream("/f1/Resources/tablas.bin");

            DataInputStream reader = new DataInputStream(in);

            reader.skip(406L);

            for (int i = 0; i < 129; i++) {
                RaceCanvas.arcsinTable[i] = reader.readByte();
            }

            for (int i = 0; i < 512; i++) {
                RaceCanvas.cosSinTable[i] = reader.readShort();
            }

            reader.close();

            reader = null;
            in = null;

        } catch (Exception ex) {

        }

    }

    /**
     * Each track's block map is 32 * 16 = 512 bytes in the tracks file, so track t starts at byte
     * 512t.
     */
    private void loadTrackTiles(byte track) {

        try {
            InputStream in = getClass().getResourceAsStream("/f1/Resources/tracks.bin");

            in.skip(track * 32 * 16);

            in.read(RaceCanvas.trackTiles);

            in.close();

            in = null;

        } catch (Exception ex) {

        }

    }

    /**
     * Tile image cut into 12 by 12 frames, with 192 passed as the frame count.
     */
    private void loadTileSprite() {

        short[] regions = {12, 12};

        RaceCanvas.tileSprite = new Sprite(null, "/f1/Resources/caracteres.png", 16 * 12, 0, null, null, (byte) 0, regions);

        regions = null;

    }

    /**
     * Reads the whole 100-block table, 6400 shorts, whatever the track.
     */
    private void loadBlockData(byte track) {

        try {
            InputStream in = getClass().getResourceAsStream("/f1/Resources/BLOQUES.BIN");

            DataInputStream reader = new DataInputStream(in);

            for (int i = 0; i < 8 * 8 * 100; i++) {
                RaceCanvas.blockData[i] = reader.readShort();
            }

            reader.close();

            reader = null;
            in = null;

        } catch (Exception ex) {

        }

    }

    /**
     * The bar shows (5 - loadStep) + 1 out of 6: 1 at step 5 and 6 at step 0.
     */
    private void paintLoad(Graphics g) {

        paintTitleBar();
        paintProgressBar(g, getText((byte) 2, (byte) 0), (5 - loadStep) + 1, 6);

    }

    /**
     * Draws the label at the left of the bottom bar and a bar filling the rest of the width. The
     * red fill is done * width / max, less a 1-pixel border on each side. For example, width 100
     * and 3 of 6 give 50, of which 48 is filled.
     */
    private void paintProgressBar(Graphics g, String label, int done, int max) {
        int x;
        int y;
        int width;
        int progress;

        g.setColor(-11184811);
        g.fillRect(0, 184, screenWidth, screenHeight - 184);

        g.setColor(0);
        g.fillRect(0, 184, screenWidth, 1);

        fontSprite.sequence[0] = 3;

        x = 2;

        drawText(label, x, 184 + ((screenHeight - 184 - fontHeight - ((fontHeight - lineHeight))) >> 1), Graphics.LEFT);
        x += textWidth(label) + 2;

        y = 184 + ((screenHeight - 184 - 6) >> 1);
        width = screenWidth - 2 - x;
        progress = done * width / max;

        g.setColor(0);
        g.fillRect(x, y, width, 6);

        g.setColor(-65536);
        g.fillRect(x + 1, y + 1, progress - 2, 4);

    }

    /**
     * Opening screen: a field of tiles using frames 2 to 5, shifted by a tick phase and by 2 on
     * odd rows, with lines on every other pixel row. Frames 0 and 1 are drawn on top with random
     * jitter and are sometimes skipped for a frame.
     */
    private void paintAnimatedBackground(Graphics g) {
        int phase;
        int row;
        int rowY;
        int shake;
        int shakePeriod;

        phase = stateTicks % 4;
        rowY = 0;

        // shake is 0 or 1: (tick % p) * 2 / p is 0 in the first half of each period p and 1 in the
        // second.
        shakePeriod = randomUpTo(15) + 1;

        shake = (stateTicks % shakePeriod) * 2 / shakePeriod;

        // regions of length 2 give one size for every frame. Otherwise each frame has four entries
        // (w, h, x, y), so indexes 8 and 9 are frame 2's width and height and 4 and 5 are frame
        // 1's.
        for (row = 0; row < screenHeight / (introSprite.regions.length == 2 ? introSprite.regions[1] : introSprite.regions[9]) + 1; row++) {

            int tile = phase + (row % 2) * 2;

            if (tile >= 4) {
                tile = 0;
            }

            int column = 0;

            for (int l = 0; column < screenWidth / (introSprite.regions.length == 2 ? introSprite.regions[0] : introSprite.regions[8]) + 1; l += (introSprite.regions.length == 2 ? introSprite.regions[0] : introSprite.regions[8])) {

                drawSpriteFrame(currentGraphics, introSprite, 2 + tile, l, rowY, Graphics.LEFT | Graphics.TOP, 0);

                if (++tile >= 4) {
                    tile = 0;
                }

                column++;
            }

            rowY += (introSprite.regions.length == 2 ? introSprite.regions[1] : introSprite.regions[9]);
        }

        g.setColor(153, 170, 0);

        for (int l = 0; l < screenHeight / 2; l++) {
            g.fillRect(0, l * 2, screenWidth, 1);
        }

        int frame0X = screenWidth - introSprite.regions[0] >> 1;

        // Frame 0 disappears on ticks divisible by a period of 30 to 35, and frame 1 on ticks
        // divisible by 20 to 26, each period picked afresh on every paint.
        boolean hidden = ((stateTicks % (30 + randomUpTo(5))) == 0);

        if (!hidden) {
            int k3 = screenHeight >> 1;
            short regionHeight = introSprite.regions[1];
            drawSpriteFrame(currentGraphics, introSprite, 0, frame0X + randomUpTo(4) * shake, (k3 - (regionHeight >> 1)) + randomUpTo(3) * shake, Graphics.LEFT | Graphics.TOP, 0);
        }

        hidden = ((stateTicks % (20 + randomUpTo(6))) == 0);

        if (!hidden) {
            int k3 = frame0X + introSprite.regions[0] - (introSprite.regions.length == 2 ? introSprite.regions[0] : introSprite.regions[4]);
            int l3 = screenHeight >> 1;
            short regionSize = (introSprite.regions.length == 2 ? introSprite.regions[1] : introSprite.regions[5]);
            drawSpriteFrame(currentGraphics, introSprite, 1, k3 + randomUpTo(2) * shake, l3 + regionSize + randomUpTo(1) * shake, Graphics.LEFT | Graphics.TOP, 0);
        }

    }

    private void paintTitleBar() {
        drawSpriteFrame(currentGraphics, titleImage, 0, 0, 0, Graphics.LEFT | Graphics.TOP, 0);
    }

    /**
     * Draws s centred, first in black 2 pixels right and 2 down as a shadow, then in color on top.
     */
    private void drawCenteredText(String s, Graphics g, int color, short y) {
        g.setFont(uiFont);
        g.setColor(-16777216);

        g.drawString(s, screenWidth / 2 + 2, y + 9, Graphics.TOP | Graphics.HCENTER);
        g.setColor(color);
        g.drawString(s, screenWidth / 2, y + 7, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Pause handling during a race. Any soft key while racing opens the menu at row 0. While it is
     * open, a soft key closes it, and on row 1 also quits: online by raising overlay 3 unless
     * overlay 2 is up, otherwise by returning to the main menu. Key 20 only arrives here while
     * paused, since handleKeyPressed turns it into KEY_NUM5 during play.
     */
    private void handlePauseInput() {

        if (pendingAction != 0) {

            if (state == 4) {

                if (menuState == 0) {
                    menuState = 127;
                    menuSelection = 0;
                } else {
                    if (menuSelection != 0) {

                        if (netMode && netOverlay != 2) {

                            RacingClient.overlayTimer = 1;
                            netOverlay = 3;

                        } else {
                            setScreen((byte) 0, GameData.defaultMenuItems[0]);
                            pendingScreen = 1;
                        }

                        menuState = 0;
                    }

                    menuState = 0;
                }
            }

            pendingAction = 0;

        } else if (pendingKey == KEY_NUM2 && menuState != 0 && menuSelection != 0) {
            menuSelection = 0;

            pendingKey = 0;

        } else if (pendingKey == KEY_NUM8 && menuState != 0 && menuSelection != 1) {
            menuSelection = 1;

            pendingKey = 0;

        }

    }

    /**
     * Two-row pause box; the highlighted row follows menuSelection.
     */
    private void paintPauseMenu(Graphics g) {

        int top = 97;

        if (menuState != 0) {

            g.setColor(0);
            g.fillRect(22, top, 132, (fontHeight + 4) * 2 + 2);

            g.setColor(-11184811);
            g.fillRect(23, top + 1, 130, (fontHeight + 4) * 2);

            g.setColor(-16750985);
            g.fillRect(23, top + 1 + (menuSelection * (fontHeight + 4)), 130, (fontHeight + 4));

            g.setFont(uiFont);
            g.setColor(-1);

            g.drawString(getText((byte) 0, (byte) 0), screenWidth / 2, top + 1 + 2, Graphics.TOP | Graphics.HCENTER);
            g.drawString(getText((byte) 1, (byte) 0), screenWidth / 2, top + 1 + (fontHeight + 4) + 2, Graphics.TOP | Graphics.HCENTER);
        }

    }

    /**
     * Opens the five-letter name editor inside the menu state.
     */
    private void enterNameEntry() {
        subState = 4;
        nameCursor = 0;
        stateTicks = 0;

        changeState((byte) 1);
    }

    /**
     * Opens the game-connection screen with its status texts reset; updateGameConnection then runs
     * every frame.
     */
    private void startGameConnection() {
        subState = 5;
        RacingClient.connState = 0;
        stateTicks = 0;

        changeState((byte) 1);

        RacingClient.statusText = getText((byte) 49, (byte) 0);
        RacingClient.tagText = getText((byte) 8, (byte) 0);
        RacingClient.hintText = getText((byte) 8, (byte) 0);
        RacingClient.noticeText = getText((byte) 8, (byte) 0);
    }

    /**
     * Moves to the lobby, then sends a fixed series of requests. The first failure resets the
     * session and stops. When all succeed, statuses 2 and 10 are sent.
     */
    private void enterLobby() {
        RacingClient.slotStates[RacingClient.localSlot] = 2;
        subState = 6;
        stateTicks = 0;

        changeState((byte) 1);

        if (!session.sendRequest((byte) 0)) {
            session.resetSession();
            return;
        }

        if (!session.sendPair((byte) 0, (byte) 2)) {
            session.resetSession();
            return;
        }

        if (!session.sendAction((byte) 0, (byte) 2)) {
            session.resetSession();
            return;
        }

        if (!session.sendRequest((byte) 1)) {
            session.resetSession();
            return;
        }

        if (!session.sendPair((byte) 1, (byte) 3)) {
            session.resetSession();
            return;
        }

        if (!session.sendAction((byte) 1, (byte) 3)) {
            session.resetSession();
            return;
        }

        RacingClient.raceInProgress = 0;

        session.sendStatus((byte) 2);

        session.sendStatus((byte) 0xa);

    }

    /**
     * Builds a menu group: picks the item (127 keeps the current one), resets race settings for
     * group 0, and fills itemsText and itemWidths. Labels of a group start in file 1 after the
     * labels of every earlier group, and the on/off words follow all groups, indexed by 0 or 1.
     * For example, if group 0 had 4 items, group 1's first label would be text 4.
     */
    public void setScreen(byte group, byte index) {
        String text;
        int idOffset;
        int textId;

        if (index != 127) {
            selectedItem = index;
        }

        menuGroup = group;

        if (menuGroup == 0) {
            resetRace();
        }

        subState = 0;

        itemsText = "";
        itemWidths = new short[GameData.menuItemCounts[menuGroup]];

        int onOffTextBase = 0;
        for (idOffset = 0; idOffset < GameData.menuItemCounts.length; idOffset++) {
            onOffTextBase += GameData.menuItemCounts[idOffset];
        }

        for (int item = 0; item < GameData.menuItemCounts[menuGroup]; item++) {

            idOffset = 0;
            for (int l1 = 0; l1 < menuGroup; l1++) {
                idOffset += GameData.menuItemCounts[l1];
            }

            textId = idOffset + item;
            text = getText((byte) textId, (byte) 1);

            // Options labels get their current value appended: vibration and sound on or off, and
            // the lap count.
            if (menuGroup == 1) {

                if (item == 1) {
                    text = text + getText((byte) (onOffTextBase + MainClass.instance.vibrationEnabled), (byte) 1);
                }

                if (item == 0) {
                    text = text + getText((byte) (onOffTextBase + MainClass.instance.soundEnabled), (byte) 1);
                }

                if (item == 2) {
                    text = text + " " + Integer.toString(MainClass.instance.laps);
                }

            }

            text += ">";

            itemsText += text;
            itemWidths[item] = (short) textWidth(text);
        }

        itemsText = itemsText + itemsText + itemsText;

    }

    private void enterHelp() {

        subState = 1;
        stateTicks = 0;

        helpPage = 0;

    }

    /**
     * Runs the logic of the current subState; each handler consumes the keys it uses.
     */
    private void updateMenu() {
    	switch(subState) {
    	case 0: {
		    if (pendingAction != 0) {
		
		        activateMenuItem();
		
		        pendingAction = 0;
		    
		    } else if (pendingKey == KEY_NUM4 || pendingKey == KEY_NUM2) {
		
		        // Moving back wraps to the last item. Landing on the group's default item rebuilds
		        // the menu through setScreen.
		        selectedItem--;
		
		        if (selectedItem < 0) {
		            selectedItem = (byte) (GameData.menuItemCounts[menuGroup] - 1);
		        }
		
		        scrollX += itemWidths[selectedItem] + textWidth(">");
		
		        if (GameData.defaultMenuItems[menuGroup] == selectedItem) {
		            setScreen(menuGroup, GameData.defaultMenuItems[menuGroup]);
		        }
		
		        pendingKey = 0;
		
		    } else if (pendingKey == KEY_NUM6 || pendingKey == KEY_NUM8) {
		
		        scrollX -= itemWidths[selectedItem] + textWidth(">");
		
		        selectedItem++;
		
		        if (selectedItem > GameData.menuItemCounts[menuGroup] - 1) {
		            selectedItem = 0;
		        }
		
		        if (GameData.defaultMenuItems[menuGroup] == selectedItem) {
		            setScreen(menuGroup, GameData.defaultMenuItems[menuGroup]);
		        }
		
		        pendingKey = 0;
		        
		    }
    	} break;
    	// Runs once, because checkPaidStatus moves subState to 2.
    	case 8: {
    		stateTicks = 0;
    		checkPaidStatus();
    	} break;
    	case 2: {
    		updateConnection();
    	} break;
    	case 3: {
    		updateRanking();
    	} break;
    	case 1: {
    		updateHelp();
    	} break;
    	case 7: {
    		updateRegistration();
    	} break;
    	case 5: {
    		updateGameConnection();
    	} break;
    	case 6: {
    		updateLobby();
    	} break;
    	case 4: {
    		updateInitialsEntry();
    	} break;
    	}

    }

    /**
     * Group 0 opens help, group 3 or options, or exits. Group 1 toggles vibration or sound, cycles
     * laps 3, 5, 7 and back to 3, or saves and returns. Group 3 plays offline via group 2, edits
     * the name for online play, or returns. Group 2 sets mode and subMode and advances to track
     * select. Group 4 edits a name, connects, or returns.
     */
    private void activateMenuItem() {

        if (menuGroup == 0) {

            if (selectedItem == 0) {
                enterHelp();
            } else if (selectedItem == 1) {
                setScreen((byte) 3, GameData.defaultMenuItems[3]);
            } else if (selectedItem == 2) {
                setScreen((byte) 1, GameData.defaultMenuItems[1]);
            } else if (selectedItem == 3) {
                MainClass.exitApp();
            }

        } else if (menuGroup == 1) {

            if (selectedItem == 1) {
                // ~x & 1 toggles between 0 and 1.
                MainClass.instance.vibrationEnabled = (byte) (~MainClass.instance.vibrationEnabled & 1);
                setScreen((byte) 1, (byte) 127);
            }

            if (selectedItem == 0) {
                MainClass.instance.soundEnabled = (byte) (~MainClass.instance.soundEnabled & 1);
                setScreen((byte) 1, (byte) 127);
            }

            if (selectedItem == 2) {
                MainClass.instance.laps += 2;

                if (MainClass.instance.laps > 7) {
                    MainClass.instance.laps = 3;
                }

                setScreen((byte) 1, (byte) 127);
            }

            if (selectedItem == 3) {
                setScreen((byte) 0, GameData.defaultMenuItems[0]);
                MainClass.instance.saveScores((byte) 0);
            }

        } else if (menuGroup == 3) {

            if (selectedItem == 0) {
                netMode = false;
                setScreen((byte) 2, GameData.defaultMenuItems[2]);
            } else if (selectedItem == 1) {

                session = new RacingClient();
                session.resetState();

                for (int i1 = 0; i1 < 5; i1++) {
                    playerName[i1] = MainClass.nickname[i1];
                }

                enterNameEntry();

                return;

            } else {
                setScreen((byte) 0, GameData.defaultMenuItems[0]);
            }

        } else if (menuGroup == 2) {
            mode = selectedItem;

            if (mode == 1) {
                subMode = 0;
            } else {
                subMode = 1;
            }

            if (selectedItem == 3) {
                setScreen((byte) 0, GameData.defaultMenuItems[0]);
            } else {
                pendingScreen = 127;
            }

        } else if (menuGroup == 4) {
            RacingClient.onlineMenuChoice = selectedItem;

            if (selectedItem < 2) {

                for (int i1 = 0; i1 < 5; i1++) {
                    playerName[i1] = 65;
                }

                enterNameEntry();
                return;

            } else if (selectedItem == 2) {
                startGameConnection();
            } else {
                setScreen((byte) 0, GameData.defaultMenuItems[0]);
            }

        }

    }

    /**
     * Unlock flow for a locked group, one step per frame. dialogState 5 is a question, 0 the
     * request, 1 the unlock, 2 a confirmation shown for 50 ticks, 3 an error waiting for a key, 4
     * a message that closes on 22 or after 100 ticks, and 6 the return to track select.
     */
    private void updateConnection() {

        // Skipping the first two ticks lets the connecting screen paint before the blocking
        // request.
        if (stateTicks <= 1) {
            return;
        }

        try {
            if (dialogState == 5 && pendingAction != 0) {

                if (pendingAction == 21 || pendingAction == 20) {

                    menuTitle = getText((byte) 49, (byte) 0);
                    menuSubtitle = null;
                    dialogState = 0;

                } else if (pendingAction == 22) {

                    dialogState = 6;
                }

                pendingAction = 0;
            }

            if (dialogState == 0) {

                String url;

                // Without addonFlag the first request is made. A 200 reply starting with 'O' sets
                // addonFlag, and the next frame makes the second request, whose 200 reply moves to
                // step 1.
                if (addonFlag == 0) {
                    url = "http://games.example/premium/app_access/p150/juegos/bin/YOUR_GAME_ID/tracks.php?track=" + trackGroup + "&userid=" + MainClass.instance.getAppProperty("userid") + "&w=1" + "&juego=" + "YOUR_GAME_ID";
                } else {
                    url = "http://wap.games.example/addon.php?track=" + trackGroup + "&version=" + "NOFILE" + "&userid=" + MainClass.instance.getAppProperty("userid") + "&juego=" + "YOUR_GAME_ID";
                }

                menuTitle = getText((byte) 49, (byte) 0);
                menuSubtitle = null;

                connection = (HttpConnection) Connector.open(url, Connector.READ_WRITE);

                int responseCode = connection.getResponseCode();

                stateTicks = 0;

                if (responseCode == 200) {

                    if (addonFlag == 0) {

                        char reply = 78;

                        inputStream = connection.openInputStream();
                        reply = (char) inputStream.read();

                        inputStream.close();

                        if (reply == 'O') {
                            addonFlag = 1;
                            connection.close();
                        } else {
                            menuTitle = getText((byte) 12, (byte) 0);
                            menuSubtitle = null;
                            dialogState = 3;
                        }
                    } else {
                        dialogState = 1;
                    }
                } else {
                    menuTitle = getText((byte) 61, (byte) 0);
                    menuSubtitle = "Codigo error : " + responseCode;
                    dialogState = 3;
                }
            } else if (dialogState == 1) {
                menuTitle = getText((byte) 28, (byte) 0);
                menuSubtitle = null;

                dialogState = 2;
                // trackGroup << 1 gives 0x2 for group 1 and 0x4 for group 2, the bits
                // isTrackUnlocked checks.
                MainClass.unlockedTracks |= (trackGroup << 1);
                MainClass.instance.saveScores((byte) 0);

                stateTicks = 0;

            } else if (dialogState == 2 && stateTicks < 50) {

                connection.close();

                menuTitle = getText((byte) 46, (byte) 0);
                menuSubtitle = null;

            } else if (dialogState == 2 && stateTicks >= 50) {
                dialogState = 6;

            } else if (dialogState == 3) {

                if (connection != null) {
                    connection.close();
                    connection = null;
                }
                if (pendingAction != 0) {

                    stateTicks = 0;

                    if (pendingAction == 22) {
                        dialogState = 6;
                    } else {
                        dialogState = 0;
                        menuTitle = getText((byte) 49, (byte) 0);
                        menuSubtitle = null;
                    }

                    pendingAction = 0;

                }

            } else if (dialogState == 4) {

                if (connection != null) {
                    connection.close();
                    connection = null;
                }

                if (pendingAction == 22) {
                    pendingAction = 0;
                    dialogState = 6;
                } else if (stateTicks >= 100) {
                    dialogState = 6;
                }

            } else if (dialogState == 6) {

                // Sets state directly rather than through changeState, so stateTicks and
                // redrawFlag are reset by hand.
                redrawFlag = 1;
                stateTicks = 0;

                state = 3;

            }

        } catch (Exception ex) {

            stateTicks = 0;
            dialogState = 4;
            menuTitle = getText((byte) 111, (byte) 0);
            menuSubtitle = getText((byte) 112, (byte) 0);
        }

    }

    /**
     * Ranking flow: 5 asks whether to submit, 7 edits the name, 0 posts the time, 1 reads the
     * reply, 3 shows an error, and 6 shows the outcome for up to 100 ticks before moving on.
     */
    private void updateRanking() {

        if (stateTicks <= 1) {
            return;
        }

        try {

            if (dialogState == 5) {

                if (pendingAction == 21 || pendingAction == 20) {
                    
                    menuTitle = getText((byte) 49, (byte) 0);
                    menuSubtitle = null;
                    
                    pendingAction = 0;
                    stateTicks = 0;
                    
                    dialogState = 7;
                    
                } else if (pendingAction == 22) {

                    menuTitle = null;
                    menuSubtitle = null;

                    pendingAction = 0;
                    // stateTicks 500 and serverRank 0 make step 6 leave on the next frame without
                    // the comparison screen.
                    stateTicks = 500;

                    serverRank = 0;
                    dialogState = 6;
                }

            } else if (dialogState == 7) {

                updateNameEntry();

            } else if (dialogState == 0) {

                String url = "http://wap.games.example/ranking.php";

                // Form body with the track, total time, user id and the five-letter ranking name.
                String body = "track=" + currentTrack + "&total_time=" + cars[0].totalTime + "&userid=" + MainClass.instance.getAppProperty("userid") + "&username=" + new String(MainClass.rankingName) + "&juego=" + "YOUR_GAME_ID";
                menuTitle = getText((byte) 49, (byte) 0);
                menuSubtitle = null;

                connection = (HttpConnection) Connector.open(url, Connector.READ_WRITE);

                connection.setRequestMethod(HttpConnection.POST);
                connection.setRequestProperty(
                        "Content-Type",
                        "application/x-www-form-urlencoded");

                outputStream = connection.openOutputStream();

                outputStream.write(body.getBytes());
                outputStream.close();
                outputStream = null;

                int responseCode = connection.getResponseCode();

                stateTicks = 0;

                if (responseCode == 200) {
                    dialogState = 1;
                } else {
                    menuTitle = getText((byte) 61, (byte) 0);
                    menuSubtitle = "Codigo error: " + responseCode;
                    dialogState = 3;
                }
            } else {

                if (dialogState == 1) {

                    // The reply is read as 5 bytes for menuTitle, 2 skipped bytes, digits up to a
                    // CR parsed into serverRank, 1 skipped byte, and text up to a CR wrapped in
                    // dashes. Each CR-terminated field must fit in the 10-byte buffer; a longer
                    // one throws, and the catch moves to the error step.
                    inputStream = connection.openInputStream();

                    byte[] buffer = new byte[10];
                    int len = 0;

                    inputStream.read(buffer, 0, 5);

                    menuTitle = new String(buffer, 0, 5);
                    menuSubtitle = "";

                    inputStream.skip(2);

                    buffer[len] = (byte) inputStream.read();

                    while (buffer[len] != 0xd) {
                        len++;
                        buffer[len] = (byte) inputStream.read();
                    }

                    serverRank = Integer.valueOf(new String(buffer, 0, len)).intValue();

                    inputStream.skip(1);

                    len = 0;
                    buffer[len] = (byte) inputStream.read();

                    while (buffer[len] != 0xd) {
                        len++;
                        buffer[len] = (byte) inputStream.read();
                    }

                    menuSubtitle = "-" + new String(buffer, 0, len) + "-";

                    dialogState = 6;
                    stateTicks = 0;

                    inputStream.close();
                    dialogState = 6;

                    stateTicks = 0;

                } else if (dialogState == 6 && stateTicks < 100) {

                    // For 3-lap races the best time is stored here, since updateBestTime only
                    // reported it.
                    if (MainClass.instance.laps == 3) {

                        MainClass.scoreTable[(MainClass.instance.laps >> 1) - 1][currentTrack] = cars[0].totalTime;

                        MainClass.instance.saveScores((byte) 0);
                    }

                    if (connection != null) {
                        connection.close();
                        connection = null;
                    }

                    if (pendingAction == 22) {

                        pendingAction = 0;

                        dialogState = 0;
                        stateTicks = 0;

                        // In a season, leaving shows the points table; otherwise it returns to the
                        // main menu.
                        if (mode == 2) {
                            showingStandings = 1;
                            changeState((byte) 9);
                        } else {
                            subState = 0;
                            setScreen((byte) 0, GameData.defaultMenuItems[0]);
                        }
                    }
                } else if (dialogState == 6 && stateTicks >= 100) {
                    stateTicks = 0;
                    dialogState = 0;
                    if (mode == 2) {
                        showingStandings = 1;
                        changeState((byte) 9);
                    } else {
                        subState = 0;
                        setScreen((byte) 0, GameData.defaultMenuItems[0]);
                    }
                } else if (dialogState == 3) {
                    if (connection != null) {
                        connection.close();
                        connection = null;
                    }
                    if (pendingAction != 0) {
                        
                        if (pendingAction == 22) {
                            dialogState = 6;
                            stateTicks = 500;
                        } else {
                            
                            stateTicks = 0;
                            
                            dialogState = 0;
                            
                            menuTitle = getText((byte) 49, (byte) 0);
                            menuSubtitle = null;
                        }
                        pendingAction = 0;
                    }
                }
            }

        } catch (Exception ex) {
            
            stateTicks = 0;
            
            dialogState = 3;
            menuTitle = getText((byte) 111, (byte) 0);
            menuSubtitle = getText((byte) 112, (byte) 0);
        }

    }

    /**
     * Registration. Step 0 sends the request with spaces in the name turned into '+'. Step 1 reads
     * a one-byte reply, where '1' marks the player registered. Step 6 shows the result for 100
     * ticks, then opens the online menu or the main menu.
     */
    private void updateRegistration() {
        try {

            if (dialogState == 0) {

                String userid = MainClass.instance.getAppProperty("userid");
                connection = (HttpConnection) Connector.open("http://203.0.113.10/mvc/FA?o=alta&id=" + userid + "&n=" + MainClass.registrationName.replace(' ', '+') + "&d=30", Connector.READ_WRITE);

                int responseCode = connection.getResponseCode();

                if (responseCode == 200) {
                    dialogState = 1;

                } else {
                    menuTitle = getText((byte) 61, (byte) 0);
                    menuSubtitle = "Codigo error : " + responseCode;
                    dialogState = 6;
                    connection.close();
                }

            } else if (dialogState == 1) {

                inputStream = connection.openInputStream();

                byte reply = (byte) inputStream.read();

                if (reply == '1') {

                    menuTitle = getText((byte) 101, (byte) 0);
                    menuSubtitle = getText((byte) 102, (byte) 0);

                    MainClass.instance.registered = 1;
                    unlockedFlag = 1;

                    MainClass.instance.saveScores((byte) 0);

                } else {
                    menuTitle = getText((byte) 61, (byte) 0);
                }

                inputStream.close();
                connection.close();
                dialogState = 6;
            } else if (dialogState == 6 && stateTicks >= 100) {

                stateTicks = 0;
                subState = 0;

                if (unlockedFlag == 1) {
                    setScreen((byte) 4, GameData.defaultMenuItems[4]);
                    netMode = true;
                } else {
                    setScreen((byte) 0, GameData.defaultMenuItems[0]);
                }

            }
        } catch (Exception ex) {

            stateTicks = 0;

            dialogState = 6;
            menuTitle = getText((byte) 111, (byte) 0);
            menuSubtitle = getText((byte) 112, (byte) 0);
        }
    }

    /**
     * Called every frame while subState is 5. Depending on the online choice, the matching connect
     * call runs while the slot is still in state 0, and a false result returns and retries next
     * frame. Slot state 6 needs the relay connection first. Then the lobby opens.
     */
    private void updateGameConnection() {
         
        if (RacingClient.onlineMenuChoice == 0 && RacingClient.slotStates[RacingClient.localSlot] == 0) {

            if (!session.updateConnection()) {
                return;
            }

        } else if (RacingClient.onlineMenuChoice == 1 && RacingClient.slotStates[RacingClient.localSlot] == 0) {

            if (!session.connect((byte) 4)) {
                return;
            }

        } else if (RacingClient.onlineMenuChoice == 2 && RacingClient.slotStates[RacingClient.localSlot] == 0) {

            if (!session.connect((byte) 8)) {
                return;
            }

        }

        if (RacingClient.slotStates[RacingClient.localSlot] == 6 && !session.connectRelay()) {
            return;
        }

        enterLobby();

        RacingClient.statusText = getText((byte) 80, (byte) 0);

    }

    /**
     * Lobby. The host starts with 21 once two or more players are active, moving to track select
     * with slot state 3. With fewer players, two messages show for 1.5 s in total and the session
     * resets. 22 quits.
     */
    private void updateLobby() {

        if (stateTicks == 1) {
            RacingClient.statusText = getText((byte) 89, (byte) 0);
        }

        if (RacingClient.isHost && pendingAction == 21) {

            pendingAction = 0;

            if (session.countActive() < 2) {

                RacingClient.statusText = getText((byte) 90, (byte) 0);

                repaintNow();
                flushGraphics();

                busyWait(1000);

                RacingClient.statusText = getText((byte) 88, (byte) 0);

                repaintNow();
                flushGraphics();

                busyWait(500);

                session.resetSession();

            } else {
                RacingClient.slotStates[RacingClient.localSlot] = 3;

                session.sendStatus((byte) 3);
                session.resetLatencies();
                session.resetTrackVotes();

                changeState((byte) 3);
            }

        } else if (pendingAction == 22) {
            pendingAction = 0;
            session.sendQuit();
        }

    }

    /**
     * Edits MainClass.rankingName. 4 and 6 move the cursor with wrap-around, 2 and 8 step the
     * letter, and 22 skips the submission. 21 or 20 save the name and go to step 0 to post.
     */
    private void updateNameEntry() {
        if (pendingAction != 21 && pendingAction != 20) {

            if (pendingAction == 22) {
                pendingAction = 0;
                stateTicks = 500;
                serverRank = 0;
                dialogState = 6;
            } else if (pendingKey == KEY_NUM4) {
                pendingKey = 0;
                nameCursor--;

                if (nameCursor < 0) {
                    nameCursor = 4;
                }
            } else if (pendingKey == KEY_NUM6) {
                pendingKey = 0;
                nameCursor++;

                if (nameCursor > 4) {
                    nameCursor = 0;
                }
            } else if (pendingKey == KEY_NUM2) {
                pendingKey = 0;
                MainClass.rankingName[nameCursor]--;

                // cycle A..Z and '-'
                if (MainClass.rankingName[nameCursor] == 64) {
                    // KEY_NUM2 steps downward, so 'A' goes to '-' and '-' to 'Z'; KEY_NUM8 goes
                    // the other way.
                    MainClass.rankingName[nameCursor] = 45;
                } else if (MainClass.rankingName[nameCursor] == 44) {
                    MainClass.rankingName[nameCursor] = 90;
                }
            } else if (pendingKey == KEY_NUM8) {
                pendingKey = 0;
                MainClass.rankingName[nameCursor]++;

                if (MainClass.rankingName[nameCursor] == 91) {
                    MainClass.rankingName[nameCursor] = 45;
                } else if (MainClass.rankingName[nameCursor] == 46) {
                    MainClass.rankingName[nameCursor] = 65;
                }
            }

        } else {
            pendingAction = 0;
            stateTicks = 0;
            dialogState = 0;
            MainClass.instance.saveScores((byte) 0);
            nameConfirmed = true;
        }
    }

    /**
     * Same editor for playerName, where any soft key confirms. From menu group 3 the name becomes
     * this slot's name, the registration name and the saved nickname, and the registration or
     * online menu follows. From group 4 it names the game and connecting starts.
     */
    private void updateInitialsEntry() {
        if (pendingAction != 22 && pendingAction != 20 && pendingAction != 21) {

            if (pendingKey == KEY_NUM4) {
                pendingKey = 0;
                nameCursor--;

                if (nameCursor < 0) {
                    nameCursor = 4;
                }
            } else if (pendingKey == KEY_NUM6) {
                pendingKey = 0;
                nameCursor++;

                if (nameCursor > 4) {
                    nameCursor = 0;
                }
            } else if (pendingKey == KEY_NUM2) {
                pendingKey = 0;
                playerName[nameCursor]--;

                // cycle A..Z and space
                if (playerName[nameCursor] == 64) {
                    // KEY_NUM2 turns 'A' into a space and a space into 'Z'.
                    playerName[nameCursor] = 32;
                } else if (playerName[nameCursor] == 31) {
                    playerName[nameCursor] = 90;
                }
            } else if (pendingKey == KEY_NUM8) {
                pendingKey = 0;
                playerName[nameCursor]++;

                if (playerName[nameCursor] == 91) {
                    playerName[nameCursor] = 32;
                } else if (playerName[nameCursor] == 33) {
                    playerName[nameCursor] = 65;
                }
            }

        } else {
            pendingAction = 0;

            if (menuGroup == 3) {
                RacingClient.playerNames[RacingClient.localSlot] = new String(playerName);
                MainClass.registrationName = RacingClient.playerNames[RacingClient.localSlot];

                for (int i = 0; i < 5; i++) {
                    MainClass.nickname[i] = playerName[i];
                }

                MainClass.instance.saveScores((byte) 0);
                subState = 7;
                enterOnline();
                return;
            }

            RacingClient.gameName = new String(playerName);
            startGameConnection();
        }
    }

    /**
     * Help: 22 returns to the main menu, and 2 and 8 turn pages 0 to 8.
     */
    private void updateHelp() {
        if (pendingAction == 22) {
            setScreen((byte) 0, GameData.defaultMenuItems[0]);
            pendingAction = 0;
            stateTicks = 0;
        } else if (pendingKey == KEY_NUM2 && helpPage != 0) {
            helpPage--;
            pendingKey = 0;

            stateTicks = 0;
        } else if (pendingKey == KEY_NUM8 && helpPage < 8) {
            helpPage++;
            pendingKey = 0;

            stateTicks = 0;
        }

    }

    /**
     * Uses the same subState numbers as updateMenu; subStates 2 and 8 share the connecting screen.
     */
    private void paintState(Graphics g) {

        if (subState == 0) {
            paintMain(g);
        } else if (subState == 1) {
            paintHelp(g);
        } else if (subState == 4) {
            paintInitialsEntry(g);
        } else if (subState == 5) {
            paintGameConnection(g);
        } else if (subState == 7) {
            paintRegistration(g);
        } else if (subState == 6) {
            paintLobby(g);
        } else if (subState == 2 || subState == 8) {
            paintConnecting(g);
        } else if (subState == 3) {
            paintDialog(g);
        }

    }

    /**
     * Main menu strip. While no action is pending, it places the middle copy of the tripled labels
     * so the selected item sits near the centre, then covers the centre with the selected label
     * framed by '<' and '>'. Each soft-key box lights for one paint after its key.
     */
    private void paintMain(Graphics g) {

        paintTitleBar();

        if (stateTicks < 1) {
            return;
        }

        if (pendingAction == 0) {

            // scrollX is half the width minus all widths (skipping the first copy), minus the
            // widths before the item, minus half the item's width, adjusted by half the width of
            // '>'.
            scrollX = (short) (screenWidth / 2);

            for (int i1 = 0; i1 < GameData.menuItemCounts[menuGroup]; i1++) {
                scrollX -= itemWidths[i1];
            }

            for (int i2 = 0; i2 < selectedItem; i2++) {
                scrollX -= itemWidths[i2];
            }

            scrollX -= ((itemWidths[selectedItem] / 2 - textWidth(">") / 2));

            g.setColor(-11184811);
            g.fillRect(0, 184, screenWidth, screenHeight - 184);
            fontSprite.sequence[0] = 4;

            drawText(itemsText, scrollX, 184 + ((screenHeight - 184 - fontHeight - ((fontHeight - lineHeight))) >> 1), Graphics.LEFT);

            fontSprite.sequence[0] = 3;

            int groupTextBase = 0;

            for (int i1 = 0; i1 < menuGroup; i1++) {
                groupTextBase += GameData.menuItemCounts[i1];
            }

            int onOffTextBase = 0;
            for (int i2 = 0; i2 < GameData.menuItemCounts.length; i2++) {
                onOffTextBase += GameData.menuItemCounts[i2];
            }

            String label = "<" + getText((byte) (groupTextBase + selectedItem), (byte) 1);

            if (menuGroup == 1) {
                if (selectedItem == 1) {
                    label += getText((byte) (onOffTextBase + MainClass.instance.vibrationEnabled), (byte) 1);
                }
                if (selectedItem == 0) {
                    label += getText((byte) (onOffTextBase + MainClass.instance.soundEnabled), (byte) 1);
                }

                if (selectedItem == 2) {
                    label += " " + Integer.toString(MainClass.instance.laps);
                }
            }

            label += ">";
            int labelWidth = itemWidths[selectedItem] + textWidth(">");

            g.setColor(-11184811);
            g.fillRect(screenWidth - labelWidth >> 1, 184, labelWidth, screenHeight - 184);

            drawText(label, screenWidth - labelWidth >> 1, 184 + ((screenHeight - 184 - fontHeight - ((fontHeight - lineHeight))) >> 1), Graphics.LEFT);

        }

        g.setColor(0);
        g.fillRect(0, 184, screenWidth, 1);
        g.fillRect(0, 184, 20, screenHeight - 184);

        if (lastKey == 21 || lastKey == 20) {
            g.setColor(-16750985);
            g.fillRect(1, 184 + 1, 20 - 2, screenHeight - 184 - 2);
        }

        g.setColor(0);
        g.fillRect(screenWidth - 20, 184, 20, screenHeight - 184);

        if (lastKey == 22 || lastKey == 20) {
            g.setColor(-16750985);
            g.fillRect(screenWidth - 20 + 1, 184 + 1, 20 - 2, screenHeight - 184 - 2);
        }

        lastKey = 0;

        drawText(getText((byte) 9, (byte) 0), 10, 184 + ((screenHeight - 184 - fontHeight - ((fontHeight - lineHeight))) >> 1), Graphics.HCENTER);
        drawText(getText((byte) 9, (byte) 0), screenWidth - 10, 184 + ((screenHeight - 184 - fontHeight - ((fontHeight - lineHeight))) >> 1), Graphics.HCENTER);

    }

    /**
     * Connecting and unlock screens; the key labels change with dialogState.
     */
    private void paintConnecting(Graphics g) {
        if (dialogState == 3) {
            paintChrome(g, (byte) 48, (byte) 62, (byte) 27);
        } else if (dialogState == 4) {
            paintChrome(g, (byte) 48, (byte) 8, (byte) 4);
        } else if (dialogState == 5) {
            paintChrome(g, (byte) 48, (byte) 15, (byte) 64);
        } else {
            paintChrome(g, (byte) 48, (byte) 8, (byte) 8);
        }

        drawText(menuTitle, screenWidth / 2, 81, Graphics.HCENTER);
        
        if (menuSubtitle != null) {
            drawText(menuSubtitle, screenWidth / 2, 102, Graphics.HCENTER);
        }

    }

    /**
     * Ranking dialog. At step 6 with a server value, it shows the server line and the player's
     * total. Otherwise it shows the title and subtitle.
     */
    private void paintDialog(Graphics g) {
        if (dialogState == 3) {
            paintChrome(g, (byte) 11, (byte) 62, (byte) 0);
        } else if (dialogState == 5) {
            paintChrome(g, (byte) 11, (byte) 63, (byte) 64);
        } else if (dialogState == 7) {
            paintNameEntryFrame(g, MainClass.rankingName);
        } else if (stateTicks < 100) {
            paintChrome(g, (byte) 11, (byte) 8, (byte) 0);
        }

        if (dialogState == 6 || dialogState == 7) {
            if (dialogState == 6 && serverRank != 0) {
                g.setColor(-1);
                drawText(getText((byte) 65, (byte) 0), screenWidth / 2, 40, Graphics.HCENTER);
                drawText(menuTitle, screenWidth / 5, 71, Graphics.HCENTER);
                drawTime((short) (screenWidth / 2), (short) 71, serverRank, g, (byte) 0, Graphics.LEFT | Graphics.TOP);
                drawText(getText((byte) 66, (byte) 0), screenWidth / 2, 102, Graphics.HCENTER);
                drawText(menuSubtitle, screenWidth / 5, 132, Graphics.HCENTER);
                drawTime((short) (screenWidth / 2), (short) 132, cars[0].totalTime, g, (byte) 0, Graphics.LEFT | Graphics.TOP);
            }
        } else {

            drawText(menuTitle, screenWidth / 2, 71, Graphics.HCENTER);

            if (menuSubtitle != null) {
                drawText(menuSubtitle, screenWidth / 2, 102, Graphics.HCENTER);
            }
        }

    }

    private void paintRegistration(Graphics g) {

        int top = 76;

        paintChrome(g, (byte) 100, (byte) 8, (byte) 8);

        if (menuTitle != null) {
            drawText(menuTitle, screenWidth / 2, top + 16, Graphics.HCENTER);
        }

        if (menuSubtitle != null) {
            drawText(menuSubtitle, screenWidth / 2, top + 34, Graphics.HCENTER);
        }

    }

    /**
     * Shows RacingClient's status lines; the two hint lines appear only while connState is 0.
     */
    private void paintGameConnection(Graphics g) {

        int top = 40;

        if (RacingClient.onlineMenuChoice == 0) {
            paintChrome(g, (byte) 83, (byte) 8, (byte) 8);
        } else {
            paintChrome(g, (byte) 84, (byte) 8, (byte) 8);
        }

        drawText(RacingClient.statusText, screenWidth / 2, top + 20, Graphics.HCENTER);

        drawText(RacingClient.tagText, screenWidth / 2, top + 40, Graphics.HCENTER);

        if (RacingClient.connState == 0) {
            drawText(RacingClient.hintText, screenWidth / 2, top + 70, Graphics.HCENTER);
            drawText(RacingClient.noticeText, screenWidth / 2, top + 85, Graphics.HCENTER);
        }

    }

    /**
     * Lobby list: each occupied slot shows its name up to '_' and a car sprite chosen by slot,
     * with slot 3 reusing slot 1's sprite.
     */
    private void paintLobby(Graphics g) {

        int y = 50;
        int x = 22;
        byte leftKeyText = 8;

        if (RacingClient.isHost) {
            leftKeyText = 87;
        }

        paintChrome(g, (byte) 86, leftKeyText, (byte) 88);

        drawText(RacingClient.statusText, screenWidth / 2, y, Graphics.HCENTER);

        drawText(getText((byte) 85, (byte) 0), x, y + 20, Graphics.LEFT);

        for (int i = 0; i < 4; i++) {

            if (RacingClient.slotStates[i] != 0) {

                drawText(RacingClient.playerNames[i].substring(0, RacingClient.playerNames[i].indexOf("_")), x + 2, y + 40 + (i * 24), Graphics.LEFT);

                if (i == 0) {
                    Car.current.drawSprite(renaultSprite, 14, 104, y - 51 - 11 + 40 + i * 24 + ((lineHeight >> 1) + 4));
                } else if (i == 1) {
                    Car.current.drawSprite(ferrariSprite, 14, 104, y - 51 - 11 + 40 + i * 24 + ((lineHeight >> 1) + 4));
                } else if (i == 2) {
                    Car.current.drawSprite(mclarenSprite, 14, 104, y - 51 - 11 + 40 + i * 24 + ((lineHeight >> 1) + 4));
                } else {
                    Car.current.drawSprite(ferrariSprite, 14, 104, y - 51 - 11 + 40 + i * 24 + ((lineHeight >> 1) + 4));
                }
                
            }

        }

    }

    /**
     * The texts differ by menu group: group 3 edits the online nickname, otherwise the game name.
     */
    private void paintInitialsEntry(Graphics g) {

        int y = 40;

        if (menuGroup == 3) {
            paintChrome(g, (byte) 78, (byte) 8, (byte) 9);
            drawText(getText((byte) 71, (byte) 0), screenWidth / 2, y + 85, Graphics.HCENTER);
            drawText(getText((byte) 72, (byte) 0), screenWidth / 2, y + 103, Graphics.HCENTER);
            drawText(getText((byte) 73, (byte) 0), screenWidth / 2, y + 121, Graphics.HCENTER);
            drawText(getText((byte) 67, (byte) 0), screenWidth / 2, y, Graphics.HCENTER);
        } else {
            paintChrome(g, (byte) 79, (byte) 8, (byte) 9);
            drawText(getText((byte) 74, (byte) 0), screenWidth / 2, y + 85, Graphics.HCENTER);
            drawText(getText((byte) 75, (byte) 0), screenWidth / 2, y + 103, Graphics.HCENTER);
            drawText(getText((byte) 76, (byte) 0), screenWidth / 2, y + 121, Graphics.HCENTER);
            drawText(getText((byte) 77, (byte) 0), screenWidth / 2, y, Graphics.HCENTER);
        }

        paintNameField(g, playerName);

    }

    private void paintNameEntryFrame(Graphics g, byte[] name) {
        paintChrome(g, (byte) 65, (byte) 15, (byte) 64);
        paintNameField(g, name);
    }

    /**
     * Five 20 by 20 letter boxes at a 21-pixel pitch inside a 105-pixel field, with the cursor box
     * in the highlight colour, arrows above and below, and '<' and '>' at the sides.
     */
    private void paintNameField(Graphics g, byte[] name) {

        int y = 44;
        int x = (screenWidth - 105) >> 1;

        g.setColor(-16750985);
        g.fillRect(x, y + 31, 105 + 1, 21 + 1);

        drawText("<", x - 8, y + 32, Graphics.HCENTER);
        drawText(">", x + 105 + 8, y + 32, Graphics.HCENTER);

        drawSpriteFrame(currentGraphics, arrowSprite, 0, screenWidth / 2 - 3, y + 16, Graphics.LEFT | Graphics.TOP, 0);
        drawSpriteFrame(currentGraphics, arrowSprite, 1, screenWidth / 2 - 3, y + 32 + 20 + 20 - 5, Graphics.LEFT | Graphics.TOP, 0);

        for (int i1 = 0; i1 < 5; i1++) {

            int color = -11184811;

            if (i1 == nameCursor) {
                color = -16750985;
            }

            g.setColor(color);
            g.fillRect(x + 1 + i1 * 21, y + 32, 20, 20);

            drawText(new String(name, i1, 1), x + 6 + i1 * 21, ((y + 32 + (20)) - ((20 - lineHeight) >> 1)), Graphics.BOTTOM | Graphics.LEFT);

        }

    }

    /**
     * The first line of page p is the sum of the line counts of earlier pages. It is centred as a
     * heading, and the rest are left-aligned 17 pixels apart. Arrows appear only where another
     * page exists.
     */
    private void paintHelp(Graphics g) {
        int firstLine = 0;

        int top = 25;

        for (int k = 0; k < helpPage; k++) {
            firstLine += GameData.helpPageLines[k];
        }

        paintChrome(g, (byte) 7, (byte) 8, (byte) 4);

        drawText(getText((byte) firstLine, (byte) 2), screenWidth / 2, top, Graphics.HCENTER);

        for (int l = 0; l < GameData.helpPageLines[helpPage] - 1; l++) {
            drawText(getText((byte) (firstLine + l + 1), (byte) 2), 4, top + 17 * (l + 1), Graphics.LEFT);
        }

        if (helpPage > 0 && stateTicks >= 1) {
            drawSpriteFrame(currentGraphics, arrowSprite, 0, screenWidth / 2 - 3, 184, Graphics.LEFT | Graphics.TOP, 0);
        }

        if (helpPage < 8 && stateTicks >= 1) {
            drawSpriteFrame(currentGraphics, arrowSprite, 1, screenWidth / 2 - 3, screenHeight - 5, Graphics.LEFT | Graphics.TOP, 0);
        }

    }

    /**
     * Common dialog frame: full background, title strip, and the bottom key bar from y 184 with
     * left and right labels.
     */
    private void paintChrome(Graphics g, byte titleText, byte leftKeyText, byte rightKeyText) {

        paintTitleBar();
        g.setColor(-816491179);
        g.fillRect(0, 0, screenWidth, screenHeight);

        fontSprite.sequence[0] = 3;

        g.setColor(-16750985);
        g.fillRect(0, 0, screenWidth, lineHeight + 4);

        drawText(getText(titleText, (byte) 0), screenWidth / 2, lineHeight, Graphics.BOTTOM | Graphics.HCENTER);

        g.setColor(-11184811);
        g.fillRect(0, 184, screenWidth, screenHeight - 184);

        g.setColor(0);
        g.fillRect(0, 184, screenWidth, 1);

        drawText(getText(leftKeyText, (byte) 0), 2, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
        drawText(getText(rightKeyText, (byte) 0), screenWidth - 2, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);

    }

    protected void showNotify() {

    }

    /**
     * When the canvas is hidden: repaint fully twice on return, pause a running race, and reset
     * the connection hints.
     */
    protected void hideNotify() {
        hideTimer = 2;

        if (state == 4) {
            menuState = 127;
            menuSelection = 0;
        } else if (state == 1 && subState == 5) {
            RacingClient.hintText = getText((byte) 8, (byte) 0);
            RacingClient.noticeText = getText((byte) 8, (byte) 0);
        }

    }

    protected String getText(byte textIndex, byte fileIndex) {
        return textTable[fileIndex][textIndex];
    }

    public void paintCanvas(Graphics g) {
        paintFrame(g);
    }

    /**
     * Vibrates for at least 150 ms when enabled and not paused, and no sooner than 50 ms after the
     * previous vibration ended. For example, a 200 ms vibration at time t blocks new ones until t
     * + 250. On IllegalStateException the vibration is stopped and the stored length cleared.
     */
    public static void vibrate(int length) {

        if (MainClass.instance.vibrationEnabled == 1 && menuState == 0) {

            if (System.currentTimeMillis() - lastVibrateTime >= vibrateLength + 50) {

                if (length < 150) {
                    length = 150;
                }

                try {
                    lastVibrateTime = System.currentTimeMillis();

                    RaceCanvas.vibrateLength = length;
                    Display.getDisplay(MainClass.instance).vibrate(length);
                } catch (IllegalStateException e) {
                    RaceCanvas.vibrateLength = 0;
                    Display.getDisplay(MainClass.instance).vibrate(0);
                }

            }

        }

    }

    private void initFontMetrics() {
        fontHeight = uiFont.getHeight();
        lineHeight = fontHeight;
    }

    /**
     * Draws with the UI font but anchors by itself. RIGHT and HCENTER shift x by the full or half
     * width; without BOTTOM, y is taken as the top and moved down by fontHeight. The text is then
     * drawn bottom-left. fontSprite.sequence[0] picks one of two colours.
     */
    private void drawText(String text, int x, int y, int anchor) {
        text.getBytes();
        int textWd = textWidth(text);

        if ((anchor & Graphics.RIGHT) == Graphics.RIGHT) {
            x -= textWd;
        } else if ((anchor & Graphics.HCENTER) == Graphics.HCENTER) {
            x -= (textWd / 2);
        }

        if ((anchor & Graphics.BOTTOM) != Graphics.BOTTOM) {
            y += fontHeight;
        }

        currentGraphics.setFont(uiFont);

        if (fontSprite.sequence[0] == 3) {
            currentGraphics.setColor(0xffff00);
        } else {
            currentGraphics.setColor(0xcccc00);
        }

        currentGraphics.drawString(text, x, y, Graphics.BOTTOM | Graphics.LEFT);

    }

    private int textWidth(String str) {

        return uiFont.stringWidth(str);

    }

    /**
     * Paints into the GameCanvas off-screen Graphics; the caller must flushGraphics to show it.
     */
    public void repaintNow() {
        paintCanvas(getGraphics());
    }

    /**
     * drawSpriteFrame starts from source image 0, while drawSprite lets the caller start at
     * another image.
     */
    public void drawSprite(Graphics g, Sprite sprite, int frame, int sourceIndex, int x, int y, int anchor, int transform) {

        drawSpriteRegion(g, sprite, frame, sourceIndex, x, y, anchor, transform);
    }

    public void drawSpriteFrame(Graphics g, Sprite sprite, int frame, int x, int y, int anchor, int transform) {
        drawSpriteRegion(g, sprite, frame, 0, x, y, anchor, transform);
    }

    /**
     * Normally a region is cut from the preloaded images: with one frame size, frames run across
     * rows, or down columns if columnMajor; otherwise each frame has its own w, h, x, y. For
     * example, 12 by 12 frames in a 192-wide image give 16 columns, so frame 37 is at 60, 24. With
     * loadOnDraw, baseName + frame + ".png" is loaded for this draw only.
     */
    private void drawSpriteRegion(Graphics g, Sprite sprite, int frame, int sourceIndex,
            int x, int y, int anchor, int transform) {

        int columns;
        int srcX, srcY;
        Image img = null;

        if (!sprite.loadOnDraw) {

            int regionW, regionH;

            if (sprite.regions.length <= 2) {
                regionW = sprite.regions[0];
                regionH = sprite.regions[1];

                if (!sprite.columnMajor) {

                    columns = sprite.frames[sourceIndex].getWidth() / regionW;
                    srcX = frame % columns * regionW;
                    srcY = frame / columns * regionH;
                } else {

                    columns = sprite.frames[sourceIndex].getHeight() / regionH;

                    srcX = frame / columns * regionW;
                    srcY = frame % columns * regionH;
                }
            } else {

                regionW = sprite.regions[frame * 4 + 0];
                regionH = sprite.regions[frame * 4 + 1];

                srcX = sprite.regions[frame * 4 + 2];
                srcY = sprite.regions[frame * 4 + 3];
            }

            int remaining = srcY;
            int index = sourceIndex;

            // Frames may span several stacked source images
            while (remaining >= sprite.frames[index].getHeight()) {
                // For example, with stacked images 120 pixels high, srcY 150 lands in the second
                // image at 30.
                remaining -= sprite.frames[index].getHeight();
                index++;
            }

            srcY = remaining;

            g.drawRegion(
                    sprite.frames[index], srcX, srcY, regionW, regionH, transform, x, y, anchor);

            return;
        }

        System.gc();

        try {

            img = Image.createImage(
                    new StringBuffer().append(sprite.baseName).append(frame).append(".png").toString()
            );

        } catch (Exception ex) {

        }

        g.drawImage(img, x, y, anchor);

        img = null;
        System.gc();

    }

    /**
     * Clears pendingKey when the released key produced it: right releases 6, left releases 4, and
     * code 20 releases 5. Other keys release a pendingKey equal to their own code.
     */
    protected synchronized void handleKeyReleased(int keyCode) {
        if (keyCode == getKeyCode(RIGHT) && pendingKey == KEY_NUM6) {
            pendingKey = 0;
        } else if (keyCode == getKeyCode(LEFT) && pendingKey == KEY_NUM4) {
            pendingKey = 0;
        } else if (keyCode == 20 && pendingKey == KEY_NUM5) {
            pendingKey = 0;
        } else if (keyCode == KEY_NUM7 && pendingKey == KEY_NUM7) {
            pendingKey = 0;
        } else if (keyCode == KEY_NUM9 && pendingKey == KEY_NUM9) {
            pendingKey = 0;
        } else if (keyCode == pendingKey) {
            pendingKey = 0;
        }
    }

    /**
     * Raw codes pass through remapKey first, as in keyPressed.
     */
    protected void keyReleased(int keyCode) {
        handleKeyReleased(remapKey(keyCode));
    }

    /**
     * Soft keys arrive as 21, 22 or 20, with negative forms folded in. Direction and number keys
     * become pendingKey, as does 20 (as KEY_NUM5) while racing unpaused. Otherwise soft keys
     * become pendingAction in menus, track select, setup, race and results; online, results ignore
     * them for guests. The opening and season-end screens advance on any key after a few ticks.
     */
    protected synchronized void handleKeyPressed(int keyCode) {
        if (keyCode == -21) {
            keyCode = 21;
        }

        if (keyCode == -22) {
            keyCode = 22;
        }

        if (keyCode == -20) {
            keyCode = 20;
        }

        if (keyCode != 21 && keyCode != 22 && (keyCode != 20 || state == 4 && menuState == 0)) {

            if (keyCode == getKeyCode(UP) || keyCode == KEY_NUM2) {
                pendingKey = KEY_NUM2;
            } else if (keyCode == getKeyCode(DOWN) || keyCode == KEY_NUM8) {
                pendingKey = KEY_NUM8;
            } else if (keyCode == getKeyCode(LEFT) || keyCode == KEY_NUM4) {
                pendingKey = KEY_NUM4;
                keyHoldTicks = 0;
            } else if (keyCode == getKeyCode(RIGHT) || keyCode == KEY_NUM6) {
                pendingKey = KEY_NUM6;
                keyHoldTicks = 0;
            } else if (keyCode == KEY_NUM5 || keyCode == 20) {
                pendingKey = KEY_NUM5;
            } else if (keyCode == KEY_NUM7) {
                pendingKey = KEY_NUM7;
                keyHoldTicks = 0;
            } else if (keyCode == KEY_NUM9) {
                pendingKey = KEY_NUM9;
                keyHoldTicks = 0;
            }

            if (stateTicks > 3 && (state == 7 || state == 8)) {
                pendingScreen = 127;
            }

        } else {

            if (state == 1) {
                lastKey = keyCode;
            }

            if (state == 1) {
                pendingAction = (byte) keyCode;
            } else if (state != 3 && (state != 9 || netMode && !RacingClient.isHost) && state != 5 && state != 4) {

                if ((state == 8 || state == 7) && stateTicks > 1) {
                    pendingScreen = 127;
                }

            } else {
                pendingAction = (byte) keyCode;
            }
        }
    }

    protected void keyPressed(int keyCode) {
        handleKeyPressed(remapKey(keyCode));
    }

    // Maps device soft/direction key codes to the codes the game expects
    protected int remapKey(int keyCode) {
        // -6, -7 and -5 become the soft-key codes 21, 22 and 20, and -8 becomes 23. -1 to -4
        // become 1, 6, 2 and 5. Any other code passes through unchanged.
        switch (keyCode) {
            case -8:
                return 23;
            case -7:
                return 22;
            case -6:
                return 21;
            case -5:
                return 20;
            case -4:
                return 5;
            case -3:
                return 2;
            case -2:
                return 6;
            case -1:
                return 1;
            default:
                return keyCode;
        }
    }

}
