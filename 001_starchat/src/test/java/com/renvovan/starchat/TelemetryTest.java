package com.renvovan.starchat;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TelemetryTest extends HostTestBase {

    static HttpServer receiver;
    static final BlockingQueue<String> bodies = new ArrayBlockingQueue<>(10);

    @BeforeAll
    static void up() throws Exception {
        receiver = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        receiver.createContext("/", ex -> {
            bodies.add(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            ex.sendResponseHeaders(204, -1);
            ex.close();
        });
        receiver.start();
        start("settings.yml", "telemetry:\n  enabled: true\n  endpoint: http://127.0.0.1:"
                + receiver.getAddress().getPort() + "/v1/telemetry\n");
    }

    @AfterAll
    static void down() {
        receiver.stop(0);
    }

    @Test
    void telemetrySendPostsAnonymousSnapshotToTheConfiguredEndpoint() throws Exception {
        join("Alex");
        host.line("as Alex hi");
        host.line("starchat telemetry send");
        String body = bodies.poll(10, TimeUnit.SECONDS);
        assertTrue(body != null && body.contains("StandInServer") && body.contains("public_messages"), body);
    }
}
