package com.dorrenex.storage;

import com.dorrenex.TeamX;
import com.dorrenex.config.ConfigManager;
import com.dorrenex.team.Role;
import com.dorrenex.team.Team;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.Location;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;

/**
 * Teams are stored one file per team ({@code <name>.yml}) in the configured storage
 * folder. Data is first written to a temp file and then moved over the destination
 * (atomically where supported), so a crash mid-write does not truncate an existing
 * team file. On load, a pending temp file is recovered.
 */
public final class TeamStorage {

    private final TeamX plugin;
    private File folder;

    public TeamStorage(TeamX plugin) {
        this.plugin = plugin;
        this.folder = new File(plugin.getDataFolder(), plugin.config().storageFolder());
    }

    /**
     * Only redirects later reads and writes. Files already in the old folder are not moved, and
     * the new folder is not created here.
     */
    public void reloadFolder() {
        this.folder = new File(plugin.getDataFolder(), plugin.config().storageFolder());
    }

    public File folder() { return folder; }

    public void ensureFolder() {
        // Failure is only logged. A later save then fails when writing the temp file and returns
        // false.
        if (!folder.exists() && !folder.mkdirs()) {
            plugin.getLogger().warning("Could not create team data folder: " + folder);
        }
    }

    // --- save ---

    /**
     * Persist a team. Returns true on success; on failure the previous
     * file (if any) is left untouched.
     */
    public boolean save(Team team) {
        YamlConfiguration cfg = new YamlConfiguration();
        cfg.set("name", team.name());
        cfg.set("display-name", team.displayName());
        cfg.set("color", team.color());
        cfg.set("owner", team.owner().toString());
        cfg.set("created", team.created());
        cfg.set("description", team.description());
        cfg.set("friendly-fire", team.friendlyFire());

        // Allies by team name key (empty list when there are none).
        if (!team.allies().isEmpty()) {
            cfg.set("allies", new ArrayList<>(team.allies()));
        } else {
            cfg.set("allies", Collections.<String>emptyList());
        }

        // Members: name cache for offline lookups.
        int i = 0;
        for (Map.Entry<UUID, Role> e : team.members().entrySet()) {
            // The indices only group each member's fields. Load reads the entries back by key, not
            // by index order.
            cfg.set("members." + i + ".uuid", e.getKey().toString());
            cfg.set("members." + i + ".role", e.getValue().name());
            String name = team.cachedName(e.getKey());
            if (name != null) cfg.set("members." + i + ".name", name);
            i++;
        }

        // Written only when set, so load leaves the home null when the key is absent.
        if (team.home() != null) cfg.set("home", team.home());

        // Ender chest: one ItemStack per slot, only serialize non-empty stacks.
        ItemStack[] items = team.echest();
        for (int slot = 0; slot < items.length; slot++) {
            ItemStack item = items[slot];
            if (item != null && !item.getType().isAir()) {
                // The slot index is the key, and load parses it back. Omitted empty slots stay
                // null after loading.
                cfg.set("echest." + slot, item);
            }
        }

        try {
            // file() runs first and throws IllegalArgumentException for an unsafe name before
            // anything is written. That exception is not caught below.
            File target = file(team.name());
            // This temp name must match the one load() recovers and the one removed on failure
            // below.
            File tmp = new File(folder, team.name().toLowerCase() + ".yml.tmp");
            cfg.save(tmp);
            try {
                // Any IOException from the atomic attempt, including
                // AtomicMoveNotSupportedException, falls back to a plain replace. If that also
                // fails, the outer handler runs.
                Files.move(tmp.toPath(), target.toPath(),
                        StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException unsupported) {
                // atomic move not possible: plain replace
                Files.move(tmp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            return true;
        } catch (IOException ex) {
            plugin.getLogger().log(Level.WARNING, "Could not save team " + team.name(), ex);
            // leave the previous file intact; clean up any orphan temp fragment
            File leftover = new File(folder, team.name().toLowerCase() + ".yml.tmp");
            if (leftover.exists() && !leftover.delete()) {
                plugin.getLogger().warning("Left over temp file could not be deleted: " + leftover);
            }
            return false;
        }
    }

    // --- load ---

    /** Returns null if the team file is missing or unreadable. */
    public Team load(String name) {
        File f = file(name.toLowerCase());
        if (!f.exists()) {
            // only a temp file was left behind — promote it
            File tmp = new File(folder, name.toLowerCase() + ".yml.tmp");
            if (tmp.exists()) {
                plugin.getLogger().warning("Recovering team file from temp: " + tmp.getName());
                try {
                    // The temp file is promoted only when the main file is absent. When both
                    // exist, the main file is loaded and the temp file is left as is.
                    Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
                } catch (IOException ex) {
                    plugin.getLogger().log(Level.WARNING, "Could not recover temp team file " + tmp, ex);
                    return null;
                }
            } else {
                return null;
            }
        }

        // An unreadable or invalid file yields an empty configuration, which then fails the owner
        // check below and returns null.
        YamlConfiguration cfg = YamlConfiguration.loadConfiguration(f);
        String displayName = cfg.getString("display-name", name);
        String color = ConfigManager.normalizeColor(cfg.getString("color", plugin.config().defaultColor()));

        String ownerRaw = cfg.getString("owner");
        if (ownerRaw == null) {
            plugin.getLogger().warning("Team file " + name + " is missing 'owner'; skipping.");
            return null;
        }
        UUID owner;
        try {
            owner = UUID.fromString(ownerRaw);
        } catch (IllegalArgumentException ex) {
            plugin.getLogger().warning("Team file " + name + " has a malformed 'owner' (" + ownerRaw + "); skipping.");
            return null;
        }

        // Size the in-memory echest to the larger of the configured size and the
        // highest persisted slot, so a smaller configured size never silently
        // truncates older saved items.
        int configured = plugin.config().echestSize();
        // With a configured size of 27 and saved slots up to 35, loadSize is 36. With no echest
        // section, maxSlot stays -1 and loadSize equals the configured size.
        int maxSlot = -1;
        ConfigurationSection echestSec = cfg.getConfigurationSection("echest");
        if (echestSec != null) {
            for (String k : echestSec.getKeys(false)) {
                try { maxSlot = Math.max(maxSlot, Integer.parseInt(k)); }
                catch (NumberFormatException ignored) { /* malformed slot key, skipped */ }
            }
        }
        // A key of Integer.MAX_VALUE makes maxSlot + 1 wrap negative, so the configured size wins
        // and that slot is dropped by the bounds check below.
        int loadSize = Math.max(configured, maxSlot + 1);
        if (loadSize > configured) {
            plugin.getLogger().warning("Team " + name + " has echest items beyond the configured size ("
                    + configured + "); preserving slots up to " + maxSlot + " to avoid data loss.");
        }

        // The constructor already registers the owner with the OWNER role.
        Team team = new Team(name, displayName, color, owner, loadSize);
        team.description(cfg.getString("description", ""));
        team.friendlyFire(cfg.getBoolean("friendly-fire", false));

        // Allies: restore as name keys.
        for (String ally : cfg.getStringList("allies")) {
            if (ally != null && !ally.isEmpty()) team.addAlly(ally);
        }

        ConfigurationSection members = cfg.getConfigurationSection("members");
        if (members != null) {
            for (String key : members.getKeys(false)) {
                ConfigurationSection entry = members.getConfigurationSection(key);
                if (entry == null) continue;
                try {
                    // A missing uuid makes fromString throw, and the catch below skips the whole
                    // entry.
                    UUID uuid = UUID.fromString(entry.getString("uuid"));
                    String roleRaw = entry.getString("role", "MEMBER");
                    Role role;
                    try {
                        role = Role.valueOf(roleRaw);
                    } catch (IllegalArgumentException badRole) {
                        plugin.getLogger().warning("Team " + name + " has unknown role '" + roleRaw
                                + "' for member " + uuid + "; defaulting to MEMBER.");
                        role = Role.MEMBER;
                    }
                    // Only the UUID stored under 'owner' may hold OWNER. Any other claimant keeps
                    // officer rights.
                    if (role == Role.OWNER && !uuid.equals(owner)) {
                        plugin.getLogger().warning("Team " + name + " lists " + uuid
                                + " as OWNER but they are not the team owner; demoting to OFFICER.");
                        role = Role.OFFICER;
                    }
                    String memberName = entry.getString("name");
                    // The owner's cached name is kept too, even though their entry is skipped
                    // below.
                    if (memberName != null) team.rememberName(uuid, memberName);
                    // owner was already added in the constructor
                    if (!uuid.equals(owner)) {
                        team.addMember(uuid, role);
                    }
                } catch (Exception ignored) {
                    // malformed member entry, skipped
                }
            }
        }

        Object homeObj = cfg.get("home");
        if (homeObj instanceof Location loc) {
            team.home(loc);
        }

        ConfigurationSection echest = cfg.getConfigurationSection("echest");
        if (echest != null) {
            ItemStack[] items = team.echest();
            for (String key : echest.getKeys(false)) {
                try {
                    int slot = Integer.parseInt(key);
                    // Negative keys and slots beyond the array are skipped.
                    if (slot >= 0 && slot < items.length) {
                        ItemStack item = echest.getItemStack(key);
                        if (item != null) items[slot] = item;
                    }
                } catch (NumberFormatException ignored) {
                    // malformed slot key, skipped
                }
            }
        }
        return team;
    }

    // --- delete ---

    public void delete(String name) {
        // An unsafe name throws from file() instead of deleting anything.
        File f = file(name.toLowerCase());
        if (f.exists() && !f.delete()) {
            plugin.getLogger().warning("Could not delete team file: " + f);
        }
    }

    // --- enumerate ---

    public List<String> listTeamNames() {
        List<String> names = new ArrayList<>();
        // Temp files end in ".yml.tmp" and are excluded. listFiles returns null when the folder is
        // missing or cannot be read.
        File[] files = folder.listFiles((dir, n) -> n.endsWith(".yml"));
        if (files == null) return names;
        for (File f : files) {
            String n = f.getName();
            // Strips the four-character ".yml" suffix, so "red.yml" gives "red".
            names.add(n.substring(0, n.length() - 4));
        }
        return names;
    }

    /**
     * save() and load() build their temp paths from the same name without this check. They call
     * this method first so unsafe names are rejected before any temp path is used.
     */
    private File file(String name) {
        // Reject anything that could escape the data folder (path separators,
        // traversal, drive prefixes).
        if (name == null || name.indexOf('/') >= 0 || name.indexOf('\\') >= 0
                || name.contains("..") || name.indexOf(':') >= 0) {
            throw new IllegalArgumentException("unsafe team name for storage: " + name);
        }
        return new File(folder, name.toLowerCase() + ".yml");
    }
}
