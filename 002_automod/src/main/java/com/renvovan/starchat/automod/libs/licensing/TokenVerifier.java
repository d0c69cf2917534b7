/*
 * Checks a signed licence token offline and turns it into a `Payload`. The constructor decodes a
 * standard-base64 SPKI key and builds an Ed25519 public key with the JDK's `KeyFactory`, failing
 * fast on bad input. `verify` splits the token at its single dot and URL-base64-decodes both
 * halves. It checks the signature over the raw payload bytes, then parses the JSON and checks the
 * version, product, instance, expiry and issue time in that order. Each rejection returns a short
 * error code in `Result` instead of throwing.
 */
package com.renvovan.starchat.automod.libs.licensing;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

/**
 * TokenVerifier -- verifies `<b64url(payload)>.<b64url(sig)>` offline against
 * an Ed25519 public key (base64 X.509/SPKI DER).
 */
public final class TokenVerifier {

    public record Payload(long licenseId, String product, String instance,
                          String kind, long issuedAt, long expiresAt, long refreshAt) {
    }

    public record Result(Payload payload, String error) {
        public boolean ok() {
            return payload != null;
        }
    }

    private final PublicKey publicKey;

    public TokenVerifier(String spkiDerBase64) {
        try {
            byte[] der = Base64.getDecoder().decode(spkiDerBase64.trim());
            this.publicKey = KeyFactory.getInstance("Ed25519")
                    .generatePublic(new X509EncodedKeySpec(der));
        } catch (Exception e) {
            throw new IllegalArgumentException("Invalid Ed25519 public key", e);
        }
    }

    /** @param nowEpochSec current time in epoch seconds, supplied by the caller. */
    public Result verify(String token, String expectedProduct, String expectedInstance,
                         long nowEpochSec) {
        if (token == null) return new Result(null, "missing");
        int dot = token.indexOf('.');
        // Requires exactly one dot that is not the first character. A token ending in a dot has an
        // empty signature, which then fails as `signature`.
        if (dot <= 0 || dot != token.lastIndexOf('.')) return new Result(null, "format");

        byte[] body;
        byte[] sig;
        try {
            // The URL-safe alphabet is used here, unlike the key in the constructor, and Java's
            // decoder also accepts missing padding.
            body = Base64.getUrlDecoder().decode(token.substring(0, dot));
            sig = Base64.getUrlDecoder().decode(token.substring(dot + 1));
        } catch (IllegalArgumentException e) {
            return new Result(null, "format");
        }

        try {
            Signature s = Signature.getInstance("Ed25519");
            s.initVerify(publicKey);
            s.update(body);
            // The signature is checked over the decoded bytes before any JSON parsing, so unsigned
            // content is never interpreted.
            if (!s.verify(sig)) return new Result(null, "signature");
        } catch (Exception e) {
            return new Result(null, "signature");
        }

        JsonObject o;
        try {
            o = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (Exception e) {
            return new Result(null, "payload");
        }
        // Only payload version 1 is accepted; a missing `v` is rejected the same way.
        if (!o.has("v") || o.get("v").getAsInt() != 1) return new Result(null, "version");

        Payload p = new Payload(
                o.get("lid").getAsLong(),
                o.get("product").getAsString(),
                o.get("instance").getAsString(),
                o.get("kind").getAsString(),
                o.get("iat").getAsLong(),
                o.get("exp").getAsLong(),
                o.get("refresh").getAsLong());

        if (!p.product().equals(expectedProduct)) return new Result(null, "product");
        if (!p.instance().equals(expectedInstance)) return new Result(null, "instance");
        // Expiry is inclusive: a token is rejected in the exact second it expires.
        if (nowEpochSec >= p.expiresAt()) return new Result(null, "expired");
        // Allows up to one day of clock skew. With now at 1000, an `iat` of 87400 passes and 87401
        // is rejected as `clock`.
        if (p.issuedAt() > nowEpochSec + 86400) return new Result(null, "clock");

        return new Result(p, null);
    }
}
