package app.game;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.sun.net.httpserver.HttpServer;

import stubs.WebServices;

import static org.junit.Assert.assertEquals;

/**
 * The ranking, the extra-track purchase and the registration, against the stand-in in stubs/, which the game
 * reaches unchanged through the JVM's HTTP proxy settings.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OnlineTest extends GameTest {
    static HttpServer server;

    @BeforeClass
    public static void start() throws Exception {
        server = WebServices.start(0);
        // Set before the game starts, so its first request already goes through the proxy. The
        // request's host only names the target.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(server.getAddress().getPort()));
        startGame();
    }

    @Test
    public void a_newBestTimeGoesToTheRankingWhenConfirmed() throws Exception {
        // another phone's time on track 1, sent as the game sends it
        HttpURLConnection rival = (HttpURLConnection) new URL("http://wap.games.example/ranking.php").openConnection();
        rival.setDoOutput(true);
        try (OutputStream out = rival.getOutputStream()) {
            out.write("track=0&total_time=80000&userid=rival&username=RIVAL&juego=YOUR_GAME_ID".getBytes());
        }
        assertEquals(200, rival.getResponseCode());

        raceEnds(60000);
        // A declined offer sends nothing and leaves the local best unchanged.
        key(RIGHT_SOFT); // No: not sent (the record below stays 70000)
        waitUntil("the main menu", () -> (Byte) field("subState") == 0);

        // The ranking holds the rival's 80000, so 90000 ranks second.
        raceEnds(90000);
        key(LEFT_SOFT);
        key('8');
        assertEquals("RIVAL 80000 -2-", sendName());
        key(RIGHT_SOFT);
        // A sent time is kept as the local 3-lap best on track 1.
        assertEquals(90000, MainClass.scoreTable[0][0]);

        raceEnds(70000);
        key(LEFT_SOFT);
        // 70000 beats the rival's 80000 and ranks first.
        assertEquals("BNONM 70000 -1-", sendName());
        key(RIGHT_SOFT);
        waitUntil("the main menu", () -> (Byte) field("subState") == 0);
    }

    @Test
    public void b_lockedTrackAsksBillingWhichRefuses() {
        toTrackSelect();
        // From track 1, '2' wraps to the ninth track, which is locked while unlockedTracks is 1.
        key('2');
        assertEquals(8, RaceCanvas.selectedTrack);
        // The first offer is declined; the second is accepted and refused by billing.
        unlock();
        key(RIGHT_SOFT);
        waitUntil("track select", () -> RaceCanvas.state == 3);

        unlock();
        key(LEFT_SOFT);
        waitUntil("the refusal", () -> (Byte) field("dialogState") == 3);
        assertEquals(RaceCanvas.textTable[0][12], field("menuTitle"));
        key(RIGHT_SOFT);
        waitUntil("track select", () -> RaceCanvas.state == 3);
        assertEquals(1, MainClass.unlockedTracks);
    }

    @Test
    public void c_paidBillingUnlocksTheTrackPack() {
        WebServices.charging(true); // billing takes payments only on a test's own call
        unlock();
        key(LEFT_SOFT);
        // 5 adds bit 2, which opens tracks 7-9. Record byte 3 holds the saved value.
        waitUntil("the unlock", () -> (Byte) field("dialogState") == 2 && MainClass.unlockedTracks == 5 && savedSettings()[3] == 5);
        WebServices.charging(false);
        waitUntil("track select", () -> RaceCanvas.state == 3);
        key(RIGHT_SOFT);
        waitUntil("the main menu", () -> RaceCanvas.state == 1);
    }

    @Test
    public void d_multiplayerRegistersTheNicknameOnce() {
        toNickname();
        keys("262626262"); // a blank nickname: the sign-up refuses it
        key(LEFT_SOFT);
        dialog("the refusal", 6, RaceCanvas.textTable[0][61] + "Codigo error : 400");
        waitUntil("the main menu", () -> (Byte) field("menuGroup") == 0);

        toNickname();
        keys("86686868"); // "A AAA": the space goes in the address encoded
        key(LEFT_SOFT);
        dialog("the registration", 6, RaceCanvas.textTable[0][101] + RaceCanvas.textTable[0][102]);
        // Record byte 4 holds the registered flag.
        assertEquals(1, savedSettings()[4]);
        waitUntil("the online menu", () -> (Byte) field("menuGroup") == 4 && RaceCanvas.netMode);
        assertEquals("Quick game", menuItem());
        key('6');
        key(LEFT_SOFT);
        assertEquals("Play", menuItem());

        toNickname();
        key(LEFT_SOFT); // registered: straight to the online menu
        waitUntil("the online menu", () -> "Quick game".equals(menuItem()));
        key('6');
        key(LEFT_SOFT);
    }

    @Test
    public void e_withoutTheServiceSendBuyAndSignUpShowNetworkError() {
        // Stops at once, so every later request fails.
        server.stop(0);
        String networkError = RaceCanvas.textTable[0][111] + RaceCanvas.textTable[0][112];
        raceEnds(50000);
        key(LEFT_SOFT);
        key(LEFT_SOFT);
        dialog("the error", 3, networkError);
        key(RIGHT_SOFT);
        waitUntil("the main menu", () -> (Byte) field("subState") == 0);
        // The failed send leaves the best from a_ in place.
        assertEquals(70000, MainClass.scoreTable[0][0]);

        toTrackSelect();
        keys("222");
        key(LEFT_SOFT);
        dialog("the error", 4, networkError);
        key(RIGHT_SOFT);
        waitUntil("track select", () -> RaceCanvas.state == 3);
        // A failed purchase leaves the unlocked tracks as c_ set them.
        assertEquals(5, MainClass.unlockedTracks);
        key(RIGHT_SOFT);
        waitUntil("the main menu", () -> RaceCanvas.state == 1);

        MainClass.instance.registered = 0; // not registered: the sign-up
        toNickname();
        key(LEFT_SOFT);
        dialog("the error", 6, networkError);
        waitUntil("the main menu", () -> (Byte) field("menuGroup") == 0);
    }

    /** Play, Single player, Race: the track select of a race. */
    static void toTrackSelect() {
        key(LEFT_SOFT);
        key(LEFT_SOFT);
        key(LEFT_SOFT);
        // No screen change may be pending before raceEnds requests one.
        waitUntil("track select", () -> RaceCanvas.state == 3 && RaceCanvas.mode == 1 && RaceCanvas.pendingScreen == 0);
    }

    static void toNickname() {
        key(LEFT_SOFT);
        key('6');
        key(LEFT_SOFT);
        waitUntil("the nickname", () -> (Byte) field("subState") == 4);
    }

    /** A 3-lap race ends with the player's total time, as updateRace ends it (no need to drive it): the results, OK, the offer. */
    static void raceEnds(int ms) {
        toTrackSelect();
        // Sets what a finished 3-lap race leaves behind and asks for the results screen, as the
        // end of a race does.
        RaceCanvas.cars[0].totalTime = ms;
        RaceCanvas.lapCount = 3;
        RaceCanvas.pendingScreen = 9;
        waitUntil("the results", () -> RaceCanvas.state == 9 && RaceCanvas.stateTicks > 3);
        key(RIGHT_SOFT);
        waitUntil("the offer", () -> RaceCanvas.textTable[0][68].equals(field("menuTitle")));
    }

    /** Confirms the name and waits for the ranking: record holder, record time and position. */
    static String sendName() {
        key(LEFT_SOFT);
        waitUntil("the ranking", () -> (Byte) field("dialogState") == 6);
        return field("menuTitle") + " " + field("serverRank") + " " + field("menuSubtitle");
    }

    /** Chooses the locked track and waits for the billing's answer: buy extra tracks? */
    static void unlock() {
        key(LEFT_SOFT);
        dialog("the buy dialog", 5, RaceCanvas.textTable[0][69] + RaceCanvas.textTable[0][70]);
        assertEquals((byte) 2, field("subState"));
    }

    /** Waits for the dialog in that state with its text (title and subtitle). */
    static void dialog(String what, int state, String text) {
        // The empty string makes + join the two field values as text.
        waitUntil(what, () -> (Byte) field("dialogState") == state && text.equals(field("menuTitle") + "" + field("menuSubtitle")));
    }
}
