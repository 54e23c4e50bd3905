/*
 * Runs the JDK's HttpServer on a free loopback port and puts its base address in the store.server
 * system property. Every request is matched by its whole query string and answered with the body a
 * test put in bodies, and every request is recorded. Tests create it in @Before and stop it in
 * @After. The static helpers build product JSON and drive Robolectric's paused main looper while
 * real background threads run.
 */
package com.synolix.niraliprakashan;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

/**
 * The store's server for the tests, on 127.0.0.1: each route answers the body that the test sets,
 * or 500 when it has none; image paths get a cover from stubs/images. It records each request.
 */
public class TestServer {

    /**
     * These are complete query strings, because routing uses the entire query.
     */
    public static final String TOP_SOLD = "route=product/listing/topSoldProducts";
    public static final String CATEGORIES = "route=account/applogin/getCategoriesList";

    /**
     * A concurrent map, because the handler thread reads it while tests change it.
     */
    public final Map<String, String> bodies = new ConcurrentHashMap<>();
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private final HttpServer server;

    public TestServer() throws IOException {
        // Port 0 lets the system pick a free port; a backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // A request with no query, such as an image path, becomes route "null" through
            // String.valueOf.
            String route = String.valueOf(exchange.getRequestURI().getQuery());
            // Each request is recorded as "query body", e.g. TOP_SOLD + " customer_id=42&...".
            requests.add(route + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String body = bodies.get(route);
            // Any path under /image/ gets the same cover file, whatever its name or query.
            byte[] bytes = exchange.getRequestURI().getPath().startsWith("/image/") ? Files.readAllBytes(Paths.get("stubs/images/book101.png"))
                    : body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            // The status is 500 only when nothing is sent. Length -1 means no body, so a body of
            // "" gets 200 with an empty response.
            exchange.sendResponseHeaders(body == null && bytes.length == 0 ? 500 : 200, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        // The port is only known after binding, so it is read here.
        System.setProperty("store.server", "http://127.0.0.1:" + server.getAddress().getPort());
    }

    public int count(String route) {
        synchronized (requests) {
            // Streaming a synchronizedList needs its lock held by hand. Matching route plus a
            // space keeps one route from counting requests to a longer route that starts with the
            // same text.
            return (int) requests.stream().filter(r -> r.startsWith(route + " ")).count();
        }
    }

    public void stop() {
        server.stop(0);
        // Cleared so later code does not see the address of a stopped server.
        System.clearProperty("store.server");
    }

    /** A JSON array of n top-sold products, ids 1 to n. */
    public static String products(int n) {
        StringBuilder json = new StringBuilder("[");
        for (int i = 1; i <= n; i++) {
            // Each product_id carries a leading space, e.g. " 3", and its image sits under an
            // /image/ path.
            json.append(i > 1 ? "," : "").append("{\"product_id\":\" ").append(i).append("\",\"image\":\"https://www.bookstore.example/image/b").append(i)
                    .append(".png\",\"name\":\"Book ").append(i).append("\",\"price_1\":\"₹1").append(i).append("\",\"price_2\":\"₹2").append(i)
                    .append("\",\"href\":\"https://www.bookstore.example/p").append(i).append("\"}");
        }
        return json.append("]").toString();
    }

    /** Runs the main looper, with the background threads going on, until the condition holds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds of 10 ms, about 5 seconds. If the condition still fails, the assertion
        // below fails the test.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Lets the background tasks of a step finish where no outcome can be waited for. */
    public static void settle() throws InterruptedException {
        // A fixed 30 rounds, about 300 ms of both looper and wall time.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }
}
