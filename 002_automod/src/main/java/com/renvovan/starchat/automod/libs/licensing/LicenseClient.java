/*
 * Drives licence activation for one product. `start` loads or creates a persistent instance id,
 * rejects a malformed key, and marks the licence VALID at once if a cached token still verifies.
 * It then starts a single daemon scheduler that runs `refreshLoop`. Each pass calls `refreshOnce`,
 * which posts the key and instance id to the server and maps the response to a state. The returned
 * minutes schedule the next pass. `status` is volatile and is only changed through `set`, which
 * notifies the listener when the state changes. `refreshNow` and `stop` do nothing before `start`
 * has created the executor.
 */
package com.renvovan.starchat.automod.libs.licensing;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * LicenseClient -- owns the activation loop: activate online against the
 * licence server, verify the signed token, cache it, and re-activate on the
 * refresh cadence. Network failures keep a valid state until the cached
 * token expires.
 */
public final class LicenseClient {

    public enum State {
        VALID, // verified token in hand
        UNVERIFIED, // no verified token, server unreachable
        NO_KEY, // key blank or malformed
        DENIED, // server refused the key
        INSTANCE_LIMIT // 409 from the server
    }

    public record Status(State state, String detail, TokenVerifier.Payload payload) {
        public boolean active() {
            return state == State.VALID;
        }
    }

    /** Dashed Crockford-style keys with the SCA- prefix. */
    public static final Pattern KEY_RE =
            Pattern.compile("^SCA-[A-HJ-NP-Z2-9]{4}-[A-HJ-NP-Z2-9]{4}-[A-HJ-NP-Z2-9]{4}-[A-HJ-NP-Z2-9]{4}$");

    /**
     * Minutes; it is also the cap on the delay between successful refreshes.
     */
    private static final long PERIODIC_REFRESH_MIN = 360; // 6h

    private final Logger logger;
    private final String product;
    private final String key;
    private final String version;
    private final URI apiBase;
    private final Path tokenFile;
    private final Path instanceFile;
    private final TokenVerifier verifier;
    private final Consumer<Status> onChange;

    /**
     * Created in `start` only after the key passes `KEY_RE`, so it stays null for NO_KEY.
     */
    private ScheduledExecutorService executor;
    private HttpClient http;
    private volatile String instanceId;
    private volatile Status status = new Status(State.UNVERIFIED, "starting", null);
    /**
     * Consecutive transient failures; it drives the backoff length and goes back to 0 after a
     * verified token.
     */
    private volatile int failures = 0;

    public LicenseClient(Logger logger, Path dataFolder, String product, String key,
                         String version, String publicKeyB64, String apiBase,
                         Consumer<Status> onChange) {
        this.logger = logger;
        this.product = product;
        // A null key becomes empty and so falls into NO_KEY. Uppercasing lets a lowercase key in
        // the config still match `KEY_RE`.
        this.key = key == null ? "" : key.trim().toUpperCase();
        this.version = version;
        // Without the trailing slash, `resolve` would replace the last path segment: a base ending
        // in `/api` would lose `api`.
        this.apiBase = URI.create(apiBase.endsWith("/") ? apiBase : apiBase + "/");
        this.tokenFile = dataFolder.resolve("license.token");
        this.instanceFile = dataFolder.resolve(".instance-id");
        this.verifier = new TokenVerifier(publicKeyB64);
        this.onChange = onChange;
    }

    public Status status() {
        return status;
    }

    public String instanceId() {
        return instanceId;
    }

    /**
     * Checks the key, loads the cached token on the calling thread, then
     * starts the refresh loop in the background. A missing or malformed key
     * stops here without starting the loop.
     */
    public void start() {
        // Done before the key check, so `instanceId()` is set even when the licence is NO_KEY.
        instanceId = loadOrCreateInstanceId();
        // Requires `SCA-` and four dashed groups of four characters drawn from A to Z and 2 to 9,
        // excluding I, O, 0 and 1.
        if (!KEY_RE.matcher(key).matches()) {
            set(new Status(State.NO_KEY, key.isEmpty()
                    ? "license-key is empty" : "license-key has the wrong format", null));
            return;
        }
        // Warm start from the cached token, but only while it still verifies.
        try {
            if (Files.exists(tokenFile)) {
                String cached = Files.readString(tokenFile, StandardCharsets.UTF_8).trim();
                // The cached token is bound to this instance id and the current time. A token from
                // another instance or an expired one leaves the starting UNVERIFIED state for the
                // loop to settle.
                TokenVerifier.Result r = verifier.verify(
                        cached, product, instanceId, now());
                if (r.ok()) set(new Status(State.VALID, "cached token", r.payload()));
            }
        } catch (IOException e) {
            // Unreadable cache is not worth failing startup over.
        }

        http = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(6))
                .followRedirects(HttpClient.Redirect.NEVER)
                .build();
        executor = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "StarChat-License-" + product);
            t.setDaemon(true);
            return t;
        });
        // The first activation runs at once on the scheduler thread, and `start` returns without
        // waiting for it.
        executor.execute(this::refreshLoop);
    }

    public void stop() {
        if (executor == null) return;
        // Interrupts an in-flight request. `refreshOnce` then returns, and the `isShutdown` check
        // in `refreshLoop` stops any rescheduling.
        executor.shutdownNow();
        try {
            executor.awaitTermination(2, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Re-activate now (e.g. after the admin fixes the key in config). */
    public void refreshNow() {
        // A one-off attempt on the scheduler thread. Its returned delay is discarded, and the loop
        // keeps its own schedule.
        if (executor != null) executor.execute(this::refreshOnce);
    }

    private void refreshLoop() {
        long nextMin;
        try {
            nextMin = refreshOnce();
        } catch (Throwable t) {
            // Any unexpected error, including a missing field in a signed payload, retries after
            // 30 minutes instead of ending the loop.
            nextMin = 30;
        }
        // Checked so a pass that ends after `stop` does not try to schedule more work on a
        // shut-down executor.
        if (executor != null && !executor.isShutdown()) {
            executor.schedule(this::refreshLoop, nextMin, TimeUnit.MINUTES);
        }
    }

    /** One activation attempt. Returns minutes until the next attempt. */
    long refreshOnce() {
        JsonObject body = new JsonObject();
        body.addProperty("key", key);
        body.addProperty("product", product);
        body.addProperty("instanceId", instanceId);
        body.addProperty("pluginVersion", version);

        try {
            HttpRequest req = HttpRequest.newBuilder(apiBase.resolve("v1/licenses/activate"))
                    .timeout(Duration.ofSeconds(10))
                    .header("Content-Type", "application/json")
                    .header("User-Agent", "StarChat-" + product + "/" + version)
                    .POST(HttpRequest.BodyPublishers.ofString(
                            body.toString(), StandardCharsets.UTF_8))
                    .build();
            // Blocks the single scheduler thread: up to 6 seconds to connect and 10 seconds for
            // the response.
            HttpResponse<String> res = http.send(req, HttpResponse.BodyHandlers.ofString());

            int code = res.statusCode();
            // Null for a non-JSON or non-object body, which is why each branch below checks `json`
            // before reading fields.
            JsonObject json = parse(res.body());
            if (code == 200 && json != null && json.has("token")) {
                String token = json.get("token").getAsString();
                TokenVerifier.Result r = verifier.verify(token, product, instanceId, now());
                if (!r.ok()) {
                    // A token we can't verify is not a licence verdict --
                    // treat it like a transient failure.
                    logger.warning("Licence server returned a token that failed verification ("
                            + r.error() + ")");
                    return backoff();
                }
                writeAtomically(token);
                failures = 0;
                set(new Status(State.VALID, "verified", r.payload()));
                // Both values are epoch seconds. A refresh two hours away gives 7200 / 60 = 120
                // minutes. A time already past goes negative and is clamped up to 30.
                long untilRefresh = r.payload().refreshAt() - now();
                return Math.max(30, Math.min(PERIODIC_REFRESH_MIN, untilRefresh / 60));
            }

            if (code == 403) {
                String why = json != null && json.has("status")
                        ? json.get("status").getAsString() : "denied";
                // The cache is removed so a restart cannot warm-start as VALID from a token the
                // server has since refused.
                deleteCache();
                set(new Status(State.DENIED, why, null));
                return PERIODIC_REFRESH_MIN;
            }
            // The cached token is left in place here, and a 400 below also keeps it.
            if (code == 409) {
                set(new Status(State.INSTANCE_LIMIT,
                        json != null && json.has("max")
                                ? "max " + json.get("max").getAsInt() + " servers"
                                : "instance limit", null));
                return 60; // retry hourly
            }
            if (code == 400) {
                set(new Status(State.DENIED,
                        json != null && json.has("error")
                                ? json.get("error").getAsString() : "bad request", null));
                return PERIODIC_REFRESH_MIN;
            }
            // 429 / 5xx / whatever -- transient, keep current state.
            return backoff();
        } catch (IOException e) {
            return backoff();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            // The interrupt flag is restored so the executor can see it during shutdown.
            return 30;
        }
    }

    /** Transient failure: a valid state is kept until its cached token expires. */
    private long backoff() {
        // Shift 1 gives 2 and shift 6 gives 64, clamped to 60. Failures beyond six stay at shift
        // 6.
        failures++;
        Status cur = status;
        // A VALID state survives outages until the token's own expiry. DENIED and INSTANCE_LIMIT
        // are left unchanged, since a network error says nothing new about them. Any other state
        // becomes UNVERIFIED.
        if (cur.state() == State.VALID && cur.payload() != null) {
            if (now() >= cur.payload().expiresAt()) {
                set(new Status(State.UNVERIFIED,
                        "cached token expired and licence server unreachable", null));
            }
        } else if (cur.state() != State.DENIED && cur.state() != State.INSTANCE_LIMIT) {
            set(new Status(State.UNVERIFIED, "licence server unreachable, retrying", null));
        }
        return Math.min(60, 1L << Math.min(failures, 6)); // 2,4,8,16,32,60
    }

    private void set(Status s) {
        Status prev = status;
        // The new status is published before the listener runs, and the listener runs on the
        // caller's thread, which is the scheduler for refreshes. It is called only when the state
        // enum changes, not for a new detail text.
        status = s;
        if (prev.state() != s.state()) {
            try {
                onChange.accept(s);
            } catch (Throwable t) {
                // A failing listener is logged so it cannot stop the refresh loop.
                logger.warning("Licence state listener failed: " + t);
            }
        }
    }

    private String loadOrCreateInstanceId() {
        try {
            if (Files.exists(instanceFile)) {
                String id = Files.readString(instanceFile, StandardCharsets.UTF_8).trim();
                // Throws on malformed contents, which lands in the catch and yields a fresh id
                // without rewriting the file.
                UUID.fromString(id); // validate
                return id;
            }
            // Written to disk so the server presents the same instance id across restarts, and
            // cached tokens bound to it keep verifying.
            String id = UUID.randomUUID().toString();
            Files.createDirectories(instanceFile.getParent());
            Files.writeString(instanceFile, id, StandardCharsets.UTF_8);
            return id;
        } catch (Exception e) {
            // Unreadable or unwritable data folder: fall back to an ephemeral id.
            return UUID.randomUUID().toString();
        }
    }

    private void writeAtomically(String token) {
        try {
            Files.createDirectories(tokenFile.getParent());
            Path tmp = tokenFile.resolveSibling("license.token.tmp");
            // Writing to a temp file and then moving it means the token file holds either the old
            // token or the complete new one. If the filesystem rejects an atomic move, the cache
            // is simply not updated.
            Files.writeString(tmp, token, StandardCharsets.UTF_8);
            Files.move(tmp, tokenFile, StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            logger.fine("Could not cache licence token: " + e);
        }
    }

    private void deleteCache() {
        try {
            Files.deleteIfExists(tokenFile);
        } catch (IOException ignored) {
        }
    }

    private static JsonObject parse(String s) {
        try {
            return JsonParser.parseString(s).getAsJsonObject();
        } catch (Exception e) {
            return null;
        }
    }

    private static long now() {
        // Epoch seconds, the unit the token timestamps use.
        return System.currentTimeMillis() / 1000;
    }
}
