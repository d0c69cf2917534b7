/*
 * Stores player data in a pooled JDBC database: users, key-value data, infractions, ignore lists
 * and chat colours. initialize must run first. It reads table names and the type, builds a
 * HikariCP pool for H2, SQLite or MySQL, and creates tables. Other methods borrow connections
 * through getConnection. Writes go through executeAsync on the async scheduler, return before the
 * row is written, and only log failures, at most once a minute. Reads block the caller and return
 * defaults on error or no row. Upserts come in a SQLite ON CONFLICT form and an ON DUPLICATE KEY
 * form used by MySQL and by H2 in MySQL mode.
 */
package com.renvovan.starchat.database;

import com.renvovan.starchat.StarChat;
import com.renvovan.starchat.libs.hikari.HikariConfig;
import com.renvovan.starchat.libs.hikari.HikariDataSource;
import com.renvovan.starchat.utils.FoliaScheduler;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;

import org.bukkit.configuration.file.FileConfiguration;

/**
 * JDBC data layer.
 *
 * <ul>
 *   <li>Driver chosen by {@code type}: H2 (default), SQLITE, otherwise
 *       MySQL.</li>
 *   <li>Connection pooling via HikariCP.</li>
 *   <li>Schema created via JDBC {@code CREATE TABLE IF NOT EXISTS} statements.</li>
 *   <li>Writes run asynchronously off the main thread.</li>
 * </ul>
 */
public class DatabaseManager {

    private final StarChat plugin;
    /**
     * Null until initialize builds the pool. After close() it stays set but closed, which
     * getConnection also rejects.
     */
    private HikariDataSource dataSource;

    /**
     * Set from the database config in initialize and concatenated directly into every SQL string;
     * null before initialize runs.
     */
    private String tableUsers, tableData, tableInfractions, tableIgnore,
                   tableColors, tableLogs;
    private String dbType = "H2"; // Stored in uppercase for consistent comparison

    public DatabaseManager(StarChat plugin) {
        this.plugin = plugin;
    }

    /** Whether the SQLite dialect (ON CONFLICT instead of ON DUPLICATE KEY) applies. */
    private boolean isSQLite() {
        // Any other type, including H2 and unrecognised values, gets the MySQL-style statements.
        return "SQLITE".equals(dbType);
    }

    // ------------------------------------------------------------------
    /** Connects and creates tables. Returns false if the connection fails. */
    public boolean initialize() {
        FileConfiguration dbConfig = plugin.getConfigManager().getDatabaseConfig();
        // Upper-casing lets values such as "sqlite" or "h2" match the branches below; any other
        // value is handled as MySQL.
        String type = dbConfig.getString("type", "H2").toUpperCase();
        dbType = type;
        tableUsers = dbConfig.getString("table-users", "starchat_users");
        tableData = dbConfig.getString("table-data", "starchat_data");
        tableInfractions = dbConfig.getString("table-infractions", "starchat_infractions");
        tableIgnore = dbConfig.getString("table-ignore", "starchat_ignore");
        tableColors = dbConfig.getString("table-colors", "starchat_colors");
        tableLogs = dbConfig.getString("table-logs", "starchat_logs");

        // Pool defaults, all times in milliseconds: at most 10 connections, 2 idle, a 5 s
        // connection timeout, a 10 min idle timeout and a 30 min maximum lifetime.
        HikariConfig config = new HikariConfig();
        config.setPoolName("StarChat-DB");
        config.setMaximumPoolSize(10);
        config.setMinimumIdle(2);
        config.setConnectionTimeout(5000);
        config.setIdleTimeout(600000);
        config.setMaxLifetime(1800000);

        try {
            // H2 keeps its file under the plugin data folder, so the database directory is created
            // first. MODE=MySQL lets H2 accept the ON DUPLICATE KEY statements used for non-SQLite
            // types.
            if (type.equals("H2")) {
                File dbFile = new File(plugin.getDataFolder(), "database/starchat");
                dbFile.getParentFile().mkdirs();
                config.setDriverClassName("com.renvovan.starchat.libs.h2.Driver");
                config.setJdbcUrl("jdbc:h2:file:" + dbFile.getAbsolutePath()
                        + ";MODE=MySQL");
                config.setUsername("sa");
                config.setPassword("");

            } else if (type.equals("SQLITE")) {
                File dbFile = new File(plugin.getDataFolder(), "database/starchat.db");
                dbFile.getParentFile().mkdirs();
                config.setDriverClassName("org.sqlite.JDBC");
                config.setJdbcUrl("jdbc:sqlite:" + dbFile.getAbsolutePath());
                // SQLite overrides the pool to at most 3 connections and 1 idle.
                config.setMaximumPoolSize(3);
                config.setMinimumIdle(1);

            } else { // mysql
                String host = dbConfig.getString("host", "127.0.0.1");
                String port = dbConfig.getString("port", "3306");
                String database = dbConfig.getString("database", "starchat");
                String user = dbConfig.getString("user", "starchat");
                String password = dbConfig.getString("password", "");
                String charset = dbConfig.getString("table-charset", "utf8mb4");
                String driver = "com.mysql.cj.jdbc.Driver";
                boolean ssl = dbConfig.getBoolean("use-ssl", false);
                String jdbcUrl = "jdbc:mysql://" + host + ":" + port + "/" + database
                        + "?useSSL=" + ssl + (ssl ? "&requireSSL=true" : "")
                        // characterEncoding takes a Java charset name; a MySQL character set
                        // such as utf8mb4 is chosen through a collation of it, which every
                        // character set has in its _bin form.
                        + "&connectionCollation=" + charset + "_bin"
                        + "&autoReconnect=true";
                config.setDriverClassName(driver);
                config.setJdbcUrl(jdbcUrl);
                config.setUsername(user);
                config.setPassword(password);
            }

            // A failure while building the pool or creating tables is caught below, logged, and
            // reported by returning false.
            dataSource = new HikariDataSource(config);
            createTables();
            plugin.getLogger().info("Database connected successfully (" + type + ")");
            return true;
        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE, "Failed to connect to database", e);
            return false;
        }
    }

    private void createTables() throws SQLException {
        // The primary keys are the conflict targets the upsert methods rely on: uuid for users and
        // colors, (uuid, data_key) for data, and (uuid, ignored_uuid) for ignore. Infractions use
        // a generated id, so one player can have many rows.
        try (Connection conn = getConnection()) {
            // users
            conn.prepareStatement("CREATE TABLE IF NOT EXISTS " + tableUsers
                    + " (uuid VARCHAR(36) PRIMARY KEY, name VARCHAR(16) NOT NULL,"
                    + " first_join TIMESTAMP DEFAULT CURRENT_TIMESTAMP,"
                    + " last_seen TIMESTAMP DEFAULT CURRENT_TIMESTAMP)").executeUpdate();

            // data (key-value)
            conn.prepareStatement("CREATE TABLE IF NOT EXISTS " + tableData
                    + " (uuid VARCHAR(36) NOT NULL, data_key VARCHAR(64) NOT NULL,"
                    + " data_value TEXT, PRIMARY KEY (uuid, data_key))").executeUpdate();

            // infractions
            // SQLite uses AUTOINCREMENT (AUTO_INCREMENT is MySQL-only).
            String idCol = isSQLite()
                    ? "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    : "id INT AUTO_INCREMENT PRIMARY KEY, ";
            // The id column is the only schema difference between dialects.
            conn.prepareStatement("CREATE TABLE IF NOT EXISTS " + tableInfractions
                    + " (" + idCol
                    + "uuid VARCHAR(36) NOT NULL, rule VARCHAR(64), points INT DEFAULT 0,"
                    + " message TEXT, timestamp TIMESTAMP DEFAULT CURRENT_TIMESTAMP)").executeUpdate();

            // ignore list
            conn.prepareStatement("CREATE TABLE IF NOT EXISTS " + tableIgnore
                    + " (uuid VARCHAR(36) NOT NULL, ignored_uuid VARCHAR(36) NOT NULL,"
                    + " PRIMARY KEY (uuid, ignored_uuid))").executeUpdate();

            // colors
            conn.prepareStatement("CREATE TABLE IF NOT EXISTS " + tableColors
                    + " (uuid VARCHAR(36) PRIMARY KEY, color_code VARCHAR(32) DEFAULT '&f',"
                    + " bold BOOLEAN DEFAULT FALSE, italic BOOLEAN DEFAULT FALSE,"
                    + " underline BOOLEAN DEFAULT FALSE)").executeUpdate();
        }
    }

    /**
     * Borrows a connection from the pool.
     *
     * <p>Callers must close the returned {@link Connection} (use
     * try-with-resources); closing returns it to the pool.
     */
    public Connection getConnection() throws SQLException {
        // Hands out a connection only while the pool exists and is open. Before initialize or
        // after close it throws, and the read methods turn that into their default results.
        if (dataSource != null && !dataSource.isClosed()) {
            return dataSource.getConnection();
        }
        throw new SQLException("DataSource is not available");
    }

    /** Closes the pool. */
    public void close() {
        // Does nothing when the pool was never built or is already closed.
        if (dataSource != null && !dataSource.isClosed()) {
            dataSource.close();
        }
    }

    // ------------------------------------------------------------------
    //  Player data operations. All writes async.
    // ------------------------------------------------------------------

    // Register/update user (async write).
    public void registerUser(UUID uuid, String name) {
        if (isSQLite()) {
            executeAsync("INSERT INTO " + tableUsers + " (uuid, name, last_seen) VALUES (?, ?, CURRENT_TIMESTAMP) "
                    + "ON CONFLICT(uuid) DO UPDATE SET name = excluded.name, last_seen = CURRENT_TIMESTAMP",
                    uuid.toString(), name);
        } else {
            // The update clause has its own placeholder, so name is bound twice; the SQLite form
            // reuses excluded.name instead. In both forms, first_join keeps the value set on the
            // first insert.
            executeAsync("INSERT INTO " + tableUsers + " (uuid, name, last_seen) VALUES (?, ?, CURRENT_TIMESTAMP) "
                    + "ON DUPLICATE KEY UPDATE name = ?, last_seen = CURRENT_TIMESTAMP",
                    uuid.toString(), name, name);
        }
    }

    // Check if it's the player's first join (synchronous read).
    public boolean isFirstJoin(UUID uuid) {
        // Blocks the calling thread. Returns true when no users row exists, while a failed query
        // returns false.
        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement("SELECT uuid FROM " + tableUsers + " WHERE uuid = ?")) {
            ps.setString(1, uuid.toString());
            return !ps.executeQuery().next();
        } catch (SQLException e) {
            plugin.getLogger().log(Level.WARNING, "Failed to check first join", e);
            return false;
        }
    }

    // Save a player data value (async).
    public void setPlayerData(UUID uuid, String key, String value) {
        if (isSQLite()) {
            executeAsync("INSERT INTO " + tableData + " (uuid, data_key, data_value) VALUES (?, ?, ?) "
                    + "ON CONFLICT(uuid, data_key) DO UPDATE SET data_value = excluded.data_value",
                    uuid.toString(), key, value);
        } else {
            // value is bound twice: once for the insert and once for the update placeholder.
            executeAsync("INSERT INTO " + tableData + " (uuid, data_key, data_value) VALUES (?, ?, ?) "
                    + "ON DUPLICATE KEY UPDATE data_value = ?",
                    uuid.toString(), key, value, value);
        }
    }

    // Get a player data value (synchronous read).
    public String getPlayerData(UUID uuid, String key, String defaultValue) {
        // Returns the stored value, which can be null when data_value is NULL. Returns
        // defaultValue when there is no row or the query fails.
        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement(
                     "SELECT data_value FROM " + tableData + " WHERE uuid = ? AND data_key = ?")) {
            ps.setString(1, uuid.toString());
            ps.setString(2, key);

            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                return rs.getString("data_value");
            }
        } catch (SQLException e) {
            plugin.getLogger().log(Level.WARNING, "Failed to get player data", e);
        }
        return defaultValue;
    }

    // Add a player to ignore (async).
    public void addIgnore(UUID uuid, UUID ignoredUuid) {
        // Adding a pair that already exists leaves the row as it is in both dialects; the MySQL
        // form does this by setting uuid to itself.
        if (isSQLite()) {
            // OR IGNORE relies on the PRIMARY KEY (uuid, ignored_uuid).
            executeAsync("INSERT OR IGNORE INTO " + tableIgnore + " (uuid, ignored_uuid) VALUES (?, ?)",
                    uuid.toString(), ignoredUuid.toString());
        } else {
            // ON DUPLICATE KEY based on the PRIMARY KEY (uuid, ignored_uuid).
            executeAsync("INSERT INTO " + tableIgnore + " (uuid, ignored_uuid) VALUES (?, ?) "
                    + "ON DUPLICATE KEY UPDATE uuid = uuid",
                    uuid.toString(), ignoredUuid.toString());
        }
    }

    // Remove a player from the ignore list (async).
    public void removeIgnore(UUID uuid, UUID ignoredUuid) {
        // Removing a pair that is not stored affects no rows and reports nothing.
        executeAsync("DELETE FROM " + tableIgnore + " WHERE uuid = ? AND ignored_uuid = ?",
                uuid.toString(), ignoredUuid.toString());
    }

    // Check if player X ignores player Y (synchronous read).
    public boolean isIgnoring(UUID uuid, UUID ignoredUuid) {
        // Blocks the caller; a failed query counts as not ignoring.
        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement(
                     "SELECT uuid FROM " + tableIgnore + " WHERE uuid = ? AND ignored_uuid = ?")) {
            ps.setString(1, uuid.toString());
            ps.setString(2, ignoredUuid.toString());
            return ps.executeQuery().next();
        } catch (SQLException e) {
            plugin.getLogger().log(Level.WARNING, "Failed to check ignore", e);
            return false;
        }
    }

    // Get all players player X has ignored.
    public Set<UUID> getIgnoredPlayers(UUID uuid) {
        // Returns an empty set when the player ignores no one or the query fails.
        Set<UUID> ignored = new HashSet<>();
        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement(
                     "SELECT ignored_uuid FROM " + tableIgnore + " WHERE uuid = ?")) {
            ps.setString(1, uuid.toString());
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                ignored.add(UUID.fromString(rs.getString("ignored_uuid")));
            }
        } catch (SQLException e) {
            plugin.getLogger().log(Level.WARNING, "Failed to get ignored players", e);
        }
        return ignored;
    }

    // Set a player color and style flags (async).
    public void setPlayerColor(UUID uuid, String colorCode, boolean bold, boolean italic, boolean underline) {
        // The SQLite branch returns early. The other form binds nine parameters in order: the five
        // insert values, then the four update values.
        if (isSQLite()) {
            executeAsync("INSERT INTO " + tableColors + " (uuid, color_code, bold, italic, underline) "
                    + "VALUES (?, ?, ?, ?, ?) ON CONFLICT(uuid) DO UPDATE SET "
                    + "color_code = excluded.color_code, bold = excluded.bold, "
                    + "italic = excluded.italic, underline = excluded.underline",
                    uuid.toString(), colorCode, bold, italic, underline);
            return;
        }
        executeAsync("INSERT INTO " + tableColors + " (uuid, color_code, bold, italic, underline) "
                + "VALUES (?, ?, ?, ?, ?) ON DUPLICATE KEY UPDATE "
                + "color_code = ?, bold = ?, italic = ?, underline = ?",
                uuid.toString(), colorCode, bold, italic, underline,
                colorCode, bold, italic, underline);
    }

    // Get a player color.
    public String[] getPlayerColor(UUID uuid) {
        // Returns {colorCode, bold, italic, underline}, with the flags as "true" or "false"
        // strings.
        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement(
                     "SELECT color_code, bold, italic, underline FROM " + tableColors + " WHERE uuid = ?")) {
            ps.setString(1, uuid.toString());
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                return new String[]{
                        rs.getString("color_code"),
                        String.valueOf(rs.getBoolean("bold")),
                        String.valueOf(rs.getBoolean("italic")),
                        String.valueOf(rs.getBoolean("underline"))
                };
            }
        } catch (SQLException e) {
            plugin.getLogger().log(Level.WARNING, "Failed to get player color", e);
        }
        // With no row, or on error, this returns &f with all flags false, the same values as the
        // column defaults.
        return new String[]{"&f", "false", "false", "false"};
    }

    // Register an infraction (async).
    public void addInfraction(UUID uuid, String rule, int points, String message) {
        // id and timestamp are filled by the table defaults.
        executeAsync("INSERT INTO " + tableInfractions + " (uuid, rule, points, message) VALUES (?, ?, ?, ?)",
                uuid.toString(), rule, points, message);
    }

    // Get the total points of a player.
    public int getTotalPoints(UUID uuid) {
        // COALESCE turns a player with no infractions into 0 instead of NULL; query errors also
        // give 0.
        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement(
                     "SELECT COALESCE(SUM(points), 0) as total FROM " + tableInfractions + " WHERE uuid = ?")) {
            ps.setString(1, uuid.toString());
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                return rs.getInt("total");
            }
        } catch (SQLException e) {
            plugin.getLogger().log(Level.WARNING, "Failed to get total points", e);
        }
        return 0;
    }

    // Clear all infractions of a player (async).
    public void clearInfractions(UUID uuid) {
        executeAsync("DELETE FROM " + tableInfractions + " WHERE uuid = ?", uuid.toString());
    }

    // ---- Filter state persistence ---------------------------------------
    //
    // The filter state is stored under the "filter:state" data key as:
    //   <points>:<lastInfractionMs>:<comma-joined-triggeredActions>

    /** Writes the filter state for a player (async write). */
    public void saveFilterState(UUID uuid, int points, long lastInfractionMs,
                                Set<String> triggeredActions) {
        // Example: points 5, last infraction 1000 and actions {a, b} give "5:1000:a,b", with the
        // action order taken from the set's iteration. An empty set gives "5:1000:". An action
        // name containing a comma would load back as separate entries.
        String actions = String.join(",", triggeredActions);
        String value = points + ":" + lastInfractionMs + ":" + actions;
        setPlayerData(uuid, "filter:state", value);
    }

    /**
     * Reads the filter state for a player (synchronous).
     * Returns {points, lastInfractionMs, triggeredActions}; defaults to
     * {0, 0, []} when no saved state exists.
     */
    public Object[] loadFilterState(UUID uuid) {
        // Returns an Integer, a Long and a HashSet<String>, in that order, which callers must cast
        // accordingly.
        String raw = getPlayerData(uuid, "filter:state", null);
        if (raw == null) return new Object[]{0, 0L, new HashSet<String>()};
        // Parsing is lenient. The split limit of 3 keeps any later colons inside the action list,
        // unparsable numbers stay 0, and empty action names are dropped. Example: "5:1000:a,,b"
        // gives {5, 1000L, {a, b}}.
        String[] parts = raw.split(":", 3);
        int points = 0; long lastMs = 0;
        Set<String> triggered = new HashSet<>();
        try { points = Integer.parseInt(parts[0]); } catch (Exception ignored) {}
        if (parts.length > 1) try { lastMs = Long.parseLong(parts[1]); } catch (Exception ignored) {}
        if (parts.length > 2 && !parts[2].isEmpty()) {
            for (String a : parts[2].split(",")) if (!a.isEmpty()) triggered.add(a);
        }
        return new Object[]{points, lastMs, triggered};
    }

    /** Resets the saved filter state. */
    public void clearFilterState(UUID uuid) {
        // Writes "0:0:" rather than deleting the key; it loads back as {0, 0L, empty set}, the
        // same as having no saved state.
        setPlayerData(uuid, "filter:state", "0:0:");
    }

    // ------------------------------------------------------------------
    /** Executes a write asynchronously, off the main thread. */
    private void executeAsync(String sql, Object... params) {
        // Parameters are bound in order with setObject, so callers must pass exactly one value per
        // placeholder. This returns before the write runs, so callers get no result, and failures
        // only reach the throttled log.
        FoliaScheduler.runAsync(plugin, () -> {
            try (Connection conn = getConnection();
                 PreparedStatement ps = conn.prepareStatement(sql)) {
                for (int i = 0; i < params.length; i++) {
                    ps.setObject(i + 1, params[i]);
                }
                ps.executeUpdate();
            } catch (SQLException e) {
                // Throttled to at most one warning per minute.
                warnThrottled("Failed to execute SQL: " + sql, e);
            }
        });
    }

    /**
     * Time of the last logged write failure. It starts at 0, so the first failure is always
     * logged.
     */
    private final AtomicLong lastWarn = new AtomicLong();

    private void warnThrottled(String msg, Exception e) {
        long now = System.currentTimeMillis();
        long prev = lastWarn.get();
        // Logs only when more than 60 s have passed since the last logged failure. compareAndSet
        // lets just one of several threads failing at once log; the rest are dropped. Example:
        // after a failure logged at 0 s, one at 30 s is dropped and one at 61 s is logged.
        if (now - prev > 60_000 && lastWarn.compareAndSet(prev, now)) {
            plugin.getLogger().log(Level.WARNING, msg + " (further DB errors suppressed for 60s)", e);
        }
    }

    // ------------------------------------------------------------------
    //  Convenience getters for table names.
    // ------------------------------------------------------------------

    public String getTableUsers() {
        // These getters return null until initialize has run.
        return tableUsers;
    }

    public String getTableData() {
        return tableData;
    }

    public String getTableInfractions() {
        return tableInfractions;
    }

    public String getTableIgnore() {
        return tableIgnore;
    }

    public String getTableColors() {
        return tableColors;
    }

    public String getTableLogs() {
        return tableLogs;
    }
}
