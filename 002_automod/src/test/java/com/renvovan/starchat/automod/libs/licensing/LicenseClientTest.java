/*
 * Tests the licence client against a local licence server on a free port, and checks the token
 * verifier with no network at all. The public key handed to the client always comes from a freshly
 * generated pair, so only refusal paths are covered: a denial from the server, a malformed key,
 * and a signature from a different key.
 */
package com.renvovan.starchat.automod.libs.licensing;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sun.net.httpserver.HttpServer;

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

/** Tests the licence check from outside: no key it trusts is made here. */
class LicenseClientTest {

    private static final String KEY = "SCA-AAAA-BBBB-CCCC-DDDD";

    @TempDir
    Path dir;

    /**
     * Each call makes an unrelated pair, which the verifier test relies on to get a mismatched
     * key.
     */
    private static KeyPair keys() throws Exception {
        return KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
    }

    private static String pub(KeyPair kp) {
        // The X.509-encoded public key in standard Base64, the form the client and verifier take.
        return Base64.getEncoder().encodeToString(kp.getPublic().getEncoded());
    }

    /**
     * Builds a token: a JSON body and its Ed25519 signature, each in URL-safe Base64 without
     * padding, joined by a dot. Times are in seconds, and refresh is set one hour after now.
     */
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
        // Polls every 25 ms, at most 200 times (about 5 s), while the client still reports
        // "starting".
        for (int i = 0; i < 200 && "starting".equals(c.status().detail()); i++) Thread.sleep(25);
        return c.status();
    }

    @Test
    void theLicenceServerStandInRefusesActivation() throws Exception {
        // Port 0 lets the system pick a free port, which is read back for the URL.
        HttpServer server = LicenseServer.start(0);
        LicenseClient c = new LicenseClient(Logger.getLogger("t"), dir, "automod", KEY, "2.0.0", pub(keys()),
                "http://127.0.0.1:" + server.getAddress().getPort(), s -> { });
        try {
            c.start();
            LicenseClient.Status s = await(c);
            assertEquals(LicenseClient.State.DENIED, s.state());
            assertEquals("denied", s.detail());
        } finally {
            // Stops both the client and the server even when an assertion fails.
            c.stop();
            server.stop(0);
        }
    }

    @Test
    void malformedKeyNeverContactsTheServer() throws Exception {
        // "FREE" does not fit the key pattern. The test expects NO_KEY straight after start,
        // without polling.
        LicenseClient c = new LicenseClient(Logger.getLogger("t"), dir, "automod", "FREE", "2.0.0", pub(keys()),
                "http://127.0.0.1:1", s -> { });
        c.start();
        assertEquals(LicenseClient.State.NO_KEY, c.status().state());
    }

    @Test
    void verifierRejectsATokenNotSignedByTheConfiguredKey() throws Exception {
        TokenVerifier v = new TokenVerifier(pub(keys()));
        long now = System.currentTimeMillis() / 1000;
        // The token names the right product and instance and expires 60 s after now, yet it is
        // signed by another pair. The expected error is therefore "signature".
        assertEquals("signature", v.verify(token(keys().getPrivate(), "i1", now + 60), "automod", "i1", now).error());
    }
}
