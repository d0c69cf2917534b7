package com.renvovan.starchat.automod.libs.licensing;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Base64;
import java.util.logging.Logger;

import org.bukkit.host.LicenseServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Keys are made here for the test alone; no product key exists. */
class LicenseClientTest {

    private static final String KEY = "SCA-AAAA-BBBB-CCCC-DDDD";

    @TempDir
    Path dir;

    private static KeyPair keys() throws Exception {
        return KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
    }

    private static String pub(KeyPair kp) {
        return Base64.getEncoder().encodeToString(kp.getPublic().getEncoded());
    }

    private static String token(PrivateKey key, String instance, long exp) throws Exception {
        long now = System.currentTimeMillis() / 1000;
        String body = "{\"v\":1,\"lid\":7,\"product\":\"automod\",\"instance\":\"" + instance
                + "\",\"kind\":\"paid\",\"iat\":" + now + ",\"exp\":" + exp + ",\"refresh\":" + (now + 3600) + "}";
        Signature s = Signature.getInstance("Ed25519");
        s.initSign(key);
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        s.update(bytes);
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        return b64.encodeToString(bytes) + "." + b64.encodeToString(s.sign());
    }

    private static LicenseClient.Status await(LicenseClient c) throws InterruptedException {
        for (int i = 0; i < 200 && "starting".equals(c.status().detail()); i++) Thread.sleep(25);
        return c.status();
    }

    @Test
    void activationSignedByTheServerKeyIsValid() throws Exception {
        KeyPair kp = keys();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/v1/licenses/activate", ex -> {
            JsonObject req = JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            byte[] out;
            try {
                out = ("{\"token\":\"" + token(kp.getPrivate(), req.get("instanceId").getAsString(),
                        System.currentTimeMillis() / 1000 + 86400) + "\"}").getBytes(StandardCharsets.UTF_8);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            ex.sendResponseHeaders(200, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        server.start();
        LicenseClient c = new LicenseClient(Logger.getLogger("t"), dir, "automod", KEY, "2.0.0", pub(kp),
                "http://127.0.0.1:" + server.getAddress().getPort(), s -> { });
        try {
            c.start();
            assertEquals(LicenseClient.State.VALID, await(c).state());
        } finally {
            c.stop();
            server.stop(0);
        }
    }

    @Test
    void theLicenceServerStandInRefusesActivation() throws Exception {
        HttpServer server = LicenseServer.start(0);
        LicenseClient c = new LicenseClient(Logger.getLogger("t"), dir, "automod", KEY, "2.0.0", pub(keys()),
                "http://127.0.0.1:" + server.getAddress().getPort(), s -> { });
        try {
            c.start();
            LicenseClient.Status s = await(c);
            assertEquals(LicenseClient.State.DENIED, s.state());
            assertEquals("denied", s.detail());
        } finally {
            c.stop();
            server.stop(0);
        }
    }

    @Test
    void malformedKeyNeverContactsTheServer() throws Exception {
        LicenseClient c = new LicenseClient(Logger.getLogger("t"), dir, "automod", "FREE", "2.0.0", pub(keys()),
                "http://127.0.0.1:1", s -> { });
        c.start();
        assertEquals(LicenseClient.State.NO_KEY, c.status().state());
    }

    @Test
    void verifierRejectsForeignSignaturesExpiredTokensAndOtherInstances() throws Exception {
        KeyPair kp = keys();
        TokenVerifier v = new TokenVerifier(pub(kp));
        long now = System.currentTimeMillis() / 1000;
        assertEquals(null, v.verify(token(kp.getPrivate(), "i1", now + 60), "automod", "i1", now).error());
        assertEquals("signature", v.verify(token(keys().getPrivate(), "i1", now + 60), "automod", "i1", now).error());
        assertEquals("expired", v.verify(token(kp.getPrivate(), "i1", now - 1), "automod", "i1", now).error());
        assertEquals("instance", v.verify(token(kp.getPrivate(), "i2", now + 60), "automod", "i1", now).error());
    }
}
