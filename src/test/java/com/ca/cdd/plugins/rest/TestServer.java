/*
 * Runs a small JDK HttpServer on the loopback address for tests. Every request is recorded as an
 * Exchange before the supplied function picks the Reply. The server starts in the constructor and
 * is stopped by close, so tests use it in try-with-resources. Tests read the recorded exchanges
 * from their own thread while the server's handler thread adds to them.
 */
package com.ca.cdd.plugins.rest;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

/**
 * An HTTP server on the loopback address that records each request and answers as it is told.
 */
public final class TestServer implements AutoCloseable {

    public record Exchange(String method, URI uri, Headers headers, String body) {
    }

    /** headers: name, value, name, value... */
    public record Reply(int code, String body, String... headers) {
    }

    /**
     * A copy-on-write list lets the test thread read exchanges while the server thread appends to
     * it.
     */
    public final List<Exchange> exchanges = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public TestServer(Function<Exchange, Reply> answer) throws IOException {
        // Port 0 lets the system pick a free port, which url() later reads back.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", http -> {
            // The request body is read in full before the answer function runs, so a request
            // without a body is recorded as an empty string.
            Exchange exchange = new Exchange(http.getRequestMethod(), http.getRequestURI(), http.getRequestHeaders(),
                    new String(http.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            exchanges.add(exchange);
            Reply reply = answer.apply(exchange);
            // Reply headers come in name/value pairs, so an odd count would fail on the missing
            // value.
            for (int i = 0; i < reply.headers().length; i += 2) {
                http.getResponseHeaders().add(reply.headers()[i], reply.headers()[i + 1]);
            }
            byte[] body = reply.body().getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells HttpServer there is no body; a HEAD reply never gets one, even
            // when the Reply carries text.
            boolean noBody = body.length == 0 || "HEAD".equals(exchange.method());
            http.sendResponseHeaders(reply.code(), noBody ? -1 : body.length);
            if (!noBody) {
                http.getResponseBody().write(body);
            }
            http.close();
        });
        server.start();
    }

    public static TestServer answering(int code, String body) throws IOException {
        return new TestServer(exchange -> new Reply(code, body));
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public Exchange last() {
        // Fails with an index error when no request has been recorded yet.
        return exchanges.get(exchanges.size() - 1);
    }

    @Override
    public void close() {
        // A delay of 0 stops the server at once, without waiting for open exchanges to finish.
        server.stop(0);
    }
}
