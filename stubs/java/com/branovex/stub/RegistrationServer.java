/*
 * Stand-in for the player SDK vendor's registration (licence) server, which the player asks
 * with its licence key (header CL-KEY) before every playback. This stand-in keeps the request
 * headers it received and always refuses: 403, "licence key not accepted". It listens on
 * 127.0.0.1 only; point PlayerSDK.registrationUrl at url().
 */
package com.branovex.stub;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class RegistrationServer {

    private final HttpServer server;
    private final List<Map<String, String>> requests = Collections.synchronizedList(new ArrayList<Map<String, String>>());

    private RegistrationServer(HttpServer server) {
        this.server = server;
    }

    /**
     * Starts the stand-in on 127.0.0.1 at the given port (0 picks a free one).
     */
    public static RegistrationServer start(int port) throws IOException {
        HttpServer httpServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        final RegistrationServer stub = new RegistrationServer(httpServer);
        httpServer.createContext("/r/register/", exchange -> {
            Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            exchange.getRequestHeaders().forEach((k, v) -> headers.put(k, v.isEmpty() ? "" : v.get(0)));
            stub.requests.add(headers);
            byte[] body = "licence key not accepted".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(403, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        httpServer.start();
        return stub;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/r/register/";
    }

    /**
     * The headers of each registration received so far, in order.
     */
    public List<Map<String, String>> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    public void stop() {
        server.stop(0);
    }
}
