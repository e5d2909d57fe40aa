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
        server = GameServer.start(0);
        File jad = File.createTempFile("game", ".jad");
        jad.deleteOnExit();
        Files.write(jad.toPath(), new String(Files.readAllBytes(new File("target/f1.jad").toPath()))
                .replace("127.0.0.1:7000", "127.0.0.1:" + server.port()).getBytes());
        second = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true",
                "-cp", System.getProperty("java.class.path"), RemotePlayer.class.getName(), jad.getPath())
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        toSecond = new PrintWriter(second.getOutputStream(), true);
        fromSecond = new BufferedReader(new InputStreamReader(second.getInputStream()));
        startGame(jad.getPath());
        MainClass.instance.soundOn = 1;
        System.arraycopy("ANNA ".getBytes(), 0, MainClass.blankInitials, 0, 5);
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
        keys(ONLINE_MENU + "44LL");
        waitUntil("the lobby", () -> (Byte) field("subState") == 6);
        second("keys " + ONLINE_MENU + "4LL");
        waitSecond("lobby", s -> s.contains("sub=6") && s.contains("players=ANNA _A,BOB  _B,") && s.contains("host=false"));
        waitUntil("both in the lobby", () -> netState().contains("players=ANNA _A,BOB  _B,"));
        assertTrue(RacingClient.isHost);
    }

    @Test
    public void b_playerWhoQuitsIsRemovedAndTheOtherToldAndSentToTheMenu() throws Exception {
        second("keys R");
        waitUntil("the notice", () -> RaceCanvas.netOverlay == 1);
        assertEquals("BOB  _B", RacingClient.playerNames[1]);
        assertEquals(0, RacingClient.slotStates[1]);
        waitUntil("the main menu", () -> !RaceCanvas.netMode && (Byte) field("menuGroup") == 0);
        waitSecond("main menu", s -> s.contains("net=false") && s.contains("sub=0"));
    }

    @Test
    public void c_quickGameMeetsInOneGame() throws Exception {
        keys(ONLINE_MENU + "L");
        waitUntil("the lobby", () -> (Byte) field("subState") == 6);
        second("keys " + ONLINE_MENU + "L");
        waitSecond("lobby", s -> s.contains("sub=6") && s.contains("players=ANNA _A,BOB  _B,"));
        waitUntil("both in the lobby", () -> netState().contains("players=ANNA _A,BOB  _B,"));
        second("keys R");
        waitUntil("the main menu", () -> !RaceCanvas.netMode && (Byte) field("menuGroup") == 0);
    }

    @Test
    public void e_unknownGameNameShowsTheServerErrorAndReturnsToTheMenu() throws Exception {
        keys(ONLINE_MENU + "4LL");
        waitUntil("the server's error", () -> RaceCanvas.textTable[0][106].equals(RacingClient.statusText));
        waitUntil("the main menu", () -> !RaceCanvas.netMode && (Byte) field("menuGroup") == 0);
    }

    @Test
    public void f_hostAloneCannotStart() throws Exception {
        keys(ONLINE_MENU + "44LL");
        waitUntil("the lobby", () -> (Byte) field("subState") == 6 && RacingClient.isHost);
        keys("L");
        waitUntil("not enough players", () -> RaceCanvas.textTable[0][90].equals(RacingClient.statusText));
        waitUntil("the main menu", () -> !RaceCanvas.netMode && (Byte) field("menuGroup") == 0);
    }
}
