package app.game;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * A second player for the multiplayer tests: the MIDlet in this JVM (the game keeps its state in
 * statics), driven by lines on stdin: "keys <keys>", "name <5 letters>" (the stored nickname),
 * "registered" (as after the sign-up),
 * "drive" (steers car 0 through the next race), "state". Each line is answered with one "STATE ..." line.
 */
public class RemotePlayer extends GameTest {
    public static void main(String[] args) throws Exception {
        startGame(args[0]);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            String arg = line.substring(line.indexOf(' ') + 1);
            if (line.startsWith("keys ")) {
                keys(arg);
            } else if (line.startsWith("name ")) {
                System.arraycopy(arg.getBytes(), 0, MainClass.nickname, 0, 5);
            } else if (line.equals("drive")) {
                new Thread(() -> {
                    waitUntil("the race", () -> RaceCanvas.state == 4, 60000);
                    drive(() -> false);
                }).start();
            } else if (line.equals("registered")) {
                MainClass.instance.registered = 1;
            }
            System.out.println("STATE " + netState());
        }
        System.exit(0);
    }
}
