/*
 * Writes moderation events as JSON lines on a background thread, so callers only build the line
 * and queue it. `record` stamps the event time on the calling thread, builds a Gson object and
 * submits an `append` task to a one-thread executor whose queue holds 5000 tasks. `append` picks
 * the file from the current UTC date each time it runs, so entries move to a new file at UTC
 * midnight. `purgeOld` is queued once, at construction, ahead of any entries. `close` lets queued
 * writes drain for up to two seconds.
 */
package com.renvovan.starchat.automod;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Logger;

/**
 * Append-only moderation log: one JSON object per line in
 * {@code moderation-YYYY-MM-DD.log}, retention by purging files older than N
 * days. A single background writer thread owns all I/O, so callers never
 * block or get an exception from logging; when its queue is full, entries
 * are dropped and counted.
 */
public final class ModerationLog {

    private final Path dir;
    private final int retentionDays;
    private final Logger logger;
    private final ExecutorService writer;
    private final AtomicLong dropped = new AtomicLong();

    public ModerationLog(Path dir, int retentionDays, Logger logger) {
        this.dir = dir;
        // Clamped so retention is at least one day; 0 or a negative value becomes 1.
        this.retentionDays = Math.max(1, retentionDays);
        this.logger = logger;
        // One core thread and one maximum thread run tasks in FIFO order, so entries land in the
        // order `record` was called. A keep-alive of 0 has no effect on the core thread.
        this.writer = new ThreadPoolExecutor(
                1, 1, 0, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<>(5000),
                r -> {
                    Thread t = new Thread(r, "StarChat-AutoMod-Log");
                    // Daemon, so a pending write does not keep the JVM alive on shutdown.
                    t.setDaemon(true);
                    return t;
                },
                (r, ex) -> dropped.incrementAndGet());
        // Submitted before any `record` call can queue work, so the purge runs ahead of the first
        // append.
        writer.execute(this::purgeOld);
    }

    public void record(UUID player, String name, String rule, String action, int points,
                       String message, String detail) {
        JsonObject o = new JsonObject();
        // The timestamp is taken here, on the caller's thread, while the file date in `append`
        // comes from the time of the write.
        o.addProperty("at", Instant.now().toString());
        // `player` and `message` must be non-null, or this method throws on the caller's thread
        // before anything is queued.
        o.addProperty("uuid", player.toString());
        o.addProperty("player", name);
        o.addProperty("rule", rule);
        o.addProperty("action", action);
        o.addProperty("points", points);
        o.addProperty("detail", detail);
        // Cap the stored (attempted) message so a spam wall can't bloat the log.
        o.addProperty("message", message.length() > 256 ? message.substring(0, 256) : message);
        // Gson escapes line breaks inside string values, so each entry stays on exactly one
        // physical line.
        String line = o + System.lineSeparator();
        writer.execute(() -> append(line));
    }

    private void append(String line) {
        // The date is read in UTC at write time, so the local server time zone does not affect
        // which file is used.
        Path file = dir.resolve("moderation-" + LocalDate.now(ZoneOffset.UTC) + ".log");
        try {
            // Called on every write, so a log directory deleted while the server runs is
            // recreated.
            Files.createDirectories(dir);
            // The file is opened and closed for each line, and closing flushes the buffered
            // writer. CREATE plus APPEND adds to an existing day file rather than truncating it.
            try (Writer w = Files.newBufferedWriter(file, StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND)) {
                w.write(line);
            }
        } catch (IOException e) {
            // The entry is lost and reported only at FINE level; it is not counted in `dropped`.
            logger.fine("AutoMod log write failed: " + e);
        }
    }

    private void purgeOld() {
        // The cutoff is today minus the retention days. A file dated exactly on the cutoff
        // survives because `isBefore` is strict. With retention 1, today's and yesterday's files
        // are kept.
        LocalDate cutoff = LocalDate.now(ZoneOffset.UTC).minusDays(retentionDays);
        if (!Files.isDirectory(dir)) return;
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(dir, "moderation-*.log")) {
            for (Path p : ds) {
                // Strips the prefix and the `.log` suffix to leave the ISO date text. A name that
                // does not parse as a date throws inside the inner try and the file is left alone.
                String d = p.getFileName().toString().substring("moderation-".length())
                        .replace(".log", "");
                try {
                    if (LocalDate.parse(d).isBefore(cutoff)) {
                        Files.deleteIfExists(p);
                    }
                } catch (Exception ignored) {}
            }
        } catch (IOException ignored) {}
    }

    /**
     * A running count of entries rejected by the executor since construction.
     */
    public long dropped() { return dropped.get(); }

    public void close() {
        writer.shutdown();
        try {
            // Returns after at most two seconds even if entries are still queued; those may be
            // lost when the JVM exits, because the thread is a daemon.
            writer.awaitTermination(2, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
