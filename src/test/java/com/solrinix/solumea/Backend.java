/*
 * Runs an HTTP server on the loopback interface that answers every request with 204 and no body
 * after storing its path, Authorization header and UTF-8 body. Tests point the app at url(), then
 * take requests in arrival order with next(), or use assertNothing() to check that none arrived.
 */
package com.solrinix.solumea;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The app's backend, on loopback: records each request it gets. */
final class Backend {

    record Request(String path, String authorization, String body) {}

    /**
     * Filled on the server's thread and read on the test thread.
     */
    final List<Request> requests = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    Backend() throws IOException {
        // Port 0 lets the system pick a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            requests.add(new Request(exchange.getRequestURI().getPath(),
                    exchange.getRequestHeaders().getFirst("Authorization"),
                    new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            // A length of -1 sends no response body.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
    }

    String url() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    Request next() {
        WebLayer.await(() -> !requests.isEmpty());
        return requests.remove(0);
    }

    /** Waits a while and checks that nothing came. */
    void assertNothing() throws InterruptedException {
        Thread.sleep(300);
        if (!requests.isEmpty()) throw new AssertionError("unexpected " + requests);
    }

    void stop() {
        server.stop(0);
    }
}
