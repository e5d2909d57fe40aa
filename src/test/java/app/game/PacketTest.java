/*
 * Feeds hand-built server frames to a fresh RacingClient and checks the static tables it fills.
 * frame builds a frame as these tests lay it out: 0x41, the type, the body length, a zero byte,
 * then the body; player and list build player-list bodies. receive replaces the client's private
 * inputStream with the frames' bytes, then for each frame reads it into queue slot queueEnd,
 * checks that the whole frame was taken, moves queueEnd on around ten slots and runs
 * processMessages. The game is started once, since processing also sets RaceCanvas fields such as
 * netOverlay.
 */
package app.game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** RacingClient's reading of the server's frames: framing, the player list and its changes, the host. */
public class PacketTest extends GameTest {
    static RacingClient client;

    @BeforeClass
    public static void start() {
        startGame();
    }

    @Before
    public void newSession() {
        // A new client for each test, reset with resetState; slotStates, playerNames and the other
        // tables it fills are static and shared across tests.
        client = new RacingClient();
        client.resetState();
    }

    static byte[] frame(int type, int... body) {
        byte[] f = new byte[4 + body.length];
        f[0] = 0x41;
        f[1] = (byte) type;
        // The length byte counts the body only, not the four header bytes; f[3] stays 0.
        f[2] = (byte) body.length;
        for (int i = 0; i < body.length; i++) {
            f[4 + i] = (byte) body[i];
        }
        return f;
    }

    static int[] player(int id, String name) {
        // An 18-value player record: id at 0, index 1 left 0, the name from index 2, zero-padded.
        int[] p = new int[18];
        p[0] = id;
        for (int i = 0; i < name.length(); i++) {
            p[2 + i] = name.charAt(i);
        }
        return p;
    }

    static int[] list(int[]... players) {
        // Two leading zeros, then room for four 18-value records; records not given stay zero.
        int[] body = new int[2 + 4 * 18];
        for (int i = 0; i < players.length; i++) {
            System.arraycopy(players[i], 0, body, 2 + i * 18, 18);
        }
        return body;
    }

    /** Reads the frames from the server's stream as the reader thread does, and handles them. */
    static void receive(byte[]... frames) throws Exception {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        for (byte[] f : frames) {
            all.write(f);
        }
        Field in = RacingClient.class.getDeclaredField("inputStream");
        in.setAccessible(true);
        in.set(client, new ByteArrayInputStream(all.toByteArray()));
        for (byte[] f : frames) {
            // readMessage returns how many bytes it took, which must be exactly this frame's
            // length.
            assertEquals(f.length, client.readMessage(RacingClient.queueEnd));
            RacingClient.queueEnd = (byte) ((RacingClient.queueEnd + 1) % 10);
            client.processMessages();
        }
    }

    @Test
    public void framesAreReadByTheirLengthAndABadStartIsRefused() throws Exception {
        Field in = RacingClient.class.getDeclaredField("inputStream");
        in.setAccessible(true);
        // A stream that does not begin with 0x41 makes readMessage return 0.
        in.set(client, new ByteArrayInputStream(new byte[]{0x07, 0x41, 0x06, 0, 0}));
        assertEquals(0, client.readMessage((byte) 0));
        // Bodies of 3, 0 and 1 bytes back to back in one stream are each read to exactly their own
        // length.
        receive(frame(0x33, 1, 2, 3), frame(0x33), frame(0x33, 7));
    }

    @Test
    public void playerListJoinAddAndRemoveKeepSlotsAndHost() throws Exception {
        // A list with tags 9 and 5, then a 0x01 frame carrying 9: this client is slot 0, the '-'
        // in its name shows as a space, and slot 1, holding the lower tag 5, hosts.
        receive(frame(0x61, list(player(9, "ANNA-_B"), player(5, "BOB_A"))), frame(0x01, 0, 0, 9, 0));
        assertEquals(0, RacingClient.localSlot);
        assertEquals("ANNA _B", RacingClient.playerNames[0]);
        assertFalse("the lowest tag hosts", RacingClient.isHost);
        assertEquals(1, RacingClient.leaderSlot);

        // 0x5E adds one player in the next free slot, 2, bringing the active count to 3.
        receive(frame(0x5E, player(12, "CARL_C")));
        assertEquals("CARL_C", RacingClient.playerNames[2]);
        assertEquals(1, RacingClient.slotStates[2]);
        assertEquals(3, client.countActive());

        // 0x5F with id 5 removes the host: the slots close up, CARL moves from slot 2 to 1 with
        // its id 12, slot 2 is cleared and this client, tag 9, hosts.
        receive(frame(0x5F, 5, 0));
        assertEquals("CARL_C", RacingClient.playerNames[1]);
        assertEquals(12, RacingClient.playerIds[1]);
        assertEquals(0, RacingClient.slotStates[2]);
        assertTrue("the host left: the next tag hosts", RacingClient.isHost);

        // Removing 12 leaves one active player, who is shown overlay 1.
        receive(frame(0x5F, 12, 0));
        assertEquals(1, client.countActive());
        assertEquals("the last one is told", 1, RaceCanvas.netOverlay);
    }

    @Test
    public void messagesFromAPlayerWithNoSlotAreLeftAlone() throws Exception {
        RacingClient.isHost = true;
        // a track vote and a status from id 77, who has no slot (he just left)
        receive(frame(0x20, 77, 0, 0, 0, 0, 12, 3, 1), frame(0x20, 77, 0, 0, 0, 0, 3));
        assertEquals(0, client.countActive());
    }

    @Test(timeout = 30000)
    public void aStatusQueryDuringThePingMeasureIsAnswered() throws Exception {
        RaceCanvas.offline = true; // what is sent goes nowhere
        // Slots 0 and 1 are set to state 7 with slot 1 leading before measurePing runs on its own
        // thread.
        RacingClient.slotStates[0] = 7;
        RacingClient.slotStates[1] = 7;
        RacingClient.leaderSlot = 1;
        Arrays.fill(RacingClient.pingSamples, 0);
        Thread measure = new Thread(client::measurePing);
        measure.start();
        // For each of ten sequence numbers, waits until measurePing has written pingSamples[seq *
        // 3] and set pingSequence, then feeds the 0x06 reply carrying that seq; before the first
        // reply a 0x20 query comes in, and the measure must still finish within the 30 s timeout.
        for (short seq = 0; seq < 10; seq++) {
            short sent = seq;
            waitUntil("ping " + seq, () -> RacingClient.pingSamples[sent * 3] != 0 && (Short) field(client, "pingSequence") == sent);
            if (seq == 0) {
                receive(frame(0x20, 5, 0, 0, 0, 0, 10)); // the host asks our status while we wait for the reply
            }
            receive(frame(0x06, seq, 0));
        }
        measure.join();
        RaceCanvas.offline = false;
        assertEquals((short) RacingClient.pingSamples[17], RacingClient.latencies[0]);
    }
}
