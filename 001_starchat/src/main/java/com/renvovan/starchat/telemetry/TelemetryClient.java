/*
 * Periodically posts an aggregate usage report on a single low-priority daemon thread. start()
 * checks the endpoint scheme, loads or creates the install id and schedules tick, which calls
 * sendOnce and reschedules itself using the minutes it returns. sendOnce drains the shared
 * counters, merges them with a supplied snapshot and the install id, and posts the JSON built by
 * TelemetryPayload. On a transient failure it adds the drained counts back and lengthens the delay
 * through fail(). stop() ends the loop; sendNow queues one extra report on the same thread.
 */
package com.renvovan.starchat.telemetry;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * Background-thread telemetry sender.
 *
 * - Runs on its own daemon executor, apart from the chat pipeline.
 * - Honors {@code Retry-After} on 429, backs off on other failures, and
 *   restores counter deltas when a send fails transiently.
 * - The only persisted value is the random install id.
 */
public final class TelemetryClient {

    public static final String DEFAULT_ENDPOINT = "https://telemetry-hub.example/v1/telemetry";

    /** Delay before the first report, regular period and backoff ceiling, in minutes. */
    static final long FIRST_DELAY_MIN = 5;
    static final long PERIOD_MIN = 30;
    /**
     * fail() doubles the delay from PERIOD_MIN up to this cap: 30, 60, 120, 240, then 360 for
     * every later failure.
     */
    static final long MAX_BACKOFF_MIN = 360; // 6 h recovery ceiling

    /**
     * Accepts only lower-case version-4 UUID text, the form UUID.randomUUID().toString() produces;
     * any other content in the id file is replaced.
     */
    private static final Pattern UUID_RE = Pattern.compile(
            "^[0-9a-f]{8}-[0-9a-f]{4}-4[0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}$");

    private final Logger logger;
    private final URI endpoint;
    private final Path idFile;
    private final Supplier<TelemetryPayload.Snapshot> snapshotSupplier;
    private final TelemetryCounters counters;
    private final String userAgent;

    /**
     * Flipped by start() and stop(); tick checks it both before sending and before rescheduling,
     * so a stop between the two ends the loop.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);
    private ScheduledExecutorService executor;
    private HttpClient http;

    /**
     * Assigned in start(); null until then.
     */
    private String installId;
    /**
     * Minutes of the current failure backoff; 0 means the next failure starts at PERIOD_MIN, and
     * any 2xx response resets it.
     */
    private volatile long backoffMin = 0;            // 0 = healthy cadence
    private volatile int consecutiveFailures = 0;
    /**
     * Stays 0 until the first 2xx response.
     */
    private volatile long lastSuccessEpochMs = 0;

    public TelemetryClient(Logger logger, String endpoint, Path dataFolder,
            String pluginVersion, TelemetryCounters counters,
            Supplier<TelemetryPayload.Snapshot> snapshotSupplier) {
        this.logger = logger;
        this.endpoint = URI.create(endpoint);
        // The id file lives in the data folder and is only read or created by start().
        this.idFile = dataFolder.resolve(".install-id");
        this.counters = counters;
        this.snapshotSupplier = snapshotSupplier;
        // The version goes through token(), so at most 40 characters from the token character set
        // reach the header.
        this.userAgent = "StarChat/" + TelemetryPayload.token(pluginVersion)
                + " (+https://plugin-site.example/legal/privacy#telemetry)";
    }

    /** Starts the background loop. Idempotent; no-op if already running. */
    public void start() {
        // compareAndSet lets only one of several repeated or concurrent calls start a loop.
        if (!running.compareAndSet(false, true)) {
            return;
        }
        // Plaintext only to loopback; otherwise always HTTPS.
        if (!"https".equalsIgnoreCase(endpoint.getScheme()) && !isLoopback(endpoint)) {
            // running is reset, so a later start() repeats this check and refuses again.
            logger.warning("Telemetry endpoint must use HTTPS; telemetry disabled.");
            running.set(false);
            return;
        }
        // The id file is read or written here on the calling thread, before the executor exists.
        this.installId = loadOrCreateInstallId(idFile, logger);
        // Redirects are not followed, so a 3xx response falls through in sendOnce to restoring
        // counters and fail().
        this.http = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(5))
                .followRedirects(HttpClient.Redirect.NEVER)
                .build();
        // Daemon status keeps this thread from holding the JVM open, and minimum priority keeps it
        // behind the server's own threads.
        this.executor = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "StarChat-Telemetry");
            t.setDaemon(true);
            t.setPriority(Thread.MIN_PRIORITY);
            return t;
        });
        // Only the first tick is scheduled here; every tick schedules the next.
        executor.schedule(this::tick, FIRST_DELAY_MIN, TimeUnit.MINUTES);
    }

    public void stop() {
        running.set(false);
        if (executor != null) {
            // shutdownNow interrupts a send in progress, which sendOnce handles by putting the
            // drained counters back.
            executor.shutdownNow();
        }
    }

    public String getInstallId() {
        return installId;
    }

    public long getLastSuccessEpochMs() {
        return lastSuccessEpochMs;
    }

    public int getConsecutiveFailures() {
        return consecutiveFailures;
    }

    /** Sends an immediate report off the calling thread (background). */
    public void sendNow() {
        // The executor is single-threaded, so this report runs before or after a tick, never
        // alongside it. Its returned delay is discarded and the tick schedule is unchanged, though
        // a failure still updates the backoff and the failure count.
        if (running.get() && executor != null) {
            executor.execute(this::sendOnce);
        }
    }

    private void tick() {
        if (!running.get()) {
            return;
        }
        // If sendOnce throws something unchecked, next stays at the regular period and the finally
        // block still reschedules, so the loop keeps running.
        long next = PERIOD_MIN;
        try {
            next = sendOnce();
        } catch (Throwable t) {
            logger.log(Level.FINE, "Telemetry tick failed", t);
        } finally {
            if (running.get()) {
                executor.schedule(this::tick, next, TimeUnit.MINUTES);
            }
        }
    }

    /** Sends one report and returns the minutes until the next one. */
    long sendOnce() {
        // Draining first means events counted during the request go into the next report.
        Map<TelemetryCounters.Counter, Long> drained = counters.drain();
        TelemetryPayload.Snapshot base = snapshotSupplier.get();
        // The supplier's snapshot is rebuilt with this client's install id and the drained
        // counters in place of its own values.
        TelemetryPayload.Snapshot snap = new TelemetryPayload.Snapshot(
                installId, base.pluginVersion(), base.serverSoftware(), base.minecraftVersion(),
                base.javaMajor(), base.folia(), base.onlinePlayers(), base.uptimeMinutes(),
                base.databaseType(), base.enabledFeatures(), base.addons(), drained);

        String body = TelemetryPayload.build(snap);
        try {
            HttpRequest req = HttpRequest.newBuilder(endpoint)
                    .timeout(Duration.ofSeconds(10))
                    .header("Content-Type", "application/json")
                    .header("User-Agent", userAgent)
                    .POST(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8))
                    .build();
            HttpResponse<Void> res = http.send(req, HttpResponse.BodyHandlers.discarding());
            int code = res.statusCode();
            // Any 2xx clears the failure state and returns to the 30-minute period.
            if (code >= 200 && code < 300) {
                consecutiveFailures = 0;
                backoffMin = 0;
                lastSuccessEpochMs = System.currentTimeMillis();
                return PERIOD_MIN;
            }
            // These statuses discard the drained counts and keep the normal period without
            // counting as a failure.
            if (code == 400 || code == 413 || code == 422) {
                // Our payload was rejected: drop it, do not retry forever.
                logger.fine("Telemetry payload rejected (" + code + ")");
                return PERIOD_MIN;
            }
            // Otherwise restore the drained counters and back off.
            counters.restore(drained);
            // Rate limiting puts the counts back but neither increments consecutiveFailures nor
            // changes backoffMin.
            if (code == 429) {
                // Retry-After is in seconds; 30 minutes when absent.
                long retry = res.headers().firstValueAsLong("Retry-After").orElse(1800L);
                // Seconds round up to minutes, then are clamped to 30..360: a Retry-After of 90
                // gives 2, raised to 30; 1800 gives 30; 30000 gives 500, capped at 360.
                return Math.max(PERIOD_MIN, Math.min(MAX_BACKOFF_MIN, (retry + 59) / 60));
            }
            return fail();
        } catch (IOException e) {
            counters.restore(drained);
            return fail();
        } catch (InterruptedException e) {
            counters.restore(drained);
            Thread.currentThread().interrupt();
            return PERIOD_MIN;
        }
    }

    private long fail() {
        consecutiveFailures++;
        backoffMin = (backoffMin == 0) ? PERIOD_MIN : Math.min(MAX_BACKOFF_MIN, backoffMin * 2);
        // Logged only when the streak reaches exactly three, so a long outage produces one
        // message; a success resets the streak.
        if (consecutiveFailures == 3) {
            logger.info("Usage statistics service unreachable; will keep retrying quietly "
                    + "(chat is unaffected).");
        }
        return backoffMin;
    }

    /**
     * Loads or creates the persisted random install id. Anything invalid is
     * replaced; if the file cannot be written, a session-only id is returned.
     */
    static String loadOrCreateInstallId(Path file, Logger logger) {
        try {
            // An existing file is used only if its trimmed contents match UUID_RE.
            if (Files.exists(file)) {
                String id = Files.readString(file, StandardCharsets.UTF_8).trim();
                if (UUID_RE.matcher(id).matches()) {
                    return id;
                }
            }
            String id = UUID.randomUUID().toString();
            // Creates the data folder if needed; an existing file with an invalid id is
            // overwritten.
            Files.createDirectories(file.getParent());
            Files.writeString(file, id + System.lineSeparator(), StandardCharsets.UTF_8);
            return id;
        } catch (IOException e) {
            logger.log(Level.FINE, "Could not persist install id; using a session id", e);
            // A new random id is made on each such call, so every start without a writable file
            // reports under a different id.
            return UUID.randomUUID().toString();
        }
    }

    private static boolean isLoopback(URI uri) {
        // URI.getHost keeps IPv6 literals in brackets, hence "[::1]"; the scheme must also be
        // plain http for this to return true.
        String h = uri.getHost();
        return "http".equalsIgnoreCase(uri.getScheme())
                && ("127.0.0.1".equals(h) || "localhost".equalsIgnoreCase(h) || "[::1]".equals(h));
    }
}
