/*
 * Records player chat lines in daily log files under the plugin's logs folder. logMessage
 * timestamps each line and queues it in a concurrent buffer. flush drains that queue on an async
 * task, appends the lines to a file named by the current date, then deletes old chat logs. A flush
 * starts once ten entries are waiting, and also on a repeating timer that the constructor sets up
 * only if logging is enabled when the manager is built.
 */
package com.renvovan.starchat.managers;

import com.renvovan.starchat.StarChat;
import com.renvovan.starchat.utils.FoliaScheduler;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.bukkit.entity.Player;

public class ChatLogManager {
    
    private final StarChat plugin;
    /**
     * Shared by callers of logMessage and the async flush tasks; the concurrent queue lets entries
     * be added while a flush is polling them out.
     */
    private final ConcurrentLinkedQueue<String> logBuffer = new ConcurrentLinkedQueue<>();
    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    /**
     * Number of pending entries at which logMessage starts a flush at once instead of waiting for
     * the timer.
     */
    private static final int FLUSH_THRESHOLD = 10;

    public ChatLogManager(StarChat plugin) {
        this.plugin = plugin;
        
        // The enabled flag is read only once here, so the directory and the timer exist only if
        // logging was on at construction; logMessage still re-checks the flag on every call.
        if (isEnabled()) {
            createLogDirectory();
            startFlushTask();
        }
    }
    
    public boolean isEnabled() {
        return plugin.getConfigManager().getChatLogConfig()
                .getBoolean("enabled", false);
    }

    private void createLogDirectory() {
        File logDir = new File(plugin.getDataFolder(), "logs");
        if (!logDir.exists()) {
            boolean created = logDir.mkdirs();
            if (created) {
                plugin.getLogger().info("Created chat logs directory.");
            } else {
                plugin.getLogger().warning("Failed to create chat logs directory at: " + logDir.getAbsolutePath());
            }
        }
    }

    public void logMessage(Player player, String message) {
        if (!isEnabled()) return;
        
        // Builds a line such as "[<time>] [<uuid>] <name>: <message>", with the time to the
        // second.
        String entry = String.format(
            "[%s] [%s] %s: %s",
            TIME_FORMAT.format(LocalDateTime.now()),
            player.getUniqueId(),
            player.getName(),
            message
        );
        
        logBuffer.add(entry);
        
        if (logBuffer.size() >= FLUSH_THRESHOLD) {
            flush();
        }
    }

    public void flush() {
        // Skips scheduling when nothing is queued; entries added after this check are still
        // written, because the task drains the queue until poll returns null.
        if (logBuffer.isEmpty()) return;
        
        FoliaScheduler.runAsync(plugin, () -> {
            try {
                File logDir = new File(plugin.getDataFolder(), "logs");
                if (!logDir.exists()) {
                    logDir.mkdirs();
                }
                
                // The date is taken when the task runs, so every entry drained in one pass goes
                // into that day's file.
                String date = DATE_FORMAT.format(LocalDate.now());
                File logFile = new File(logDir, "chat-" + date + ".log");
                
                // FileWriter is opened in append mode, so each flush adds to the day's file
                // instead of replacing it; try-with-resources closes and flushes the writer.
                try (BufferedWriter writer = new BufferedWriter(new FileWriter(logFile, true))) {
                    String entry;
                    while ((entry = logBuffer.poll()) != null) {
                        writer.write(entry);
                        writer.newLine();
                    }
                }
                
                // Old logs are deleted after each successful write, not on a timer of their own.
                cleanOldLogs(logDir);
                
            } catch (IOException e) {
                plugin.getLogger().warning("Failed to write chat logs: " + e.getMessage());
            }
        });
    }

    private void startFlushTask() {
        int intervalSeconds = plugin.getConfigManager().getChatLogConfig()
                .getInt("flush-interval", 30);

        // Seconds become server ticks at 20 per second: the default 30 gives a 600-tick delay and
        // a 600-tick period.
        FoliaScheduler.runAsyncTimer(plugin, this::flush, intervalSeconds * 20L, intervalSeconds * 20L);
    }

    private void cleanOldLogs(File logDir) {
        int maxDays = plugin.getConfigManager().getChatLogConfig()
                .getInt("max-days", 30);
        
        // Zero or a negative max-days turns deletion off.
        if (maxDays <= 0) return;
        
        File[] files = logDir.listFiles((dir, name) -> name.startsWith("chat-") && name.endsWith(".log"));
        if (files == null) return;
        
        // Cutoff is now minus maxDays days in milliseconds; the long literal keeps the product out
        // of int range, since 30 days is 2,592,000,000 ms, above the int maximum.
        long threshold = System.currentTimeMillis() - (maxDays * 24L * 60 * 60 * 1000);
        
        for (File file : files) {
            // Age is judged by the file's last-modified time, not by the date in its name.
            if (file.lastModified() < threshold) {
                file.delete();
            }
        }
    }
}
