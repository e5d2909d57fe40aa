/*
 * Stand-in for the game's web services, which can't be had: the online ranking (wap.games.example/ranking.php),
 * the extra-track billing and download (wap.games.example/paid.php and addon.php, games.example/.../tracks.php)
 * and the sign-up for online play (203.0.113.10/mvc/FA). It listens on 127.0.0.1 only; the emulator's JVM reaches
 * it through -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT, which send every http:// request here unchanged.
 * Billing answers unpaid: only a test's own call to charging(true) makes it take payments.
 * Run: java stubs/WebServices.java PORT
 */
package stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class WebServices {
    private static boolean charging;
    private static final Set<String> bought = new HashSet<>();                 // "userid/track" paid for
    private static final Map<String, List<String>> names = new HashMap<>();    // track -> names sent, in order
    private static final Map<String, List<Integer>> times = new HashMap<>();   // track -> their times (ms)
    private static final Map<String, String> players = new HashMap<>();        // userid -> nickname

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]));
    }

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/ranking.php", WebServices::ranking);
        server.createContext("/paid.php", ex -> reply(ex, 200, paid(ex) ? "Y" : "N"));
        server.createContext("/premium/app_access/p150/juegos/bin/YOUR_GAME_ID/tracks.php", WebServices::charge);
        server.createContext("/addon.php", ex -> reply(ex, paid(ex) ? 200 : 402, ""));
        server.createContext("/mvc/FA", WebServices::register);
        server.start();
        return server;
    }

    /** Lets billing take payments (true) or refuse them (false); only tests call it. */
    public static synchronized void charging(boolean on) {
        charging = on;
    }

    /** Keeps the time sent and answers the track's record holder, record time and the sender's position. */
    private static synchronized void ranking(HttpExchange ex) throws IOException {
        Map<String, String> form = fields(new BufferedReader(new InputStreamReader(ex.getRequestBody(),
                StandardCharsets.ISO_8859_1)).readLine());
        String track = form.get("track");
        int time = Integer.parseInt(form.get("total_time"));
        names.computeIfAbsent(track, t -> new ArrayList<>()).add(form.get("username"));
        List<Integer> sent = times.computeIfAbsent(track, t -> new ArrayList<>());
        sent.add(time);
        int best = 0, position = 1;
        for (int i = 0; i < sent.size(); i++) {
            if (sent.get(i) < sent.get(best)) {
                best = i;
            }
            if (sent.get(i) < time) {
                position++;
            }
        }
        reply(ex, 200, names.get(track).get(best) + "\r\n" + sent.get(best) + "\r\n" + position + "\r\n");
    }

    /** tracks.php: charges the track pack ('O') when billing takes payments, else refuses it. */
    private static synchronized void charge(HttpExchange ex) throws IOException {
        if (charging) {
            bought.add(purchase(ex));
        }
        reply(ex, 200, charging ? "O" : "N");
    }

    /** mvc/FA?o=alta: registers the nickname for the user id and answers 1; a blank nickname or no d is a bad request. */
    private static synchronized void register(HttpExchange ex) throws IOException {
        Map<String, String> query = fields(ex.getRequestURI().getRawQuery());
        String name = query.getOrDefault("n", "").trim();
        if (name.isEmpty() || !query.containsKey("d")) {
            reply(ex, 400, "");
            return;
        }
        players.put(query.get("id"), name);
        reply(ex, 200, "1");
    }

    private static synchronized boolean paid(HttpExchange ex) throws IOException {
        return bought.contains(purchase(ex));
    }

    private static String purchase(HttpExchange ex) throws IOException {
        Map<String, String> query = fields(ex.getRequestURI().getRawQuery());
        return query.get("userid") + "/" + query.get("track");
    }

    /** The fields of a query or a form body. */
    private static Map<String, String> fields(String text) throws IOException {
        Map<String, String> map = new HashMap<>();
        for (String pair : text.split("&")) {
            String[] kv = pair.split("=", 2);
            map.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "ISO-8859-1") : "");
        }
        return map;
    }

    private static void reply(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.ISO_8859_1);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
