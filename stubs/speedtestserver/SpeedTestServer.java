/*
 * Serves speed-test requests from one HTTP server whose handlers run on a cached thread pool,
 * which stop shuts down after the server. Downloads send zero bytes in 64 KiB chunks, capped at
 * 256 MiB, and a missing, non-numeric or non-positive size gives a reply with no body; uploads add
 * their body length to a shared atomic total. Every reply but a download drains the request body,
 * then sends a fixed UTF-8 text with its exact length.
 */
package speedtestserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the speed-test service, which can't be had here: a small HTTP server for this
 * machine. GET /servers lists the servers (this one, named by the address it was reached at),
 * GET /latency answers at once, GET /download?size=N sends N bytes, POST /upload takes a body and
 * counts what it receives, and any other path answers a short page.
 * Run: java -cp target/classes speedtestserver.SpeedTestServer [port] (18765 by default, the
 * port of the app's na_server_url).
 */
public class SpeedTestServer {

    public static final int DEFAULT_PORT = 18765;
    private static final long MAX_DOWNLOAD = 256L * 1024 * 1024;

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final AtomicLong received = new AtomicLong();

    public SpeedTestServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(port), 0);
        server.setExecutor(executor);
        server.createContext("/servers", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String url = "http://" + exchange.getRequestHeaders().getFirst("Host");
                answer(exchange, "application/json", "[{\"url\":\"" + url + "\",\"name\":\"Local test server\","
                        + "\"country\":\"This machine\",\"sponsor\":\"Speed-test stand-in\"}]");
            }
        });
        server.createContext("/latency", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange, "text/plain", "pong");
            }
        });
        server.createContext("/download", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                download(exchange);
            }
        });
        server.createContext("/upload", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                long count = drain(exchange.getRequestBody());
                received.addAndGet(count);
                answer(exchange, "text/plain", String.valueOf(count));
            }
        });
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange, "text/plain", "speed-test server");
            }
        });
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** The bytes that uploads have brought so far. */
    public long getReceivedBytes() {
        return received.get();
    }

    private static void download(HttpExchange exchange) throws IOException {
        long size = 0;
        String query = exchange.getRequestURI().getQuery();
        if (query != null && query.startsWith("size=")) {
            try {
                size = Math.min(MAX_DOWNLOAD, Long.parseLong(query.substring(5)));
            } catch (NumberFormatException e) {
                size = 0;
            }
        }
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(200, size > 0 ? size : -1);
        byte[] chunk = new byte[64 * 1024];
        try (OutputStream out = exchange.getResponseBody()) {
            for (long left = size; left > 0; left -= chunk.length) {
                out.write(chunk, 0, (int) Math.min(chunk.length, left));
            }
        }
    }

    private static long drain(InputStream in) throws IOException {
        byte[] buffer = new byte[64 * 1024];
        long count = 0;
        for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
            count += n;
        }
        return count;
    }

    private static void answer(HttpExchange exchange, String type, String body) throws IOException {
        drain(exchange.getRequestBody());
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        new SpeedTestServer(port).start();
        System.out.println("Speed-test server on port " + port);
    }
}
