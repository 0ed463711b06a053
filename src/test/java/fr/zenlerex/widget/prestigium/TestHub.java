/*
 * The tests' hub: a loopback HTTP server that answers every request with the code and body set
 * last and keeps each request's path and query. Loading it points Cfg.HUB at it, so the tests
 * touch it before Cfg.
 */
package fr.zenlerex.widget.prestigium;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

final class TestHub {
    static volatile int code;
    static volatile String body;
    static final List<String> requests = new CopyOnWriteArrayList<>();

    static {
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", ex -> {
                requests.add(ex.getRequestURI().toString());
                byte[] b = body.getBytes(StandardCharsets.UTF_8);
                ex.sendResponseHeaders(code, b.length > 0 ? b.length : -1);
                try (OutputStream out = ex.getResponseBody()) { out.write(b); }
            });
            server.start();
            System.setProperty("hub", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /** Sets the next answers and forgets the requests seen so far. */
    static void answer(int code, String body) {
        TestHub.code = code;
        TestHub.body = body;
        requests.clear();
    }
}
