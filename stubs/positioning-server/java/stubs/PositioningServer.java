/*
 * Stand-in for the positioning server that OnlineEngine posts to (tests and local runs only, plain JDK).
 * POST /api/v1/position takes {"wifi_readings":{mac:dBm,..},"user_uuid":..,"gps_result":{..}} and answers
 * {"x":..,"y":..,"area_id":..}: the position of the strongest posted AP found in its AP table (area_id left
 * out when the table gives the AP no area), or 404 when it knows none of the posted APs.
 * The table is given as lines "mac x y [area]" ('#' starts a comment), e.g. stubs/positioning-server/aps.txt.
 * Run (from the project folder): java stubs/positioning-server/java/stubs/PositioningServer.java [port] [table file]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PositioningServer {
    private static final Pattern READINGS = Pattern.compile("\"wifi_readings\"\\s*:\\s*\\{([^}]*)\\}");
    private static final Pattern READING = Pattern.compile("\"([^\"]+)\"\\s*:\\s*(-?[0-9.]+)");

    private final Map<String, String[]> aps = new HashMap<>();
    private final HttpServer server;

    public PositioningServer(List<String> apTable, int port) throws IOException {
        for (String line : apTable) {
            String[] f = line.replaceAll("#.*", "").trim().split("\\s+");
            if (f.length >= 3) {
                aps.put(f[0].toLowerCase(), f);
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/v1/position", this::position);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void position(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            answer(exchange, 405, "{\"error\":\"POST only\"}");
            return;
        }
        Matcher readings = READINGS.matcher(read(exchange.getRequestBody()));
        String[] best = null;
        double bestDbm = Double.NEGATIVE_INFINITY;
        if (readings.find()) {
            Matcher reading = READING.matcher(readings.group(1));
            while (reading.find()) {
                String[] ap = aps.get(reading.group(1).toLowerCase());
                double dbm = Double.parseDouble(reading.group(2));
                if (ap != null && dbm > bestDbm) {
                    best = ap;
                    bestDbm = dbm;
                }
            }
        }
        if (best == null) {
            answer(exchange, 404, "{\"error\":\"no known access point\"}");
            return;
        }
        String area = best.length > 3 ? ",\"area_id\":\"" + best[3] + "\"" : "";
        answer(exchange, 200, "{\"x\":" + best[1] + ",\"y\":" + best[2] + area + "}");
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        String table = args.length > 1 ? args[1] : "stubs/positioning-server/aps.txt";
        PositioningServer server = new PositioningServer(Files.readAllLines(Paths.get(table)), port);
        System.out.println("Positioning server stand-in at " + server.url() + "/api/v1/position");
    }
}
