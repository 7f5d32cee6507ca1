/*
 * Serves, on a free loopback port, the text a test's function gives for each request path and
 * query, with a 404 when the function returns null; close() stops the server.
 */
package ru.melsania.newark;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.function.Function;

/**
 * Serves the text that a test gives for each address (path and query) on a free local port.
 */
final class TextServer implements AutoCloseable {
    private final HttpServer server;

    TextServer(Function<String, String> answer) throws IOException {
        // Port 0 lets the system choose a free port, and binding to loopback keeps the server off
        // other interfaces.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String text = answer.apply(exchange.getRequestURI().toString());
            byte[] body = text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8);
            // A null answer becomes a 404. A length of -1 tells HttpServer there is no body, which
            // holds for null and for empty text.
            exchange.sendResponseHeaders(text == null ? 404 : 200, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    String url(String path) {
        // The port is read back from the bound address, since the one asked for was 0.
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
