/*
 * Serves files from stubs/podcast-server, taken relative to the working directory, to tests that
 * need real HTTP. start() is synchronized and does nothing once a server is running. If the port
 * is already bound it leaves server null and assumes the port serves the same files, so a later
 * call tries to bind again.
 */
package cloud.torviria.fahdelkandari;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/** Serves stubs/podcast-server on 127.0.0.1:8089, as the README's python command does. */
final class TestServer {
    static final String BASE = "http://127.0.0.1:8089/";
    private static HttpServer server;

    static synchronized void start() throws IOException {
        if (server != null) return;
        final Path root = Paths.get("stubs/podcast-server").toAbsolutePath();
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8089), 0);
        } catch (BindException e) {
            return; // already served, by this folder's python server or another test run
        }
        server.createContext("/", exchange -> {
            // The leading slash is dropped before resolving, and normalize() folds ".." so the
            // startsWith check can refuse paths that leave the folder.
            Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            if (!file.startsWith(root) || !Files.isRegularFile(file)) {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            String name = file.toString();
            // The content type follows the file extension, and any unknown extension is sent as
            // application/octet-stream.
            String type = name.endsWith(".xml") ? "text/xml" : name.endsWith(".html") ? "text/html"
                    : name.endsWith(".mp3") ? "audio/mpeg" : name.endsWith(".wav") ? "audio/wav" : "application/octet-stream";
            byte[] body = Files.readAllBytes(file);
            exchange.getResponseHeaders().set("Content-Type", type);
            // The whole file is read first so its exact length can go in the headers before the
            // body is written.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }
}
