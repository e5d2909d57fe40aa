/*
 * Walks one running game's menus by key presses: the strip, help, options, the play path to track
 * select, the track locks and exit. The tests run in name order and each starts on the screen the
 * one before left, so a_ to f_ must run in sequence; f_ closes the MIDlet. Items are checked by
 * their text through menuItem, and settings through MainClass fields and the saved HiScore record.
 */
package app.game;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The start, the menus, help, options and exit, driven by keys on the headless device. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest extends GameTest {
    @BeforeClass
    public static void start() {
        startGame();
    }

    @Test
    public void a_startShowsIntroThenMenuStrip() {
        // introMusic was captured by startGame during the intro; by now the menu's track is
        // playing.
        assertEquals("/f1/Resources/topgam.mid", introMusic);
        assertEquals("/f1/Resources/inicio.mid", MainClass.currentTrack);
        assertEquals(1, RaceCanvas.state);
        assertEquals("Play", menuItem());
        // 6 steps right along Play, Options, Exit, Help and 4 steps back; Help is left selected,
        // which b_ relies on.
        key('6');
        assertEquals("Options", menuItem());
        key('6');
        assertEquals("Exit", menuItem());
        key('6');
        assertEquals("Help", menuItem());
        key('4');
        assertEquals("Exit", menuItem());
        key('6');
        assertEquals("Help", menuItem());
    }

    @Test
    public void b_helpPagesThroughNinePages() {
        key(LEFT_SOFT);
        assertEquals((byte) 1, field("subState"));
        // Nine presses of 8 stop at page 8, the last of pages 0 to 8, so the page does not wrap
        // past the end.
        for (int page = 1; page <= 9; page++) {
            key('8');
        }
        assertEquals((byte) 8, field("helpPage"));
        key('2');
        assertEquals((byte) 7, field("helpPage"));
        // Right soft leaves help for the strip, with Play selected.
        key(RIGHT_SOFT);
        assertEquals((byte) 0, field("subState"));
        assertEquals("Play", menuItem());
    }

    @Test
    public void c_optionsToggleCycleAndSave() {
        key('6');
        key(LEFT_SOFT);
        assertEquals("Sound: ", menuItem());
        // Left soft on Sound turns it from 1 to 0; two items on, the same happens to vibration.
        key(LEFT_SOFT);
        assertEquals(0, MainClass.instance.soundEnabled);
        key('6');
        key(LEFT_SOFT);
        assertEquals(0, MainClass.instance.vibrationEnabled);
        key('6');
        // Laps cycle 3, 5, 7 and back to 3; reading before each of the four presses records that
        // cycle and leaves 5 set.
        byte[] laps = new byte[4];
        for (int i = 0; i < 4; i++) {
            laps[i] = MainClass.instance.laps;
            key(LEFT_SOFT);
        }
        assertEquals("3 5 7 3", laps[0] + " " + laps[1] + " " + laps[2] + " " + laps[3]);
        key('6');
        assertEquals("Back", menuItem());
        // Leaving through Back writes record 1: sound, vibration and laps are its bytes 0, 1 and
        // 2.
        key(LEFT_SOFT);
        assertEquals("Play", menuItem());

        byte[] saved = savedSettings();
        assertEquals(0, saved[0]);
        assertEquals(0, saved[1]);
        assertEquals(5, saved[2]);

        // a restart reads them back
        MainClass.instance.soundEnabled = 1;
        MainClass.instance.vibrationEnabled = 1;
        MainClass.instance.laps = 3;
        MainClass.instance.initGame();
        assertEquals(0, MainClass.instance.soundEnabled);
        assertEquals(0, MainClass.instance.vibrationEnabled);
        assertEquals(5, MainClass.instance.laps);
    }

    @Test
    public void d_playReachesTrackSelectInEachMode() {
        // Race is the item Play lands on, mode 1; 4 from it reaches mode 0 and 6 reaches mode 2.
        for (int mode = 0; mode < 3; mode++) {
            key(LEFT_SOFT);
            key(LEFT_SOFT);
            assertEquals("Race", menuItem());
            if (mode != 1) {
                key(mode == 0 ? '4' : '6');
            }
            key(LEFT_SOFT);
            waitUntil("track select", () -> RaceCanvas.state == 3);
            assertEquals(mode, RaceCanvas.mode);
            if (mode == 0) {
                // Nine presses of 8 go through 1 to 8 and wrap to 0; 2 from 0 wraps back to 8, and
                // the last 8 leaves track 0 selected.
                for (int track = 1; track <= 9; track++) {
                    key('8');
                    assertEquals(track % 9, RaceCanvas.selectedTrack);
                }
                key('2');
                assertEquals(8, RaceCanvas.selectedTrack);
                key('8');
            }
            key(RIGHT_SOFT);
            waitUntil("the main menu", () -> RaceCanvas.state == 1);
            assertEquals("Play", menuItem());
        }
    }

    @Test
    public void e_tracksFourToNineNeedTheirUnlockBits() throws Exception {
        // isTrackAvailable is private and takes a byte track, so it is called through reflection.
        Method available = RaceCanvas.class.getDeclaredMethod("isTrackAvailable", byte.class);
        available.setAccessible(true);
        StringBuilder open = new StringBuilder();
        // unlockedTracks is read as bits: 1 opens tracks 0 to 2, 2 adds tracks 3 to 5, 4 adds
        // tracks 6 to 8, so 3 opens six tracks and 5 opens 0 to 2 and 6 to 8.
        for (byte unlocked : new byte[]{1, 3, 5, 7}) {
            MainClass.unlockedTracks = unlocked;
            for (byte t = 0; t < 9; t++) {
                open.append((Boolean) available.invoke(RaceCanvas.instance, t) ? '1' : '0');
            }
            open.append(' ');
        }
        // Put back to 1 for any later use of the track select.
        MainClass.unlockedTracks = 1;
        assertEquals("111000000 111111000 111000111 111111111 ", open.toString());
    }

    @Test
    public void f_exitClosesTheMidlet() {
        // From Play, 4 twice wraps left past Help to Exit.
        key('4');
        key('4');
        assertEquals("Exit", menuItem());
        key(LEFT_SOFT);
        assertNull(MainClass.instance);
    }
}
