/*
 * Answers test HTTP requests from a JDK HttpServer bound to loopback at a port the system picks.
 * The constructor starts the server on a cached thread pool, url builds addresses from the port
 * actually bound, and close stops the server and then the pool. handle maps each request path to
 * one of four answers and always closes the exchange, also when the client drops the connection.
 */
package com.dorrizo.petterapps.music;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * In-process HTTP server for tests, on 127.0.0.1 at a free port. "/NAME" serves stubs/audio/NAME
 * as audio/mpeg, "/page.html" answers text/html, "/slow.mp3" streams audio bytes slowly (100
 * bytes every 50 ms, about 10 s in all) and anything else is 404.
 */
public class TestAudioServer {
    private final HttpServer server;
    /**
     * A cached pool gives each exchange its own thread, so a slow.mp3 stream lasting about 10 s
     * does not hold up other requests.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();

    public TestAudioServer() throws IOException {
        // Port 0 lets the system choose a free port, and a backlog of 0 asks for the system
        // default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + (path.startsWith("/") ? "" : "/") + path;
    }

    public void close() {
        // stop(0) does not wait for open exchanges; shutdownNow then interrupts handler threads,
        // such as one sleeping in the slow stream, which ends in the catch below.
        server.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException {
        // Drops the leading slash; a request for "/" gives an empty name, which falls through to
        // 404.
        final String name = exchange.getRequestURI().getPath().substring(1);
        final File file = new File("stubs/audio", name);
        try (OutputStream out = exchange.getResponseBody()) {
            if (name.equals("page.html")) {
                final byte[] page = "<html><body>Not audio</body></html>".getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
                exchange.sendResponseHeaders(200, page.length);
                out.write(page);
            } else if (name.equals("slow.mp3")) {
                final byte[] audio = Files.readAllBytes(new File("stubs/audio/morning-walk.mp3").toPath());
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                // A length of 0 sends the body chunked with no length given, so the client gets
                // each slice as it is flushed.
                exchange.sendResponseHeaders(200, 0);
                for (int i = 0; i < 200; i++) {
                    // The modulus keeps each 100-byte slice inside the file: with 1000 bytes,
                    // offsets run 0, 100, … 800 and wrap to 0 at i = 9. The file must be longer
                    // than 100 bytes.
                    out.write(audio, (i * 100) % (audio.length - 100), 100);
                    out.flush();
                    Thread.sleep(50);
                }
            } else if (!name.isEmpty() && !name.contains("/") && file.isFile()) {
                final byte[] audio = Files.readAllBytes(file.toPath());
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                exchange.sendResponseHeaders(200, audio.length);
                out.write(audio);
            } else {
                // A length of -1 sends no body.
                exchange.sendResponseHeaders(404, -1);
            }
        } catch (IOException | InterruptedException e) {
            // The client went away: a cancelled download
        } finally {
            exchange.close();
        }
    }
}
