/*
 * Stand-in for the DRM licence server (the DRMtoday licence proxy and plain Widevine licence
 * URLs). It keeps every licence request it receives (path with query, headers, body) and answers
 * none with a key: no licence can be made here, so each request is refused with 403 and a
 * DRMtoday-style error body.
 */
package com.branovex.stub;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class LicenseServer {

    /**
     * One licence request as received.
     */
    public static final class Request {
        public final String method;
        public final String pathAndQuery;
        public final Map<String, String> headers;
        public final byte[] body;

        Request(String method, String pathAndQuery, Map<String, String> headers, byte[] body) {
            this.method = method;
            this.pathAndQuery = pathAndQuery;
            this.headers = headers;
            this.body = body;
        }
    }

    private final HttpServer server;
    private final List<Request> requests = Collections.synchronizedList(new ArrayList<Request>());

    private LicenseServer(HttpServer server) {
        this.server = server;
    }

    /**
     * Starts the stand-in on 127.0.0.1 at the given port (0 picks a free one).
     */
    public static LicenseServer start(int port) throws IOException {
        HttpServer httpServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        final LicenseServer stub = new LicenseServer(httpServer);
        httpServer.createContext("/", exchange -> {
            Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            exchange.getRequestHeaders().forEach((k, v) -> headers.put(k, v.isEmpty() ? "" : v.get(0)));
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) {
                byte[] buffer = new byte[4096];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    body.write(buffer, 0, read);
                }
            }
            stub.requests.add(new Request(exchange.getRequestMethod(), exchange.getRequestURI().toString(), headers, body.toByteArray()));
            byte[] answer = "{\"error\":\"no licence available\"}".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(403, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        httpServer.start();
        return stub;
    }

    /**
     * The base URL of the stand-in, e.g. for a DRMtoday environment or a Widevine licence URL.
     */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public List<Request> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    public void stop() {
        server.stop(0);
    }
}
