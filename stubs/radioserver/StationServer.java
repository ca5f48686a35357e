/*
 * Stand-in for the stations' radio servers (not reachable here): a small HTTP server on this
 * machine serving a live stream, track files, a podcast feed to expand and a Shoutcast 7.html
 * status page built from what it serves. The station resources name it as
 * http://localhost:18069/...
 */
package radioserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

public final class StationServer {

    public static final int PORT = 18069;
    public static final String BASE = "http://localhost:" + PORT;
    /** The song the stream is playing, which its status page reports. */
    public static final String SONG_TITLE = "Morning Show - Live";
    private static final int BITRATE = 128;
    private static final int MAX_LISTENERS = 100;

    private static StationServer running;

    private final HttpServer server;
    private final AtomicInteger listeners = new AtomicInteger();
    private final AtomicInteger peakListeners = new AtomicInteger();

    private StationServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
        server.createContext("/stream", this::stream);
        server.createContext("/7.html", this::status);
        server.createContext("/feed.xml", this::feed);
        server.createContext("/", this::file);
        server.start();
    }

    /** Starts the server once per process and returns it. */
    public static synchronized StationServer start() throws IOException {
        if (running == null) running = new StationServer();
        return running;
    }

    /** The bytes of a served track file: its name repeated to a fixed length. */
    public static byte[] fileBytes(String name) {
        byte[] seed = name.getBytes(StandardCharsets.UTF_8);
        byte[] bytes = new byte[64 * 1024];
        for (int i = 0; i < bytes.length; i++) bytes[i] = seed[i % seed.length];
        return bytes;
    }

    private void stream(HttpExchange exchange) throws IOException {
        int now = listeners.incrementAndGet();
        peakListeners.accumulateAndGet(now, Math::max);
        try {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.getResponseHeaders().add("icy-name", SONG_TITLE);
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                byte[] chunk = fileBytes(SONG_TITLE);
                // Sends four copies of the 64 KiB chunk, 256 KiB in all, then closes the response,
                // whereas a live station stream keeps sending.
                for (int i = 0; i < 4; i++) out.write(chunk);
            }
        } finally {
            listeners.decrementAndGet();
        }
    }

    private void status(HttpExchange exchange) throws IOException {
        // Shoutcast's 7.html lists current listeners, stream status, peak, maximum, unique
        // listeners, bitrate and song title; here the unique field repeats the current count, and
        // the counts change only while a /stream response is being written.
        String body = "<html><head><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>"
                + listeners.get() + ",1," + peakListeners.get() + "," + MAX_LISTENERS + ","
                + listeners.get() + "," + BITRATE + "," + SONG_TITLE + "</body></html>";
        send(exchange, "text/html", body.getBytes(StandardCharsets.UTF_8));
    }

    private void feed(HttpExchange exchange) throws IOException {
        String body = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>"
                + "<title>Station Podcast</title><link>" + BASE + "/</link>"
                + "<description>Shows from the station</description>"
                + "<itunes:author>Station Team</itunes:author>"
                + "<itunes:image href=\"" + BASE + "/artwork.png\"/>"
                + "<itunes:category text=\"Music\"/><copyright>Station</copyright>"
                + item("Episode 1", "The first show", "episode1.mp3")
                + item("Episode 2", "The second show", "episode2.mp3")
                + "</channel></rss>";
        send(exchange, "application/rss+xml", body.getBytes(StandardCharsets.UTF_8));
    }

    private static String item(String title, String description, String file) {
        return "<item><title>" + title + "</title><description>" + description + "</description>"
                + "<enclosure url=\"" + BASE + "/" + file + "\" type=\"audio/mpeg\"/></item>";
    }

    private void file(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring(1);
        if (!name.endsWith(".mp3")) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        send(exchange, "audio/mpeg", fileBytes(name));
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
