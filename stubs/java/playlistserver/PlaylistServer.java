// Stand-in: replaces the playlist server for runs and tests on this machine; see README.
package playlistserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;

/**
 * A stand-in for the playlist server. It serves a folder over HTTP on 127.0.0.1 under "/api/":
 * GET /api/session/channel/<urlId> answers <folder>/<urlId>/playlist.json, and
 * GET /api/session/channel/<urlId>/file/<storePath> answers <folder>/<urlId>/<storePath>;
 * a missing file answers 404.
 */
public class PlaylistServer {

    private static final String PREFIX = "/api/session/channel/";

    private final File folder;
    private int port;
    private HttpServer server;
    private volatile boolean failing = false;

    /** Serves folder, which holds one sub-folder per channel id, on port (0 for any free one). */
    public PlaylistServer(File folder, int port) {
        this.folder = folder;
        this.port = port;
    }

    /** Opens the port and answers; after stop() it opens the same port again. */
    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/", this::handle);
        server.start();
        port = server.getAddress().getPort();
    }

    /** Closes the port: connections are refused until start(). */
    public void stop() {
        server.stop(0);
    }

    public String getApiUrl() {
        return "http://127.0.0.1:" + port + "/api/";
    }

    /** While set, every request answers 500. */
    public void setFailing(boolean failing) {
        this.failing = failing;
    }

    private void handle(HttpExchange exchange) throws IOException {
        File file = null;
        String path = exchange.getRequestURI().getRawPath();
        if (path.startsWith(PREFIX)) {
            // The channel id is URL-encoded and may hold an encoded '/', so it is decoded on its own.
            String rest = path.substring(PREFIX.length());
            int slash = rest.indexOf('/');
            File channel = new File(folder, decode(slash < 0 ? rest : rest.substring(0, slash)));
            if (slash < 0) {
                file = new File(channel, "playlist.json");
            } else if (rest.startsWith("file/", slash + 1)) {
                file = new File(channel, decode(rest.substring(slash + 6)));
            }
        }

        if (failing) {
            exchange.sendResponseHeaders(500, -1);
        } else if (file == null || !file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.sendResponseHeaders(200, file.length());
            try (OutputStream os = exchange.getResponseBody()) {
                Files.copy(file.toPath(), os);
            }
        }
        exchange.close();
    }

    private static String decode(String rawPath) {
        return URI.create("/" + rawPath).getPath().substring(1);
    }

    /** Arguments: folder and port. Prints the API URL and serves until killed. */
    public static void main(String[] args) throws IOException {
        PlaylistServer server = new PlaylistServer(new File(args[0]), Integer.parseInt(args[1]));
        server.start();
        System.out.println(server.getApiUrl());
    }
}
