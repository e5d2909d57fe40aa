/*
 * Plays real races on the headless game in name order, each test starting from the main menu the
 * one before returned to, with car 0 steered by drive. a_ to e_ go through the menus; f_ onwards
 * call Car and RaceCanvas methods directly, some private ones through reflection, on the state the
 * last race left. play walks Play, Single player, the mode and the track; driveToResults drives
 * until the race screen closes and then waits for the results; savedBest reads a best time back
 * from the saved HiScore record. Settings changed in one test, laps and unlockedTracks, carry
 * over, so tests that need other values set them.
 */
package app.game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Time trial, race, championship and pause on the headless device, car 0 driven by key presses. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RaceTest extends GameTest {

    @BeforeClass
    public static void start() {
        startGame();
        // the game counts time by frames: let the frames come as fast as the machine draws them
        RaceCanvas.frameTimeMs = 10;
    }

    /** From the main menu: Play, Single player, the mode (0 time trial, 1 race, 2 championship), the track. */
    static void play(int mode, int track) {
        key(LEFT_SOFT);
        key(LEFT_SOFT);
        // Play lands on mode 1; 4 reaches mode 0 and 6 mode 2.
        if (mode != 1) {
            key(mode == 0 ? '4' : '6');
        }
        key(LEFT_SOFT);
        waitUntil("track select", () -> RaceCanvas.state == 3);
        // A championship picks its own tracks, so only modes 0 and 1 step with 8 until
        // selectedTrack matches.
        while (mode < 2 && RaceCanvas.selectedTrack != track) {
            key('8');
        }
    }

    static void driveToResults() {
        // done is never true, so this drives until the race screen closes.
        drive(() -> false);
        waitUntil("the results", () -> RaceCanvas.state == 9 && RaceCanvas.stateTicks > 2);
    }

    static void assertOrderedByTotalTime() {
        // Cars in positionOrder must have non-decreasing totalTime.
        for (int i = 1; i < Car.carCount; i++) {
            assertTrue(RaceCanvas.cars[Car.positionOrder[i - 1]].totalTime <= RaceCanvas.cars[Car.positionOrder[i]].totalTime);
        }
    }

    static int savedBest(int laps, int track) throws Exception {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(savedSettings()));
        // Record layout as read here: 5 settings bytes, then nine 4-byte times for each laps
        // setting, 3, 5 and 7 at blocks (laps >> 1) - 1 = 0, 1, 2, then 4 bytes per track. E.g.
        // laps 5, track 0 reads at offset 5 + 36 = 41; laps 7, track 2 at 5 + 72 + 8 = 85.
        in.skipBytes(5 + 4 * ((laps >> 1) - 1) * 9 + 4 * track);
        return in.readInt();
    }

    @Test
    public void a_timeTrialCountsLapsAndSavesANewBest() throws Exception {
        // Options: laps 3 -> 5, Back saves
        key('6');
        // Left soft enters Options; 66 reaches Laps, a press moves 3 to 5, and 6 then left soft
        // leaves through Back, which saves.
        key(LEFT_SOFT);
        keys("66");
        key(LEFT_SOFT);
        keys("6");
        key(LEFT_SOFT);
        assertEquals(5, MainClass.instance.laps);

        play(0, 0);
        // Left soft from track select leads to car setup, state 5; after 8 and right soft there
        // cupMode must be 0, and left soft starts the race.
        key(LEFT_SOFT);
        waitUntil("car setup", () -> RaceCanvas.state == 5);
        key('8');
        key(RIGHT_SOFT);
        assertEquals(0, Car.cupMode);
        key(LEFT_SOFT);
        waitUntil("the race", () -> RaceCanvas.state == 4);
        // A time trial has only car 0, and lapCount follows the 5 laps just saved.
        assertEquals(1, Car.carCount);
        assertEquals(5, RaceCanvas.lapCount);

        int sum = 0;
        int best = Integer.MAX_VALUE;
        // Counter values 2 to 6 end laps 1 to 5; each wait stops on the frame the lap turns with
        // lapFlashTimer set, and the lap just done must be over 20 s, bestLapTime the minimum so
        // far and totalTime the running sum.
        for (int lap = 2; lap <= 6; lap++) {
            final int next = lap;
            drive(() -> RaceCanvas.cars[0].lap == next && RaceCanvas.lapFlashTimer != 0);
            Car car = RaceCanvas.cars[0];
            assertTrue(car.lastLapTime > 20000);
            sum += car.lastLapTime;
            best = Math.min(best, car.lastLapTime);
            assertEquals(best, car.bestLapTime);
            assertEquals(sum, car.totalTime);
        }
        // Once the counter reaches 6 after five laps, the car counts as finished.
        waitUntil("the finish", () -> RaceCanvas.cars[0].finished == 1);
        driveToResults();
        assertEquals(0, RaceCanvas.mode);
        assertTrue("the new record stays shown", (Boolean) field("showRankInfo"));

        int total = RaceCanvas.cars[0].totalTime;
        // scoreTable[1] holds the 5-lap bests by track; the same time is in the saved record, and
        // initGame restores it after it is cleared in memory.
        assertEquals(total, MainClass.scoreTable[1][0]);
        assertEquals(total, savedBest(5, 0));
        MainClass.scoreTable[1][0] = 0;
        MainClass.instance.initGame();
        assertEquals(total, MainClass.scoreTable[1][0]);

        key(RIGHT_SOFT);
        waitUntil("the main menu", () -> RaceCanvas.state == 1);
    }

    @Test
    public void b_raceSixCarsAndGrassSlowsTheCar() throws Exception {
        play(1, 1);
        key(LEFT_SOFT);
        waitUntil("the race", () -> RaceCanvas.state == 4);
        // Race mode has six cars, car 0 starting last in positionOrder, and keeps the 5 laps from
        // a_.
        assertEquals(6, Car.carCount);
        assertEquals(5, RaceCanvas.lapCount);
        assertEquals(0, Car.positionOrder[5]);

        // on a straight of lap 2, steer off the asphalt: the grass brakes the car
        drive(() -> RaceCanvas.cars[0].lap == 2 && RaceCanvas.cars[0].curveDir == 0 && RaceCanvas.cars[0].speed > 3000);
        // Holding 4 on a straight of lap 2 turns the car off the asphalt until sensorBest reads 2;
        // within 2 s its speed, over 3000 before, must drop to 1536 or less.
        RaceCanvas.instance.keyPressed('4');
        waitUntil("the grass", () -> (Byte) field(RaceCanvas.cars[0], "sensorBest") == 2, 10000);
        RaceCanvas.instance.keyReleased('4');
        waitUntil("the car slowed", () -> RaceCanvas.cars[0].speed <= 1536, 2000);

        driveToResults();
        // All six cars get a total time, and their order follows it.
        for (int i = 0; i < 6; i++) {
            assertTrue(RaceCanvas.cars[i].totalTime > 0);
        }
        assertOrderedByTotalTime();
        key(RIGHT_SOFT);
        waitUntil("the main menu", () -> RaceCanvas.state == 1);
    }

    @Test
    public void c_championshipQualifiesRacesScoresAndEndsTheSeason() {
        MainClass.unlockedTracks = 1;
        MainClass.instance.laps = 3;
        // no new 3-lap best, so the offer to send it to the ranking stays away
        java.util.Arrays.fill(MainClass.scoreTable[0], 1);
        // The loop expects three rounds, on tracks 0, 1 and 2, each a one-lap qualifying (subMode
        // 1) then a 3-lap race (subMode 0).
        play(2, 0);
        int[] points = new int[6];
        for (int track = 0; track < 3; track++) {
            waitUntil("qualifying's track screen", () -> RaceCanvas.state == 3);
            assertEquals(track, RaceCanvas.currentTrack);
            assertEquals(1, RaceCanvas.subMode);
            key(LEFT_SOFT);
            waitUntil("car setup", () -> RaceCanvas.state == 5);
            key(LEFT_SOFT);
            waitUntil("qualifying", () -> RaceCanvas.state == 4);
            assertEquals(1, RaceCanvas.lapCount);
            driveToResults();
            assertOrderedByTotalTime();
            // The qualifying finish order is copied; the race must start with positionOrder equal
            // to it, compared byte for byte through String.
            byte[] grid = Car.positionOrder.clone();

            key(RIGHT_SOFT);
            waitUntil("the race's track screen", () -> RaceCanvas.state == 3);
            assertEquals(0, RaceCanvas.subMode);
            key(LEFT_SOFT);
            waitUntil("the race", () -> RaceCanvas.state == 4);
            assertEquals(3, RaceCanvas.lapCount);
            assertEquals(new String(grid), new String(Car.positionOrder));
            driveToResults();
            assertOrderedByTotalTime();
            // Points add up per car from pointsByPlace by finishing place; after each race every
            // car's scoreVal must equal that running sum.
            for (int place = 0; place < 6; place++) {
                points[Car.positionOrder[place]] += GameData.pointsByPlace[place];
            }
            for (int car = 0; car < 6; car++) {
                assertEquals(points[car], RaceCanvas.cars[car].scoreVal);
            }
            assertEquals(1, RaceCanvas.cars[Car.positionOrder[0]].wins);

            key(RIGHT_SOFT);
            // The standings appear inside state 9; scoreOrder must list points from most to least.
            waitUntil("the standings", () -> RaceCanvas.showingStandings == 1);
            assertEquals(9, RaceCanvas.state);
            for (int i = 1; i < 6; i++) {
                assertTrue(points[Car.scoreOrder[i - 1]] >= points[Car.scoreOrder[i]]);
            }
            key(RIGHT_SOFT);
        }
        // The season ends in state 8; playerRow must be car 0's index in scoreOrder.
        waitUntil("the season end", () -> RaceCanvas.state == 8 && RaceCanvas.stateTicks > 5);
        int position = 0;
        while (Car.scoreOrder[position] != 0) {
            position++;
        }
        assertEquals((byte) position, field("playerRow"));
        key('5');
        waitUntil("the main menu", () -> RaceCanvas.state == 1 && (Byte) field("subState") == 0);
    }

    @Test
    public void d_pauseContinuesOrQuits() {
        play(1, 2);
        key(LEFT_SOFT);
        // The race has run more than 35 frames before the pause.
        waitUntil("the race", () -> RaceCanvas.state == 4 && RaceCanvas.stateTicks > 35);
        // Left soft pauses: menuState becomes nonzero and stateTicks stays the same for 300 ms;
        // left soft again resumes, and the frames go on in state 4.
        key(LEFT_SOFT);
        assertTrue(RaceCanvas.menuState != 0);
        int ticks = RaceCanvas.stateTicks;
        sleep(300);
        assertEquals(ticks, RaceCanvas.stateTicks);
        key(LEFT_SOFT);
        assertEquals(0, RaceCanvas.menuState);
        waitUntil("the race going on", () -> RaceCanvas.stateTicks > ticks + 5);
        assertEquals(4, RaceCanvas.state);

        // Right soft, then 8 to menu item 1, then left soft leave the race for the main menu.
        key(RIGHT_SOFT);
        key('8');
        assertEquals(1, RaceCanvas.menuSelection);
        key(LEFT_SOFT);
        waitUntil("the main menu", () -> RaceCanvas.state == 1 && (Byte) field("subState") == 0);
        assertEquals("Play", menuItem());
    }

    @Test
    public void e_extraTracksDriveAndWrapTheirLapsWithTheirBitsSet() {
        // as after a purchase: tracks 4-9 unlocked; each lap ends by moving the car from the block before the wrap to the one after
        MainClass.unlockedTracks = 7;
        // Time trials on tracks 3 to 8, all open with unlockedTracks 7.
        for (byte track = 3; track < 9; track++) {
            play(0, track);
            key(LEFT_SOFT);
            // Two left softs: track select to car setup, then car setup to the race.
            key(LEFT_SOFT);
            waitUntil("the race", () -> RaceCanvas.state == 4);
            assertEquals(track, RaceCanvas.currentTrack);
            // moveDeltas has four entries per track; entries 2 and 3 are taken here as the map
            // blocks just before and just after the lap wraps.
            int before = GameData.moveDeltas[track * 4 + 2], after = GameData.moveDeltas[track * 4 + 3];
            for (int lap = 1; lap <= 2; lap++) {
                final int next = lap;
                // Stops on the last-but-one segment past fraction 15 in block before, or when the
                // lap has already turned; on lap 2 the car must be in block before.
                drive(() -> RaceCanvas.cars[0].lap == next - 1 && RaceCanvas.cars[0].segment == RaceCanvas.nodeCount - 2
                        && RaceCanvas.cars[0].fraction > 15 && RaceCanvas.cars[0].mapBlock == before || RaceCanvas.cars[0].lap == next);
                if (lap == 2) {
                    assertEquals(before, RaceCanvas.cars[0].mapBlock);
                }
                // Once the lap has turned and the car has left block before, it must be in block
                // after at segment 0.
                drive(() -> RaceCanvas.cars[0].lap == next && RaceCanvas.cars[0].mapBlock != before);
                assertEquals(after, RaceCanvas.cars[0].mapBlock);
                assertEquals(0, RaceCanvas.cars[0].segment);
            }
            key(RIGHT_SOFT);
            key('8');
            key(LEFT_SOFT);
            waitUntil("the main menu", () -> RaceCanvas.state == 1 && (Byte) field("subState") == 0);
        }
        MainClass.unlockedTracks = 1;
    }

    @Test
    public void f_positionsAndStandingsSort() {
        Car.carCount = 6;
        Car[] cars = RaceCanvas.cars;
        // By lap, then segment, then fraction: cars 1 and 5 are on lap 3 with 5's fraction 2 ahead
        // of 1's 0, then 3 (segment 6), 2 (fraction 9) and 0 (fraction 5) on lap 2, and 4 on lap
        // 1, giving 5 1 3 2 0 4, with car 3 in place 2.
        int[][] run = {{2, 3, 5}, {3, 1, 0}, {2, 3, 9}, {2, 6, 1}, {1, 8, 19}, {3, 1, 2}}; // lap, segment, fraction
        for (int i = 0; i < 6; i++) {
            cars[i].lap = (byte) run[i][0];
            cars[i].segment = (short) run[i][1];
            cars[i].fraction = (byte) run[i][2];
            cars[i].finished = 0;
            cars[i].totalTime = 1000 - i;
            Car.positionOrder[i] = (byte) i;
        }
        Car.sortByPosition((byte) 1);
        assertEquals("5 1 3 2 0 4 ", order(Car.positionOrder));
        assertEquals(2, cars[3].place);
        // a finished car keeps its place
        cars[4].finished = 1;
        cars[4].lap = 9;
        Car.sortByPosition((byte) 1);
        assertEquals("5 1 3 2 0 4 ", order(Car.positionOrder));
        // at the end, by total time
        Car.sortByPosition((byte) 0);
        // By totalTime, 1000 - i, the lowest first: 5 4 3 2 1 0.
        assertEquals("5 4 3 2 1 0 ", order(Car.positionOrder));

        // standings: points, a tie goes to the car that won
        short[] points = {13, 13, 20, 8, 13, 3};
        byte[] won = {0, 1, 1, 0, 0, 0};
        for (int i = 0; i < 6; i++) {
            cars[i].scoreVal = points[i];
            cars[i].wins = won[i];
            Car.scoreOrder[i] = (byte) (5 - i);
        }
        Car.sortByScore();
        // Car 2 leads on 20; of the three on 13, car 1 has a win and goes first, and 4 and 0, with
        // no wins, keep the order they started in (4 before 0); then 3 on 8 and 5 on 3.
        assertEquals("2 1 4 0 3 5 ", order(Car.scoreOrder));
    }

    static String order(byte[] order) {
        StringBuilder s = new StringBuilder();
        for (byte b : order) {
            s.append(b).append(' ');
        }
        return s.toString();
    }

    @Test
    public void g_bestTimeIsKeptForLapsAndTrack() throws Exception {
        // updateBestTime is private and returns whether a record was found.
        Method update = RaceCanvas.class.getDeclaredMethod("updateBestTime");
        update.setAccessible(true);
        RaceCanvas.currentTrack = 2;
        // On track 2, scoreTable[2] holds the 7-lap bests and scoreTable[0] the 3-lap ones.
        MainClass.scoreTable[2][2] = 300000;
        MainClass.scoreTable[0][2] = 300000;
        RaceCanvas.cars[0].totalTime = 250000;

        // a qualifying lap is no record
        RaceCanvas.mode = 2;
        RaceCanvas.subMode = 1;
        MainClass.instance.laps = 7;
        assertFalse((Boolean) update.invoke(RaceCanvas.instance));
        assertEquals(300000, MainClass.scoreTable[2][2]);

        // a time trial of 7 laps: kept and saved
        RaceCanvas.mode = 0;
        assertTrue((Boolean) update.invoke(RaceCanvas.instance));
        assertEquals(250000, MainClass.scoreTable[2][2]);
        assertEquals(250000, savedBest(7, 2));
        // a slower race is no record
        RaceCanvas.mode = 1;
        RaceCanvas.subMode = 0;
        RaceCanvas.cars[0].totalTime = 260000;
        assertFalse((Boolean) update.invoke(RaceCanvas.instance));
        // with 3 laps a record is found but left to the ranking
        MainClass.instance.laps = 3;
        assertTrue((Boolean) update.invoke(RaceCanvas.instance));
        assertEquals(300000, MainClass.scoreTable[0][2]);
        // Put back to the 5 laps that a_ saved.
        MainClass.instance.laps = 5;
    }

    @Test
    public void h_surfacesAreReadPerCell() throws Exception {
        // sensorValue is private and takes short map coordinates, so it is called through
        // reflection.
        Method value = Car.class.getDeclaredMethod("sensorValue", short.class, short.class);
        value.setAccessible(true);
        Car car = RaceCanvas.cars[0];
        // the track the last race loaded (e_): asphalt on its first node, grass where its map has block 0
        short x = (short) (RaceCanvas.trackNodes[0] * 12 / 8 % 1536), y = (short) (RaceCanvas.trackNodes[1] * 12 / 8 % 3072);
        assertEquals((byte) 0, value.invoke(car, x, y));
        int grass = 0;
        // Finds the first trackTiles entry holding block 0; tiles are 96 px, 16 to a row, so entry
        // g lies at column g % 16, row g / 16, and +50 lands inside it: g 18 gives (242, 146).
        while (RaceCanvas.trackTiles[grass] != 0) {
            grass++;
        }
        assertEquals((byte) 2, value.invoke(car, (short) (grass % 16 * 96 + 50), (short) (grass / 16 * 96 + 50)));

        // block 2 at row 3, column 5: cell (r, c) has surface r * 3 + c, tile 7 and a transform in the high bits
        for (int r = 0; r < 8; r++) {
            for (int c = 0; c < 8; c++) {
                // Block 2 takes entries 128 to 191, 8 × 8 cells of 12 px; r * 3 + c reaches 28 at
                // most, so it stays below 0x20 and clear of the 0x60 bits.
                RaceCanvas.blockData[2 * 64 + r * 8 + c] = (short) (0x0700 | 0x60 | (r * 3 + c));
            }
        }
        RaceCanvas.trackTiles[3 * 16 + 5] = 2;
        for (int r = 0; r < 8; r++) {
            for (int c = 0; c < 8; c++) {
                // x is the last pixel column of cell c and y the first row of cell r; e.g. r 1, c
                // 2 reads (515, 300) and must give 5.
                assertEquals((byte) (r * 3 + c), value.invoke(car, (short) (5 * 96 + c * 12 + 11), (short) (3 * 96 + r * 12)));
            }
        }
        // the car's four sensors keep the strongest: a wall (3) over a kerb (19) over grass (2)
        Method sense = Car.class.getDeclaredMethod("updateSensors");
        sense.setAccessible(true);
        RaceCanvas.blockData[2 * 64] = 19;
        RaceCanvas.blockData[2 * 64 + 1] = 2;
        RaceCanvas.blockData[2 * 64 + 8] = 2;
        RaceCanvas.blockData[2 * 64 + 9] = 2;
        // The car sits at (492, 300), the corner where cells (0,0), (0,1), (1,0) and (1,1) meet in
        // the block at row 3, column 5; surfaces 19, 2, 2, 2 give 19, then 3 in cell (1,1) wins
        // over 19.
        car.xPos = (5 * 96 + 12) << 16;
        car.yPos = (3 * 96 + 12) << 16;
        sense.invoke(car);
        assertEquals((byte) 19, field(car, "sensorBest"));
        RaceCanvas.blockData[2 * 64 + 9] = 3;
        sense.invoke(car);
        assertEquals((byte) 3, field(car, "sensorBest"));
    }

    @Test
    public void i_sqrtIsTheIntegerRoot() {
        // n grows by about a seventh each step from 0 towards 2^30; Car.sqrt may differ from the
        // floor of Math.sqrt by one.
        for (int n = 0; n < 1 << 30; n += n / 7 + 1) {
            int root = (int) Math.sqrt(n);
            int got = Car.sqrt(n);
            assertTrue(n + ": " + got, got >= root - 1 && got <= root + 1);
        }
    }

    @Test
    public void j_carsThatTouchBumpOrSpin() {
        // Two race-mode cars on the same y, 8 px apart in x, both at speed 3000 with maxSpeed
        // 3264.
        Car.carCount = 2;
        RaceCanvas.mode = 1;
        RaceCanvas.subMode = 0;
        Car front = RaceCanvas.cars[0], behind = RaceCanvas.cars[1];
        for (Car car : RaceCanvas.cars) {
            car.graceTimer = 0;
            car.spinState = 0;
            car.rubberBand = 0;
            car.maxSpeed = 3264;
            car.speed = 3000;
            car.yPos = 1000 << 16;
        }
        front.place = 0;
        behind.place = 1;
        front.xPos = 1000 << 16;
        behind.xPos = 1008 << 16;
        // at the same speed the car behind is pushed back and slowed
        Car.resolveCollisions();
        assertEquals(3000, front.speed);
        // Only the car in place 1 loses speed, 3000 to 2400, a fifth off, and it is moved from
        // (1008, 1000).
        assertEquals(2400, behind.speed);
        assertTrue(behind.xPos >> 16 != 1008 || behind.yPos >> 16 != 1000);
        assertEquals(0, front.spinState + behind.spinState);
        // a large speed difference spins both out
        behind.xPos = 1008 << 16;
        behind.yPos = 1000 << 16;
        front.speed = 1600;
        behind.speed = 4000;
        // At 1600 against 4000, both cars are set spinning.
        Car.resolveCollisions();
        assertEquals(2, front.spinState + behind.spinState);
        // far apart, nothing happens
        front.spinState = behind.spinState = 0;
        // 300 px apart, neither speed nor spinState changes.
        behind.xPos = 1300 << 16;
        behind.speed = 3000;
        Car.resolveCollisions();
        assertEquals(3000, behind.speed);
        assertEquals(0, front.spinState + behind.spinState);
    }
}
