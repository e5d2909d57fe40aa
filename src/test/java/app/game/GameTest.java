/*
 * Boots the MIDlet through MicroEmulator's headless launcher in this JVM, with record stores held
 * in memory, and waits on RaceCanvas's static fields until the intro and then the main menu are
 * showing. Every helper after that reads the game's statics directly, or its private fields
 * through field, and gives input by calling keyPressed and keyReleased on RaceCanvas.instance, so
 * startGame must run before any of them. waitUntil polls a condition every 20 ms and, past its
 * deadline, fails with netState's one-line picture of the game. drive is an autopilot that holds 4
 * or 6 on each frame to steer car 0.
 */
package app.game;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.microemu.app.Headless;

import static org.junit.Assert.fail;

/**
 * Runs the MIDlet in MicroEmulator's headless device, in this JVM, and drives it with key presses.
 */
public abstract class GameTest {
    /**
     * Key codes passed straight to keyPressed; keys maps L, R and S onto them, and any other
     * character goes in as its own char code.
     */
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, SELECT = -5;
    /** The music the intro asked for. */
    static String introMusic;

    /** Starts the MIDlet from the built JAD's properties and waits for the main menu. */
    static void startGame() {
        startGame("target/f1.jad");
    }

    static void startGame(String jad) {
        // Record stores are kept in memory, so savedSettings reads only what the game wrote in
        // this JVM.
        Headless.main(new String[]{"--appclassloader", "system", "--rms", "memory",
                "app.game.MainClass", "--propertiesjad", jad});
        // The intro counts as up once state 7 has run more than 5 frames; the track playing then
        // is recorded before '5' moves on and the menu music takes over.
        waitUntil("the intro", () -> RaceCanvas.instance != null && RaceCanvas.state == 7 && RaceCanvas.stateTicks > 5);
        introMusic = MainClass.currentTrack;
        // '5' stays held through the wait and is released only after state 1 with subState 0 has
        // run two frames.
        RaceCanvas.instance.keyPressed('5');
        waitUntil("the main menu", () -> RaceCanvas.state == 1 && RaceCanvas.textTable != null
                && (Byte) field("subState") == 0 && RaceCanvas.stateTicks > 1);
        RaceCanvas.instance.keyReleased('5');
    }

    /** Presses and releases a key once the game has taken it. */
    static void key(int code) {
        RaceCanvas.instance.keyPressed(code);
        long end = System.currentTimeMillis() + 1000;
        // The game latches a press into pendingKey or pendingAction; this waits up to a second for
        // both to clear, then 250 ms more with the key still down, before the release.
        while ((RaceCanvas.pendingKey != 0 || RaceCanvas.pendingAction != 0) && System.currentTimeMillis() < end) {
            sleep(10);
        }
        sleep(250);
        RaceCanvas.instance.keyReleased(code);
    }

    /** Presses keys in turn: digits, L / R the soft keys, S select. */
    static void keys(String keys) {
        for (char c : keys.toCharArray()) {
            key(c == 'L' ? LEFT_SOFT : c == 'R' ? RIGHT_SOFT : c == 'S' ? SELECT : c);
        }
    }

    /** Steers car 0 with 4 and 6 towards the centre line, frame by frame, until done or the race screen closes. */
    static void drive(BooleanSupplier done) {
        // Three-minute cap; the loop also ends as soon as the state leaves 4 or done holds.
        long end = System.currentTimeMillis() + 180000;
        int tick = -1;
        int held = 0;
        while (RaceCanvas.state == 4 && !done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("the race took too long");
            }
            // Acts once per game frame, when stateTicks changes; between frames the loop only
            // sleeps 2 ms.
            if (RaceCanvas.stateTicks != tick) {
                tick = RaceCanvas.stateTicks;
                Car car = RaceCanvas.cars[0];
                // Target heading in 32 steps per turn: atan2 of deltaY and deltaX times 16/π, plus
                // 12, plus lanePos[1]/16 clamped to ±3; err is that minus car.angle. E.g. deltaX
                // 1, deltaY 0, lanePos[1] 0 gives 12, and angle 10 leaves err 2.
                double err = Math.atan2((Integer) field(car, "deltaY"), (Integer) field(car, "deltaX")) * 16 / Math.PI + 12
                        + Math.max(-3, Math.min(3, car.lanePos[1] / 16.0)) - car.angle;
                // Wraps err into [-16, 16): err % 32 lies in (-32, 32), +48 makes it positive, %32
                // and -16 centre it; e.g. 20 becomes -12, the same heading the short way round.
                err = ((err % 32) + 48) % 32 - 16;
                // Within ±0.7 step no key is held; a positive err presses 4, a negative one 6.
                int k = err > 0.7 ? '4' : err < -0.7 ? '6' : 0;
                // Events go out only on a change, with the held key released before the new one is
                // pressed, so at most one steering key is ever down.
                if (k != held) {
                    if (held != 0) {
                        RaceCanvas.instance.keyReleased(held);
                    }
                    if (k != 0) {
                        RaceCanvas.instance.keyPressed(k);
                    }
                    held = k;
                }
            }
            sleep(2);
        }
        // Leaves no steering key down once the race screen closes or done holds.
        if (held != 0) {
            RaceCanvas.instance.keyReleased(held);
        }
    }

    static void waitUntil(String what, BooleanSupplier condition) {
        waitUntil(what, condition, 30000);
    }

    static void waitUntil(String what, BooleanSupplier condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what + " (" + netState() + ")");
            }
            sleep(20);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** A private field of the game's canvas. */
    static Object field(String name) {
        return field(RaceCanvas.instance, name);
    }

    static Object field(Object target, String name) {
        try {
            // getDeclaredField looks only at the target's own class, not its superclasses, so the
            // field must be declared there.
            Field f = target.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(target);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** The saved settings: record 1 of the RecordStore "HiScore", as saveScores writes it. */
    static byte[] savedSettings() {
        try {
            // false: a store the game has not yet saved throws RecordStoreNotFoundException
            // instead of being created empty.
            RecordStore store = RecordStore.openRecordStore("HiScore", false);
            byte[] record = store.getRecord(1);
            store.closeRecordStore();
            return record;
        } catch (RecordStoreException e) {
            throw new RuntimeException(e);
        }
    }

    /** The menu strip's current item, as its text. */
    static String menuItem() {
        // textTable[1] holds the strip's labels group after group; menuBase gives the current
        // group's first index and selectedItem the offset within it.
        return RaceCanvas.textTable[1][menuBase() + (Byte) field("selectedItem")];
    }

    static int menuBase() {
        int base = 0;
        // Adds the item counts of every group before menuGroup; e.g. counts 4 and 3 put group 2's
        // first item at index 7.
        for (int g = 0; g < (Byte) field("menuGroup"); g++) {
            base += GameData.menuItemCounts[g];
        }
        return base;
    }

    /** What a player sees of an online game, on one line. */
    static String netState() {
        StringBuilder names = new StringBuilder();
        // Lists the names of the four slots whose state is nonzero, each followed by a comma, e.g.
        // "players=ANNA _A,BOB  _B,".
        for (int i = 0; i < 4; i++) {
            if (RacingClient.slotStates[i] != 0) {
                names.append(RacingClient.playerNames[i]).append(',');
            }
        }
        // xPos and yPos are fixed point with 16 fraction bits, so >> 16 gives whole map pixels;
        // MultiplayerTest parses the at= and other= pairs. results is filled in only in state 9.
        return "state=" + RaceCanvas.state + " sub=" + field("subState") + " host=" + RacingClient.isHost
                + " net=" + RaceCanvas.netMode + " overlay=" + RaceCanvas.netOverlay + " players=" + names
                + " status=" + RacingClient.statusText + " track=" + RaceCanvas.currentTrack
                + " ticks=" + RaceCanvas.stateTicks + " at=" + (RaceCanvas.cars[0].xPos >> 16) + "," + (RaceCanvas.cars[0].yPos >> 16)
                + " other=" + (RaceCanvas.cars[1].xPos >> 16) + "," + (RaceCanvas.cars[1].yPos >> 16)
                + " place=" + RaceCanvas.cars[0].place + " results=" + (RaceCanvas.state == 9 ? results() : "");
    }

    /** The results screen's rows: name and time. */
    static String results() {
        StringBuilder rows = new StringBuilder();
        try {
            // carName is private on RaceCanvas and takes a byte car index, so it is called through
            // reflection.
            Method name = RaceCanvas.class.getDeclaredMethod("carName", byte.class);
            name.setAccessible(true);
            // Rows follow positionOrder, first place first, over the first carCount cars.
            for (int row = 0; row < Car.carCount; row++) {
                byte car = Car.positionOrder[row];
                rows.append(name.invoke(RaceCanvas.instance, car)).append(':').append(RaceCanvas.cars[car].totalTime).append(';');
            }
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        // Spaces become underscores, so a name never splits the rest of netState's line at a
        // space.
        return rows.toString().replace(' ', '_');
    }
}
