/*
 * Stand-in for the vendor's licence server: a local HTTP server that answers every activation
 * (POST v1/licenses/activate) with 403 {"status":"denied"}. Runs point the licence-server setting
 * at it. Start: java -cp server-stubs-host.jar org.bukkit.host.LicenseServer [port]
 */
package org.bukkit.host;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import com.sun.net.httpserver.HttpServer;

public final class LicenseServer {

    private LicenseServer() {}

    /** Starts it on 127.0.0.1 (port 0 picks a free one); the caller stops it. */
    public static HttpServer start(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", exchange -> {
            byte[] body = "{\"status\":\"denied\"}".getBytes(StandardCharsets.UTF_8);
            int code = exchange.getRequestURI().getPath().endsWith("/v1/licenses/activate") ? 403 : 404;
            exchange.getRequestBody().readAllBytes();
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(code, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        http.start();
        return http;
    }

    public static void main(String[] args) throws IOException {
        HttpServer http = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println("Licence server stand-in (always refuses) on http://127.0.0.1:" + http.getAddress().getPort() + "/");
    }
}
