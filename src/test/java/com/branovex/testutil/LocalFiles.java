package com.branovex.testutil;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Serves stubs/backend/files on 127.0.0.1 for the SDK's tests, as the backend replacement does at
 * /files/.
 */
public final class LocalFiles {

    private final HttpServer server;

    private LocalFiles(HttpServer server) {
        this.server = server;
    }

    public static LocalFiles start() throws IOException {
        final File root = new File("stubs/backend/files").getAbsoluteFile();
        // Port 0 leaves the choice of a free port to the system; url() reads the chosen port back.
        HttpServer httpServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        httpServer.createContext("/files/", exchange -> {
            File file = new File(root, exchange.getRequestURI().getPath().substring("/files/".length()));
            // Answers 404 with no body when the canonical path falls outside the root folder or is
            // not a regular file.
            if (!file.getCanonicalPath().startsWith(root.getCanonicalPath()) || !file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            // The whole file is read into memory so its length can be sent as the content length
            // before the body.
            byte[] data = Files.readAllBytes(file.toPath());
            exchange.sendResponseHeaders(200, data.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(data);
            }
        });
        httpServer.start();
        return new LocalFiles(httpServer);
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/files/" + path;
    }

    public void stop() {
        // A delay of 0 stops the server without waiting for open exchanges.
        server.stop(0);
    }
}
