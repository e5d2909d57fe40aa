/*
 * Two games meet through a GameServer from stubs: this JVM's, driven by the GameTest helpers, and
 * a second one run as a RemotePlayer process on the same class path. start copies the built JAD to
 * a temp file with the server address pointed at the GameServer's port, so that both games connect
 * there. The second game is driven over its stdin with commands such as "keys …", "state", "name
 * …" and "drive"; second sends one command and reads stdout up to the next line starting "STATE ",
 * which the tests match against this game's netState. The tests run in name order, each from the
 * main menu, to which the one before returned both players.
 */
package app.game;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.function.Predicate;

import stubs.GameServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** Two games meeting on the game-server stand-in: this JVM's and a second player's in its own JVM. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MultiplayerTest extends GameTest {
    static GameServer server;
    static Process second;
    static PrintWriter toSecond;
    static BufferedReader fromSecond;

    @BeforeClass
    public static void start() throws Exception {
        // The JAD below is rewritten with whatever port the server reports.
        server = GameServer.start(0);
        File jad = File.createTempFile("game", ".jad");
        jad.deleteOnExit();
        Files.write(jad.toPath(), new String(Files.readAllBytes(new File("target/f1.jad").toPath()))
                .replace("127.0.0.1:7000", "127.0.0.1:" + server.port()).getBytes());
        // The second JVM's stderr goes to this one's, so its errors show in the test output; its
        // stdout stays the reply channel.
        second = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true",
                "-cp", System.getProperty("java.class.path"), RemotePlayer.class.getName(), jad.getPath())
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // Autoflush: each println reaches the second game at once, since second blocks on the
        // reply right after.
        toSecond = new PrintWriter(second.getOutputStream(), true);
        fromSecond = new BufferedReader(new InputStreamReader(second.getInputStream()));
        startGame(jad.getPath());
        // Both players are made registered, so the online menu opens without the sign-up: this one
        // is named "ANNA " by writing five bytes into nickname, the second gets "BOB  " through
        // its commands.
        MainClass.instance.registered = 1;
        System.arraycopy("ANNA ".getBytes(), 0, MainClass.nickname, 0, 5);
        second("registered");
        second("name BOB  ");
    }

    @AfterClass
    public static void stop() throws Exception {
        second.destroy();
        server.stop();
    }

    static String second(String command) throws Exception {
        toSecond.println(command);
        // Lines not starting with "STATE " are skipped; the end of the stream means the second JVM
        // has ended.
        for (String line; (line = fromSecond.readLine()) != null; ) {
            if (line.startsWith("STATE ")) {
                return line;
            }
        }
        throw new IllegalStateException("the second player's game ended");
    }

    static String waitSecond(String what, Predicate<String> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        String state;
        // Each poll is a fresh "state" command, at most every 100 ms for 30 s; the last line read
        // goes into the failure message.
        while (!condition.test(state = second("state"))) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for the second player's " + what + ": " + state);
            }
            sleep(100);
        }
        return state;
    }

    /** From the main menu to the online menu (the player is registered). */
    static final String ONLINE_MENU = "L6LL";

    @Test
    public void a_createAndJoinMeetInOneLobby() throws Exception {
        // 44LL from the online menu makes this player the host and puts it in the lobby, subState
        // 6; the second gets there with 4LL and host=false.
        keys(ONLINE_MENU + "44LL");
        waitUntil("the lobby", () -> (Byte) field("subState") == 6);
        second("keys " + ONLINE_MENU + "4LL");
        // Names are five characters with _A or _B after them, and both games must list them in the
        // same order.
        waitSecond("lobby", s -> s.contains("sub=6") && s.contains("players=ANNA _A,BOB  _B,") && s.contains("host=false"));
        waitUntil("both in the lobby", () -> RacingClient.isHost && netState().contains("players=ANNA _A,BOB  _B,"));
    }

    @Test
    public void b_playerWhoQuitsIsRemovedAndTheOtherToldAndSentToTheMenu() throws Exception {
        // The second leaves with right soft; this game raises overlay 1, keeps the name in slot 1
        // but clears its state, and then drops to the main menu.
        second("keys R");
        waitUntil("the notice", () -> RaceCanvas.netOverlay == 1);
        assertEquals("BOB  _B", RacingClient.playerNames[1]);
        assertEquals(0, RacingClient.slotStates[1]);
        waitUntil("the main menu", () -> !RaceCanvas.netMode && (Byte) field("menuGroup") == 0);
        waitSecond("main menu", s -> s.contains("net=false") && s.contains("sub=0"));
    }

    @Test
    public void c_quickGameMeetsInOneGame() throws Exception {
        // L on the online menu is the quick game; the two must end up in one lobby.
        keys(ONLINE_MENU + "L");
        waitUntil("the lobby", () -> (Byte) field("subState") == 6);
        second("keys " + ONLINE_MENU + "L");
        waitSecond("lobby", s -> s.contains("sub=6") && s.contains("players=ANNA _A,BOB  _B,"));
        waitUntil("both in the lobby", () -> netState().contains("players=ANNA _A,BOB  _B,"));
        second("keys R");
        waitUntil("the main menu", () -> !RaceCanvas.netMode && (Byte) field("menuGroup") == 0);
    }

    @Test
    public void d_hostStartsARaceBothDriveAndShareTheResults() throws Exception {
        keys(ONLINE_MENU + "44LL");
        waitUntil("the lobby", () -> (Byte) field("subState") == 6);
        second("keys " + ONLINE_MENU + "4LL");
        waitUntil("both in the lobby", () -> netState().contains("players=ANNA _A,BOB  _B,"));
        keys("L");
        waitUntil("track select", () -> RaceCanvas.state == 3);
        waitSecond("track select", s -> s.contains("state=3"));
        // The second's autopilot is started before its 8L and before this host's L, so it drives
        // from the first race frame.
        second("drive");
        second("keys 8L");
        keys("L");
        waitUntil("the race", () -> RaceCanvas.state == 4);
        String other = waitSecond("race", s -> s.contains("state=4"));
        // Both races start within two frames of each other, comparing this stateTicks with the
        // second's ticks= value.
        assertTrue("started together: " + other, Math.abs(RaceCanvas.stateTicks - value(other, "ticks=")[0]) <= 2);
        // drive runs on its own thread so that this one can keep polling; with done always false,
        // it returns only when the race screen closes.
        Thread driver = new Thread(() -> drive(() -> false));
        driver.start();
        waitUntil("lap 2", () -> RaceCanvas.cars[0].lap == 2, 120000);
        // each sees the other's car moving near where the other drives it; the HUD places two cars
        int[] seen = {RaceCanvas.cars[1].xPos >> 16, RaceCanvas.cars[1].yPos >> 16};
        waitSecond("the same race", s -> near(value(s, "at="), RaceCanvas.cars[1]) && near(value(s, "other="), RaceCanvas.cars[0])
                && !near(seen, RaceCanvas.cars[1]));
        assertEquals(2, Car.carCount);
        assertTrue(RaceCanvas.cars[0].place < 2);
        driver.join();
        waitUntil("the results", () -> RaceCanvas.state == 9 && RaceCanvas.stateTicks > 2);
        other = waitSecond("results", s -> s.contains("state=9"));
        // Both results screens must list the same names and total times in the same order.
        assertEquals(results(), other.substring(other.indexOf("results=") + 8));
        keys("R");
        waitUntil("track select", () -> RaceCanvas.state == 3);
        waitSecond("track select", s -> s.contains("state=3"));
        second("keys R");
        waitUntil("the main menu", () -> !RaceCanvas.netMode && (Byte) field("menuGroup") == 0);
    }

    static int[] value(String state, String key) {
        // Takes the text after key up to the next space as one or two comma-separated ints, the
        // second one 0 if missing: "at=120,45 " gives {120, 45}, "ticks=88" gives {88, 0}.
        String[] v = state.substring(state.indexOf(key) + key.length()).split(" ")[0].split(",");
        return new int[]{Integer.parseInt(v[0]), v.length > 1 ? Integer.parseInt(v[1]) : 0};
    }

    /** Within 500 px (the lag of what the other game sends) on the map, which wraps every 1536 x 3072 px. */
    static boolean near(int[] at, Car car) {
        // Shortest difference across the wrap: adding half the size, floorMod, then subtracting
        // the half maps it into [-768, 768). E.g. car at 10, seen at 1530: floorMod(-752, 1536) -
        // 768 = 784 - 768 = 16.
        int dx = Math.floorMod((car.xPos >> 16) - at[0] + 768, 1536) - 768;
        int dy = Math.floorMod((car.yPos >> 16) - at[1] + 1536, 3072) - 1536;
        // Compares squared distances, so no root is taken.
        return dx * dx + dy * dy < 500 * 500;
    }

    @Test
    public void e_unknownGameNameShowsTheServerErrorAndReturnsToTheMenu() throws Exception {
        keys(ONLINE_MENU + "4LL");
        // Waits until statusText equals entry 106 of textTable[0]; after that the game returns to
        // the main menu on its own.
        waitUntil("the server's error", () -> RaceCanvas.textTable[0][106].equals(RacingClient.statusText));
        waitUntil("the main menu", () -> !RaceCanvas.netMode && (Byte) field("menuGroup") == 0);
    }

    @Test
    public void f_hostAloneCannotStart() throws Exception {
        keys(ONLINE_MENU + "44LL");
        waitUntil("the lobby", () -> (Byte) field("subState") == 6 && RacingClient.isHost);
        keys("L");
        // A host alone pressing L gets entry 90 of textTable[0] as its status and is sent back to
        // the main menu.
        waitUntil("not enough players", () -> RaceCanvas.textTable[0][90].equals(RacingClient.statusText));
        waitUntil("the main menu", () -> !RaceCanvas.netMode && (Byte) field("menuGroup") == 0);
    }
}
