// Stand-in for the app's audio host, for runs of the program: a small HTTP server that serves
// the files of one folder, .mp3 files as audio/mpeg, and answers 404 for anything else.
//
//     java stubs/AudioServer.java [port] [dir]      (defaults: 8089 and stubs/audio)

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class AudioServer {
    public static void main(String[] args) throws IOException {
        final int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        final File dir = new File(args.length > 1 ? args[1] : "stubs/audio");
        final HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", exchange -> serve(exchange, dir));
        server.start();
        System.out.println("Serving " + dir.getAbsolutePath() + " at http://localhost:" + port + "/");
    }

    private static void serve(HttpExchange exchange, File dir) throws IOException {
        final String name = exchange.getRequestURI().getPath().substring(1);
        final File file = new File(dir, name);
        try (OutputStream out = exchange.getResponseBody()) {
            if (name.endsWith(".mp3") && !name.contains("/") && file.isFile()) {
                final byte[] audio = Files.readAllBytes(file.toPath());
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                exchange.sendResponseHeaders(200, audio.length);
                out.write(audio);
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
        }
    }
}
