/*
 * Persists teams, their members and roles, admin regions, ally links and chunk claims in a single
 * SQLite file under the plugin data folder's assets directory. initialize() must run first: on the
 * database thread it moves any older database files into place, opens the one shared connection
 * and creates or upgrades the schema, while the caller waits up to ten seconds. Every statement
 * runs on one daemon worker thread, so tasks execute strictly in submission order. The load
 * methods submit a task and block for its result. The write methods queue a task and return at
 * once, with failures only logged. close() drains the queue before closing the connection.
 */
package com.dorrenex.storage;

import com.dorrenex.TeamX;
import com.dorrenex.models.AdminRegion;
import com.dorrenex.models.AdminRegionType;
import com.dorrenex.models.Claim;
import com.dorrenex.models.Team;
import com.dorrenex.models.TeamRole;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import org.bukkit.Location;

/**
 * SQLite-based storage for teams, team members, admin regions, allies and claims.
 *
 * <p>
 * All write operations are executed on a dedicated single-threaded executor to
 * prevent concurrent database access and race conditions. Read operations
 * during initialization use the executor to guarantee the connection is fully
 * initialized before any other thread can reach it.
 */
public class SQLiteStorage implements Database {

    /**
     * Supplies the data folder that locates the database file and the logger used for every
     * reported failure.
     */
    private final TeamX plugin;
    /**
     * Assigned once by openAndCreateTables and used by every task after it; it stays null if
     * opening the JDBC connection throws.
     */
    private Connection connection;

    /**
     * Single-threaded executor that serializes all database operations. This
     * guarantees that only one SQL statement executes at a time.
     */
    private final ExecutorService dbExecutor = Executors.newSingleThreadExecutor(r -> {
        // A fixed thread name makes the database worker identifiable in thread dumps and logs.
        Thread t = new Thread(r, "teamx-database");
        // As a daemon, the worker cannot keep the JVM running if close() is never reached.
        t.setDaemon(true);
        return t;
    });

    /**
     * Nothing is opened here; initialize() must be called before any load or write method, or
     * their tasks will find no connection.
     */
    public SQLiteStorage(TeamX plugin) {
        this.plugin = plugin;
    }

    @Override
    public void initialize() {
        try {
            // The caller blocks until the schema is ready or ten seconds pass. A timeout or
            // failure is only logged and initialize returns normally; a timed-out task keeps
            // running, and every later task queues behind it.
            dbExecutor.submit(this::openAndCreateTables).get(10, TimeUnit.SECONDS);
        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE, "Failed to initialize SQLite database!", e);
        }
    }

    /**
     * Opens the JDBC connection and creates all required tables. Runs on the
     * dedicated database thread.
     */
    private void openAndCreateTables() {
        File dataFolder = plugin.getDataFolder();
        if (!dataFolder.exists()) {
            // The mkdirs result is not checked here; a failure shows up in the assets check below,
            // since assets cannot be created without its parent.
            dataFolder.mkdirs();
        }

        File assetsDir = new File(dataFolder, "assets");
        if (!assetsDir.exists() && !assetsDir.mkdirs()) {
            plugin.getLogger().severe("Could not create plugins/TeamX/assets/ — database may not work.");
        }

        File dbFile = new File(assetsDir, "teamx.db");

        try {
            // Two migrations are tried in order, each only while assets/teamx.db is still missing.
            // A root teamx.db wins, and a legacy avionx.db is used only when no teamx.db was found
            // at either location.
            if (!dbFile.exists()) {
                migrateRootTeamxDatabase(dataFolder, assetsDir);
            }
            if (!dbFile.exists()) {
                migrateLegacyAvionxFromRoot(dataFolder, assetsDir, dbFile);
            }
        } catch (IOException e) {
            // An IOException stops any remaining moves, and the connection below then creates a
            // fresh empty database at the target path.
            plugin.getLogger().log(Level.WARNING, "Could not move database into assets/ (a new DB may be created).", e);
        }

        try {
            // The SQLite driver creates the file if it does not exist, so this succeeds even when
            // no migration found anything.
            connection = DriverManager.getConnection("jdbc:sqlite:" + dbFile.getAbsolutePath());

            try (Statement stmt = connection.createStatement()) {
                // Enable WAL journal mode for better concurrent read performance
                stmt.execute("PRAGMA journal_mode=WAL");
                // SQLite leaves foreign key enforcement off per connection unless it is turned on,
                // and the ON DELETE CASCADE on team_members depends on this setting.
                stmt.execute("PRAGMA foreign_keys=ON");

                // A freshly created teams table already carries UNIQUE(realm, name), so for a new
                // file the realm migration only stamps user_version.
                stmt.executeUpdate("""
                        CREATE TABLE IF NOT EXISTS teams (
                            id         TEXT PRIMARY KEY,
                            realm      TEXT NOT NULL DEFAULT '',
                            name       TEXT NOT NULL,
                            leader     TEXT NOT NULL,
                            level      INTEGER NOT NULL DEFAULT 1,
                            experience INTEGER NOT NULL DEFAULT 0,
                            bonus_claims INTEGER NOT NULL DEFAULT 0,
                            tag        TEXT,
                            friendly_fire INTEGER NOT NULL DEFAULT 0,
                            home_world TEXT,
                            home_x     REAL,
                            home_y     REAL,
                            home_z     REAL,
                            home_yaw   REAL,
                            home_pitch REAL,
                            UNIQUE(realm, name)
                        )
                        """);

                // The composite key lets a player appear at most once per team, and the cascade
                // removes member rows when their team row is deleted.
                stmt.executeUpdate("""
                        CREATE TABLE IF NOT EXISTS team_members (
                            team_id     TEXT NOT NULL,
                            member_uuid TEXT NOT NULL,
                            role        TEXT NOT NULL DEFAULT 'MEMBER',
                            PRIMARY KEY (team_id, member_uuid),
                            FOREIGN KEY (team_id) REFERENCES teams(id) ON DELETE CASCADE
                        )
                        """);

                // Regions are keyed by name alone, so saving a region with an existing name
                // overwrites it rather than adding a second row.
                stmt.executeUpdate("""
                        CREATE TABLE IF NOT EXISTS admin_regions (
                            name        TEXT PRIMARY KEY,
                            type        TEXT NOT NULL,
                            world       TEXT NOT NULL,
                            min_chunk_x INTEGER NOT NULL,
                            max_chunk_x INTEGER NOT NULL,
                            min_chunk_z INTEGER NOT NULL,
                            max_chunk_z INTEGER NOT NULL
                        )
                        """);

                // There is no foreign key and each row is one direction, team_id to ally_id.
                stmt.executeUpdate("""
                        CREATE TABLE IF NOT EXISTS team_allies (
                            team_id  TEXT NOT NULL,
                            ally_id  TEXT NOT NULL,
                            PRIMARY KEY (team_id, ally_id)
                        )
                        """);

                // The primary key allows one owning team per chunk per world. There is no foreign
                // key to teams, so claims can name a team id that has no teams row.
                stmt.executeUpdate("""
                        CREATE TABLE IF NOT EXISTS claims (
                            world   TEXT    NOT NULL,
                            chunk_x INTEGER NOT NULL,
                            chunk_z INTEGER NOT NULL,
                            team_id TEXT    NOT NULL,
                            PRIMARY KEY (world, chunk_x, chunk_z)
                        )
                        """);

                // Migrate existing claims table: remove FK constraint if present
                migrateClaimsTableIfNeeded(stmt);
            }

            // Any of these columns missing from an existing teams table is appended. The NOT NULL
            // columns carry a DEFAULT because SQLite only adds a NOT NULL column to a populated
            // table when a non-null default fills the existing rows.
            ensureTeamColumnExists("home_world", "TEXT");
            ensureTeamColumnExists("home_x", "REAL");
            ensureTeamColumnExists("home_y", "REAL");
            ensureTeamColumnExists("home_z", "REAL");
            ensureTeamColumnExists("home_yaw", "REAL");
            ensureTeamColumnExists("home_pitch", "REAL");
            ensureTeamColumnExists("level", "INTEGER NOT NULL DEFAULT 1");
            ensureTeamColumnExists("experience", "INTEGER NOT NULL DEFAULT 0");
            ensureTeamColumnExists("bonus_claims", "INTEGER NOT NULL DEFAULT 0");
            ensureTeamColumnExists("tag", "TEXT");
            ensureTeamColumnExists("friendly_fire", "INTEGER NOT NULL DEFAULT 0");
            // Member rows that lack a role column receive 'MEMBER', which matches the fallback
            // applied when roles are read back.
            ensureTeamMemberColumnExists("role", "TEXT NOT NULL DEFAULT 'MEMBER'");

            // This must run after the CREATE statements, so teams exists, and after the ensure
            // calls above, so the rebuild can copy every column. It is skipped once user_version
            // is 2.
            migrateTeamsRealmSchemaIfNeeded();

            // This is reached even when the realm migration failed, since that method logs its own
            // SQLException instead of throwing it.
            plugin.getLogger().info("SQLite database initialized successfully.");
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Could not open SQLite connection!", e);
        }
    }

    /**
     * If {@code teamx.db} still exists in the data folder root, move it into {@code assets/}.
     */
    private void migrateRootTeamxDatabase(File dataFolder, File assetsDir) throws IOException {
        // The root copy of teamx.db is only the trigger; moveSqliteFiles also carries its -wal and
        // -shm files.
        File rootDb = new File(dataFolder, "teamx.db");
        if (!rootDb.exists()) {
            return;
        }
        plugin.getLogger().info("Moving teamx database files into assets/...");
        moveSqliteFiles(dataFolder, assetsDir, "teamx.db");
    }

    /**
     * Legacy installs used {@code avionx.db} in the plugin data folder; move it to {@code assets/teamx.db}.
     */
    private void migrateLegacyAvionxFromRoot(File dataFolder, File assetsDir, File teamxDbTarget) throws IOException {
        // This guard ensures an existing assets/teamx.db is never overwritten by the legacy file.
        if (teamxDbTarget.exists()) {
            return;
        }
        File avionxMain = new File(dataFolder, "avionx.db");
        if (!avionxMain.exists()) {
            return;
        }
        // The main file is renamed directly to the new name. REPLACE_EXISTING overwrites any stray
        // file at the target.
        Files.move(avionxMain.toPath(), teamxDbTarget.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // The sidecars must take the new base name because SQLite locates the WAL as the database
        // path plus "-wal"; left under the old name, writes not yet checkpointed into the main
        // file would not be found.
        renameIfExists(dataFolder, assetsDir, "avionx.db-wal", "teamx.db-wal");
        renameIfExists(dataFolder, assetsDir, "avionx.db-shm", "teamx.db-shm");
        plugin.getLogger().info("Migrated legacy avionx.db to assets/teamx.db.");
    }

    /**
     * The main file and both WAL sidecars are moved in that order, and each one that is absent is
     * skipped.
     */
    private static void moveSqliteFiles(File fromDir, File toDir, String dbFileName) throws IOException {
        moveIfExists(fromDir, toDir, dbFileName);
        moveIfExists(fromDir, toDir, dbFileName + "-wal");
        moveIfExists(fromDir, toDir, dbFileName + "-shm");
    }

    private static void moveIfExists(File fromDir, File toDir, String name) throws IOException {
        File src = new File(fromDir, name);
        if (!src.exists()) {
            return;
        }
        // A same-named file already in the target directory is replaced.
        Files.move(src.toPath(), new File(toDir, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    private static void renameIfExists(File fromDir, File toDir, String fromName, String toName) throws IOException {
        File src = new File(fromDir, fromName);
        if (!src.exists()) {
            return;
        }
        Files.move(src.toPath(), new File(toDir, toName).toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Ensures realm column exists and rebuilds teams table when its schema lacks UNIQUE(realm, name).
     */
    private void migrateTeamsRealmSchemaIfNeeded() {
        try {
            // The column is added before the rebuild because the INSERT ... SELECT below reads
            // realm from the current teams table.
            ensureTeamColumnExists("realm", "TEXT NOT NULL DEFAULT ''");
            // SQLite reports user_version as 0 for a file that never set it, so version stays 0
            // for untouched databases.
            int version = 0;
            try (Statement st = connection.createStatement();
                    ResultSet rs = st.executeQuery("PRAGMA user_version")) {
                if (rs.next()) {
                    version = rs.getInt(1);
                }
            }
            // Version 2 marks a table that was either rebuilt or already had the composite
            // constraint, so the DDL check below runs at most once per database.
            if (version >= 2) {
                return;
            }
            String ddl = null;
            try (Statement st = connection.createStatement();
                    ResultSet rs = st.executeQuery(
                            "SELECT sql FROM sqlite_master WHERE type='table' AND name='teams'")) {
                if (rs.next()) {
                    ddl = rs.getString("sql");
                }
            }
            // The stored DDL is compared after spaces are removed and it is upper-cased. For
            // example, "UNIQUE(realm, name)" becomes "UNIQUE(REALM,NAME)" and matches.
            boolean hasCompositeUnique = ddl != null
                    && ddl.replace(" ", "").toUpperCase(Locale.ROOT).contains("UNIQUE(REALM,NAME)");
            if (!hasCompositeUnique) {
                plugin.getLogger().info(
                        "Migrating teams table for per-world realm support (UNIQUE realm+name)...");
                try (Statement st = connection.createStatement()) {
                    st.executeUpdate("PRAGMA foreign_keys=OFF");
                    // The rebuild is one transaction, so a failure partway rolls back to the old
                    // table and leaves no teams__realm_mig behind.
                    connection.setAutoCommit(false);
                    // The replacement table repeats the full current column list of the fresh
                    // schema, so every column ensured earlier has a destination.
                    st.executeUpdate("""
                            CREATE TABLE teams__realm_mig (
                                id         TEXT PRIMARY KEY,
                                realm      TEXT NOT NULL DEFAULT '',
                                name       TEXT NOT NULL,
                                leader     TEXT NOT NULL,
                                level      INTEGER NOT NULL DEFAULT 1,
                                experience INTEGER NOT NULL DEFAULT 0,
                                bonus_claims INTEGER NOT NULL DEFAULT 0,
                                tag        TEXT,
                                friendly_fire INTEGER NOT NULL DEFAULT 0,
                                home_world TEXT,
                                home_x     REAL,
                                home_y     REAL,
                                home_z     REAL,
                                home_yaw   REAL,
                                home_pitch REAL,
                                UNIQUE(realm, name)
                            )
                            """);
                    // The realm expression maps both NULL and '' to '', while a value such as
                    // "world" passes through unchanged, satisfying the new NOT NULL column.
                    st.executeUpdate("""
                            INSERT INTO teams__realm_mig
                            (id, realm, name, leader, level, experience, bonus_claims, tag, friendly_fire,
                             home_world, home_x, home_y, home_z, home_yaw, home_pitch)
                            SELECT id, COALESCE(NULLIF(realm, ''), ''), name, leader, level, experience, bonus_claims, tag, friendly_fire,
                                   home_world, home_x, home_y, home_z, home_yaw, home_pitch
                            FROM teams
                            """);
                    // With foreign keys off, dropping the table leaves team_members untouched. Its
                    // REFERENCES teams(id) is resolved by name, so after the rename it points at
                    // the rebuilt table.
                    st.executeUpdate("DROP TABLE teams");
                    st.executeUpdate("ALTER TABLE teams__realm_mig RENAME TO teams");
                    connection.commit();
                } catch (SQLException e) {
                    // After the rollback the exception reaches the outer catch, which logs it.
                    // user_version is then not stamped, so the rebuild is attempted again on the
                    // next start.
                    connection.rollback();
                    throw e;
                } finally {
                    // foreign_keys can only change outside a transaction, so it is turned back on
                    // after autocommit is restored, whether or not the rebuild succeeded.
                    connection.setAutoCommit(true);
                    try (Statement st = connection.createStatement()) {
                        st.executeUpdate("PRAGMA foreign_keys=ON");
                    }
                }
                plugin.getLogger().info("Teams table migration complete.");
            }
            try (Statement st = connection.createStatement()) {
                // The stamp is written whether the table was rebuilt or already had the
                // constraint, and in both cases it ends future checks.
                st.executeUpdate("PRAGMA user_version = 2");
            }
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Failed to migrate teams table for realm support.", e);
        }
    }

    /**
     * Migrates the claims table to remove the FK constraint if its schema
     * still declares one.
     */
    private void migrateClaimsTableIfNeeded(Statement stmt) throws SQLException {
        // Check if the old schema has a FOREIGN KEY constraint
        try (ResultSet rs = stmt.executeQuery(
                "SELECT sql FROM sqlite_master WHERE type='table' AND name='claims'")) {
            if (rs.next()) {
                String ddl = rs.getString("sql");
                // A plain substring test on the stored CREATE statement decides the migration. The
                // current claims DDL has no FOREIGN KEY, so a table created by this class is never
                // rebuilt.
                if (ddl != null && ddl.contains("FOREIGN KEY")) {
                    plugin.getLogger().info("Migrating claims table to remove foreign key constraint...");
                    // Renaming rather than dropping keeps the rows available to copy into the
                    // recreated table.
                    stmt.executeUpdate("ALTER TABLE claims RENAME TO claims_old");
                    stmt.executeUpdate("""
                            CREATE TABLE claims (
                                world   TEXT    NOT NULL,
                                chunk_x INTEGER NOT NULL,
                                chunk_z INTEGER NOT NULL,
                                team_id TEXT    NOT NULL,
                                PRIMARY KEY (world, chunk_x, chunk_z)
                            )
                            """);
                    // SELECT * copies by position, so it relies on claims_old listing world,
                    // chunk_x, chunk_z and team_id in the same order as the new table.
                    stmt.executeUpdate("INSERT INTO claims SELECT * FROM claims_old");
                    stmt.executeUpdate("DROP TABLE claims_old");
                    plugin.getLogger().info("Claims table migration complete.");
                }
            }
        }
    }

    private void ensureTeamColumnExists(String columnName, String columnDefinition) throws SQLException {
        try (PreparedStatement stmt = connection.prepareStatement("PRAGMA table_info(teams)")) {
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    // The name is compared case-insensitively because SQLite treats column names
                    // that way, so "Home_X" already counts as present.
                    if (columnName.equalsIgnoreCase(rs.getString("name"))) {
                        return;
                    }
                }
            }
        }

        try (Statement stmt = connection.createStatement()) {
            // The column name and definition are spliced into the SQL text, since ALTER TABLE
            // takes no bind parameters. Callers pass only fixed strings from this class.
            stmt.executeUpdate("ALTER TABLE teams ADD COLUMN " + columnName + " " + columnDefinition);
        }
    }

    /**
     * Applies the same check-then-add logic as ensureTeamColumnExists, run against team_members.
     */
    private void ensureTeamMemberColumnExists(String columnName, String columnDefinition) throws SQLException {
        try (PreparedStatement stmt = connection.prepareStatement("PRAGMA table_info(team_members)")) {
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    if (columnName.equalsIgnoreCase(rs.getString("name"))) {
                        return;
                    }
                }
            }
        }

        try (Statement stmt = connection.createStatement()) {
            stmt.executeUpdate("ALTER TABLE team_members ADD COLUMN " + columnName + " " + columnDefinition);
        }
    }

    @Override
    public void close() {
        // shutdown() accepts no new tasks but lets writes already queued finish.
        dbExecutor.shutdown();
        try {
            if (!dbExecutor.awaitTermination(5, TimeUnit.SECONDS)) {
                plugin.getLogger().warning("Database executor did not finish in time — forcing shutdown.");
                // shutdownNow interrupts the running task and discards writes still queued, so
                // those changes are not persisted.
                dbExecutor.shutdownNow();
            }
        } catch (InterruptedException e) {
            dbExecutor.shutdownNow();
            // The interrupt flag is restored so the caller can still see that it was interrupted.
            Thread.currentThread().interrupt();
        }
        try {
            // The connection is closed only after the executor is stopped or abandoned. It is
            // checked for null because a failed initialize never assigns it.
            if (connection != null && !connection.isClosed()) {
                connection.close();
            }
        } catch (SQLException e) {
            plugin.getLogger().log(Level.WARNING, "Error closing database connection.", e);
        }
    }

    // =============================================
    // Team CRUD Operations
    // =============================================

    @Override
    public List<Team> loadTeams() {
        try {
            // Because the single worker runs tasks in order, this read sees every write submitted
            // before it. A timeout, interruption or task exception yields an empty list after
            // logging.
            return dbExecutor.submit(this::loadTeamsSync).get(10, TimeUnit.SECONDS);
        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE, "Failed to load teams from database!", e);
            return Collections.emptyList();
        }
    }

    /** Internal synchronous implementation — must only run on the dbExecutor thread. */
    private List<Team> loadTeamsSync() {
        // The map keeps teams in row order and lets the member pass find each team by id.
        Map<UUID, Team> teamMap = new LinkedHashMap<>();

        try (Statement stmt = connection.createStatement();
             ResultSet rs = stmt.executeQuery("SELECT id, realm, name, leader, level, experience, bonus_claims, tag, friendly_fire, home_world, home_x, home_y, home_z, home_yaw, home_pitch FROM teams")) {
            while (rs.next()) {
                // UUID.fromString throws IllegalArgumentException for a malformed value; it is not
                // a SQLException, so it escapes this method through the future and loadTeams
                // returns an empty list.
                UUID id = UUID.fromString(rs.getString("id"));
                String realm = rs.getString("realm");
                // A NULL realm is normalised to "", the same value saveTeam writes for a null
                // realm.
                if (realm == null) {
                    realm = "";
                }
                String name = rs.getString("name");
                UUID leader = UUID.fromString(rs.getString("leader"));
                // Members and roles start empty and are filled by the second query. getDouble and
                // getFloat return 0 for NULL home columns, so a team without a home gets zero
                // coordinates and a null home world. friendly_fire counts as enabled only when
                // stored as exactly 1.
                teamMap.put(id, new Team(id, realm, name, leader, new HashSet<>(), new HashMap<>(), rs.getInt("level"),
                        rs.getInt("experience"),
                        rs.getInt("bonus_claims"),
                        rs.getString("tag"),
                        rs.getInt("friendly_fire") == 1,
                        rs.getString("home_world"),
                        rs.getDouble("home_x"),
                        rs.getDouble("home_y"),
                        rs.getDouble("home_z"),
                        rs.getFloat("home_yaw"),
                        rs.getFloat("home_pitch")));
            }
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Error reading teams table.", e);
            // If the teams query fails, nothing is returned and the member query is skipped.
            return Collections.emptyList();
        }

        try (Statement stmt = connection.createStatement();
             ResultSet rs = stmt.executeQuery("SELECT team_id, member_uuid, role FROM team_members")) {
            while (rs.next()) {
                UUID teamId = UUID.fromString(rs.getString("team_id"));
                UUID memberUuid = UUID.fromString(rs.getString("member_uuid"));
                Team team = teamMap.get(teamId);
                // Member rows whose team id did not load as a team are skipped.
                if (team != null) {
                    team.addMember(memberUuid);
                    String rawRole = rs.getString("role");
                    // A missing role, or one that TeamRole.fromInput resolves to null, falls back
                    // to MEMBER. For example, an unrecognised stored value loads as MEMBER.
                    TeamRole role = rawRole == null ? null : TeamRole.fromInput(rawRole);
                    team.setRole(memberUuid, role == null ? TeamRole.MEMBER : role);
                }
            }
        } catch (SQLException e) {
            // If the member query fails, the teams are still returned, but with whatever members
            // were read before the error.
            plugin.getLogger().log(Level.SEVERE, "Error reading team_members table.", e);
        }

        // The returned list is a new ArrayList, separate from the map.
        return new ArrayList<>(teamMap.values());
    }

    @Override
    public void saveTeam(Team team) {
        // This returns before the write runs. The team object is read later on the worker thread,
        // so values it holds at that moment are the ones saved.
        dbExecutor.execute(() -> {
            // An upsert on id updates the existing row in place, so team_members rows referencing
            // that id are left as they are. A name already used by a different id in the same
            // realm violates UNIQUE(realm, name), and that failure is only logged.
            try (PreparedStatement stmt = connection.prepareStatement("""
                    INSERT INTO teams (id, realm, name, leader, level, experience, bonus_claims, tag, friendly_fire, home_world, home_x, home_y, home_z, home_yaw, home_pitch)
                    VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
                    ON CONFLICT(id) DO UPDATE SET
                        realm = excluded.realm,
                        name = excluded.name,
                        leader = excluded.leader,
                        level = excluded.level,
                        experience = excluded.experience,
                        bonus_claims = excluded.bonus_claims,
                        tag = excluded.tag,
                        friendly_fire = excluded.friendly_fire,
                        home_world = excluded.home_world,
                        home_x = excluded.home_x,
                        home_y = excluded.home_y,
                        home_z = excluded.home_z,
                        home_yaw = excluded.home_yaw,
                        home_pitch = excluded.home_pitch
                    """)) {
                stmt.setString(1, team.getId().toString());
                // Null realms are stored as "" so the NOT NULL realm column and the
                // realm-plus-name uniqueness compare consistently.
                stmt.setString(2, team.getRealm() == null ? "" : team.getRealm());
                stmt.setString(3, team.getName());
                stmt.setString(4, team.getLeader().toString());
                stmt.setInt(5, team.getLevel());
                stmt.setInt(6, team.getExperience());
                stmt.setInt(7, team.getBonusClaims());
                stmt.setString(8, team.getTag());
                // Stored as 1 or 0 to match the == 1 test in loadTeamsSync.
                stmt.setInt(9, team.isFriendlyFireEnabled() ? 1 : 0);
                stmt.setString(10, team.getHomeWorld());
                stmt.setDouble(11, team.getHomeX());
                stmt.setDouble(12, team.getHomeY());
                stmt.setDouble(13, team.getHomeZ());
                stmt.setFloat(14, team.getHomeYaw());
                stmt.setFloat(15, team.getHomePitch());
                stmt.executeUpdate();
            } catch (SQLException e) {
                plugin.getLogger().log(Level.SEVERE, "Failed to save team: " + team.getName(), e);
            }
        });
    }

    @Override
    public void deleteTeam(UUID teamId) {
        dbExecutor.execute(() -> {
            // With foreign keys on, the cascade deletes this team's team_members rows. team_allies
            // and claims have no foreign key, so their rows for this team remain.
            try (PreparedStatement stmt = connection.prepareStatement("DELETE FROM teams WHERE id = ?")) {
                stmt.setString(1, teamId.toString());
                stmt.executeUpdate();
            } catch (SQLException e) {
                plugin.getLogger().log(Level.SEVERE, "Failed to delete team: " + teamId, e);
            }
        });
    }

    @Override
    public void addMember(UUID teamId, UUID memberUuid) {
        dbExecutor.execute(() -> {
            // INSERT OR IGNORE makes a repeat add a no-op that keeps the member's current role.
            // The foreign key requires the teams row, so saveTeam must be submitted before
            // addMember for a new team.
            try (PreparedStatement stmt = connection.prepareStatement("INSERT OR IGNORE INTO team_members (team_id, member_uuid, role) VALUES (?, ?, ?)")) {
                stmt.setString(1, teamId.toString());
                stmt.setString(2, memberUuid.toString());
                stmt.setString(3, TeamRole.MEMBER.name());
                stmt.executeUpdate();
            } catch (SQLException e) {
                plugin.getLogger().log(Level.SEVERE, "Failed to add member to team.", e);
            }
        });
    }

    @Override
    public void removeMember(UUID teamId, UUID memberUuid) {
        dbExecutor.execute(() -> {
            try (PreparedStatement stmt = connection.prepareStatement("DELETE FROM team_members WHERE team_id = ? AND member_uuid = ?")) {
                stmt.setString(1, teamId.toString());
                stmt.setString(2, memberUuid.toString());
                stmt.executeUpdate();
            } catch (SQLException e) {
                plugin.getLogger().log(Level.SEVERE, "Failed to remove member from team.", e);
            }
        });
    }

    @Override
    public void updateMemberRole(UUID teamId, UUID memberUuid, TeamRole role) {
        dbExecutor.execute(() -> {
            // If the member row does not exist, zero rows change and no error is raised.
            try (PreparedStatement stmt = connection.prepareStatement("UPDATE team_members SET role = ? WHERE team_id = ? AND member_uuid = ?")) {
                stmt.setString(1, role.name());
                stmt.setString(2, teamId.toString());
                stmt.setString(3, memberUuid.toString());
                stmt.executeUpdate();
            } catch (SQLException e) {
                plugin.getLogger().log(Level.SEVERE, "Failed to update team member role.", e);
            }
        });
    }

    @Override
    public void updateTeamHome(UUID teamId, Location location) {
        dbExecutor.execute(() -> {
            // Only an existing team row is updated; for an unknown id the statement changes
            // nothing.
            try (PreparedStatement stmt = connection.prepareStatement("UPDATE teams SET home_world = ?, home_x = ?, home_y = ?, home_z = ?, home_yaw = ?, home_pitch = ? WHERE id = ?")) {
                stmt.setString(1, location.getWorld().getName());
                stmt.setDouble(2, location.getX());
                stmt.setDouble(3, location.getY());
                stmt.setDouble(4, location.getZ());
                stmt.setFloat(5, location.getYaw());
                stmt.setFloat(6, location.getPitch());
                stmt.setString(7, teamId.toString());
                stmt.executeUpdate();
            } catch (SQLException e) {
                plugin.getLogger().log(Level.SEVERE, "Failed to update team home.", e);
            }
        });
    }

    // =============================================
    // Admin Region Operations
    // =============================================

    @Override
    public List<AdminRegion> loadAdminRegions() {
        try {
            // The caller waits up to ten seconds, and on any failure gets an empty list after
            // logging.
            return dbExecutor.submit(this::loadAdminRegionsSync).get(10, TimeUnit.SECONDS);
        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE, "Failed to load admin regions from database!", e);
            return Collections.emptyList();
        }
    }

    /** Internal synchronous implementation — must only run on the dbExecutor thread. */
    private List<AdminRegion> loadAdminRegionsSync() {
        List<AdminRegion> regions = new ArrayList<>();

        try (Statement stmt = connection.createStatement();
             ResultSet rs = stmt.executeQuery("SELECT name, type, world, min_chunk_x, max_chunk_x, min_chunk_z, max_chunk_z FROM admin_regions")) {
            while (rs.next()) {
                // A row whose stored type AdminRegionType.fromInput resolves to null is silently
                // left out of the result.
                AdminRegionType type = AdminRegionType.fromInput(rs.getString("type"));
                if (type != null) {
                    regions.add(new AdminRegion(
                            rs.getString("name"),
                            type,
                            rs.getString("world"),
                            rs.getInt("min_chunk_x"),
                            rs.getInt("max_chunk_x"),
                            rs.getInt("min_chunk_z"),
                            rs.getInt("max_chunk_z")
                    ));
                }
            }
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Error reading admin_regions table.", e);
        }

        return regions;
    }

    @Override
    public void saveAdminRegion(AdminRegion region) {
        dbExecutor.execute(() -> {
            // The upsert keys on name, so saving a region under an existing name replaces its
            // type, world and chunk bounds.
            try (PreparedStatement stmt = connection.prepareStatement("""
                    INSERT INTO admin_regions (name, type, world, min_chunk_x, max_chunk_x, min_chunk_z, max_chunk_z)
                    VALUES (?, ?, ?, ?, ?, ?, ?)
                    ON CONFLICT(name) DO UPDATE SET
                        type = excluded.type,
                        world = excluded.world,
                        min_chunk_x = excluded.min_chunk_x,
                        max_chunk_x = excluded.max_chunk_x,
                        min_chunk_z = excluded.min_chunk_z,
                        max_chunk_z = excluded.max_chunk_z
                    """)) {
                stmt.setString(1, region.getName());
                stmt.setString(2, region.getType().name());
                stmt.setString(3, region.getWorld());
                stmt.setInt(4, region.getMinChunkX());
                stmt.setInt(5, region.getMaxChunkX());
                stmt.setInt(6, region.getMinChunkZ());
                stmt.setInt(7, region.getMaxChunkZ());
                stmt.executeUpdate();
            } catch (SQLException e) {
                plugin.getLogger().log(Level.SEVERE, "Failed to save admin region: " + region.getName(), e);
            }
        });
    }

    @Override
    public void deleteAdminRegion(String name) {
        dbExecutor.execute(() -> {
            try (PreparedStatement stmt = connection.prepareStatement("DELETE FROM admin_regions WHERE name = ?")) {
                stmt.setString(1, name);
                stmt.executeUpdate();
            } catch (SQLException e) {
                plugin.getLogger().log(Level.SEVERE, "Failed to delete admin region: " + name, e);
            }
        });
    }

    // =============================================
    // Ally Operations
    // =============================================

    @Override
    public Map<UUID, Set<UUID>> loadAllies() {
        try {
            // On timeout or failure, an empty immutable map is returned.
            return dbExecutor.submit(this::loadAlliesSync).get(10, TimeUnit.SECONDS);
        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE, "Failed to load team allies!", e);
            return Collections.emptyMap();
        }
    }

    private Map<UUID, Set<UUID>> loadAlliesSync() {
        Map<UUID, Set<UUID>> result = new HashMap<>();
        try (Statement stmt = connection.createStatement();
             ResultSet rs = stmt.executeQuery("SELECT team_id, ally_id FROM team_allies")) {
            while (rs.next()) {
                UUID teamId = UUID.fromString(rs.getString("team_id"));
                UUID allyId = UUID.fromString(rs.getString("ally_id"));
                // Each row adds ally_id under team_id only. Team B lists A as an ally only if a
                // separate (B, A) row exists.
                result.computeIfAbsent(teamId, k -> new HashSet<>()).add(allyId);
            }
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Error reading team_allies table.", e);
        }
        return result;
    }

    @Override
    public void addAlly(UUID teamId, UUID allyId) {
        dbExecutor.execute(() -> {
            // INSERT OR IGNORE turns a duplicate link into a no-op.
            try (PreparedStatement stmt = connection.prepareStatement("INSERT OR IGNORE INTO team_allies (team_id, ally_id) VALUES (?, ?)")) {
                stmt.setString(1, teamId.toString());
                stmt.setString(2, allyId.toString());
                stmt.executeUpdate();
            } catch (SQLException e) {
                plugin.getLogger().log(Level.SEVERE, "Failed to persist ally link.", e);
            }
        });
    }

    @Override
    public void removeAlly(UUID teamId, UUID allyId) {
        dbExecutor.execute(() -> {
            // Only the single direction given is removed; any reverse row stays.
            try (PreparedStatement stmt = connection.prepareStatement("DELETE FROM team_allies WHERE team_id = ? AND ally_id = ?")) {
                stmt.setString(1, teamId.toString());
                stmt.setString(2, allyId.toString());
                stmt.executeUpdate();
            } catch (SQLException e) {
                plugin.getLogger().log(Level.SEVERE, "Failed to remove ally link.", e);
            }
        });
    }

    @Override
    public List<Claim> loadClaims() {
        try {
            // On failure or timeout, an empty list is returned after logging.
            return dbExecutor.submit(this::loadClaimsSync).get(10, TimeUnit.SECONDS);
        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE, "Failed to load claims from database!", e);
            return Collections.emptyList();
        }
    }

    private List<Claim> loadClaimsSync() {
        List<Claim> claims = new ArrayList<>();
        try (Statement stmt = connection.createStatement();
             ResultSet rs = stmt.executeQuery("SELECT world, chunk_x, chunk_z, team_id FROM claims")) {
            while (rs.next()) {
                // Claims are returned as stored, with no check that their team id exists among the
                // loaded teams.
                claims.add(new Claim(
                        rs.getString("world"),
                        rs.getInt("chunk_x"),
                        rs.getInt("chunk_z"),
                        UUID.fromString(rs.getString("team_id"))
                ));
            }
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Error reading claims table.", e);
        }
        return claims;
    }

    @Override
    public void saveClaim(Claim claim) {
        dbExecutor.execute(() -> {
            // INSERT OR REPLACE overwrites on the (world, chunk_x, chunk_z) key. For example,
            // saving ("world", 3, -2) for team B after team A owned it leaves B as the only owner.
            try (PreparedStatement stmt = connection.prepareStatement("INSERT OR REPLACE INTO claims (world, chunk_x, chunk_z, team_id) VALUES (?, ?, ?, ?)")) {
                stmt.setString(1, claim.getWorld());
                stmt.setInt(2, claim.getChunkX());
                stmt.setInt(3, claim.getChunkZ());
                stmt.setString(4, claim.getTeamId().toString());
                stmt.executeUpdate();
            } catch (SQLException e) {
                plugin.getLogger().log(Level.SEVERE, "Failed to save claim.", e);
            }
        });
    }

    @Override
    public void deleteClaim(String world, int chunkX, int chunkZ) {
        dbExecutor.execute(() -> {
            // Deleting an unclaimed chunk matches no rows and raises no error.
            try (PreparedStatement stmt = connection.prepareStatement("DELETE FROM claims WHERE world = ? AND chunk_x = ? AND chunk_z = ?")) {
                stmt.setString(1, world);
                stmt.setInt(2, chunkX);
                stmt.setInt(3, chunkZ);
                stmt.executeUpdate();
            } catch (SQLException e) {
                plugin.getLogger().log(Level.SEVERE, "Failed to delete claim.", e);
            }
        });
    }
}
