package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for the site data server (a test double, not the real service). It serves every site
 * folder under a sites directory, on 127.0.0.1:
 * <ul>
 * <li>{@code GET /<site>/version}: the current version as text, a setting of this stand-in
 * ({@link #setVersion}) so a run can raise it;</li>
 * <li>{@code GET /<site>/data.zip}: the site folder zipped on each request, entry names relative to
 * the site folder and each directory entry before its files.</li>
 * </ul>
 * Start it alone with {@code java stubs/data-server/java/stubs/DataServer.java <port> <sites dir>
 * <version>}, or in-process with {@code new DataServer(0, sitesDir, "1")} (port 0: any free port,
 * see {@link #getPort}).
 */
public class DataServer {
    private final HttpServer server;
    private final File sitesDir;
    private volatile String version;

    public DataServer(int port, File sitesDir, String version) throws IOException {
        this.sitesDir = sitesDir;
        this.version = version;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String[] parts = exchange.getRequestURI().getPath().split("/");
        File site = parts.length == 3 ? new File(sitesDir, parts[1]) : null;
        if (!"GET".equals(exchange.getRequestMethod()) || site == null || parts[1].startsWith(".")
                || !site.isDirectory()) {
            reply(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        } else if (parts[2].equals("version")) {
            reply(exchange, 200, "text/plain", version.getBytes(StandardCharsets.UTF_8));
        } else if (parts[2].equals("data.zip")) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
                addFolder(zip, site, "");
            }
            reply(exchange, 200, "application/zip", bytes.toByteArray());
        } else {
            reply(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void addFolder(ZipOutputStream zip, File folder, String prefix) throws IOException {
        File[] files = folder.listFiles();
        Arrays.sort(files);
        for (File file : files) {
            String name = prefix + file.getName();
            if (file.isDirectory()) {
                zip.putNextEntry(new ZipEntry(name + "/"));
                zip.closeEntry();
                addFolder(zip, file, name + "/");
            } else {
                zip.putNextEntry(new ZipEntry(name));
                Files.copy(file.toPath(), zip);
                zip.closeEntry();
            }
        }
    }

    private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 3) {
            System.err.println("usage: DataServer <port> <sites dir> <version>");
            System.exit(2);
        }
        DataServer server = new DataServer(Integer.parseInt(args[0]), new File(args[1]), args[2]);
        System.out.println("Data server stand-in on " + server.getUrl() + " serving " + args[1]);
    }
}
