/*
 * Reads the plugin's config file into typed fields and serves them through plain getters, with a
 * pair of static helpers that turn hex or named colors into one lowercase #rrggbb form. load()
 * pulls a fresh config from the plugin and walks each top-level section in turn. When a section is
 * missing it assigns hardcoded values equal to the per-key defaults, so a missing section and an
 * empty one behave alike. Every getter returns what the last load() stored; before the first load
 * they hold Java defaults (null, false, 0). normalizeColor and parseColor share the NAMED_COLORS
 * table and one hex rule, and differ only in what they return for unrecognised input.
 */
package com.dorrenex.config;

import com.dorrenex.TeamX;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;

/**
 * Loads and exposes config.yml as typed values. Format strings are kept as MiniMessage templates
 * with placeholders such as <team>, <team_color>, <player> and <message>. Colors are stored as #rrggbb.
 */
public final class ConfigManager {

    /**
     * Source of the configuration; load() asks it to re-read the file and then takes its current
     * FileConfiguration.
     */
    private final TeamX plugin;
    /**
     * Replaced on every load() and handed out unchanged by raw(); null until load() has run once.
     */
    private FileConfiguration cfg;

    // Named colors and their #rrggbb values.
    private static final Map<String, String> NAMED_COLORS = new HashMap<>();

    private String prefix, locale, consoleName;
    private boolean legacyColors;
    private int maxMembers, nameMin, nameMax;
    private String nameRegex, defaultColor;
    private boolean onePerPlayer;
    /**
     * Final list that load() clears and refills rather than replacing; when empty, colorAllowed
     * accepts every color.
     */
    private final List<String> allowedColors = new ArrayList<>();

    private boolean tabEnabled;
    private String tabFormat, noTeamFormat;
    private boolean nametagEnabled;
    private String nametagFormat;

    private boolean homeEnabled, cancelOnMove, cancelOnDamage, warmupActionbar;
    private int homeWarmup;

    private boolean echestEnabled;
    private int echestSize;

    private boolean chatEnabled, chatToggleable;
    private String chatFormat;

    private boolean announceEnabled, announceBossbar;
    private String announceFormat, announceBossbarColor;
    private int announceBossbarSeconds;

    private boolean guiEnabled;
    private String guiTitle;

    private boolean alliesEnabled, alliesPvpBlocked;
    private int alliesMax;

    private boolean adminEchestScan;
    private boolean soundsEnabled;
    /**
     * Sound names keyed by event name, for example "promoted"; cleared at the start of the sounds
     * step of each load().
     */
    private final Map<String, String> sounds = new HashMap<>();

    private int listPageSize;
    private String storageFolder;
    private boolean debug;

    /**
     * Only stores the plugin; nothing is read until load() is called.
     */
    public ConfigManager(TeamX plugin) {
        this.plugin = plugin;
    }

    /**
     * reloadConfig() comes first so that getConfig() returns values from the file on disk, which
     * lets this method also serve as a reload. Scalar fields are overwritten and collections are
     * cleared, so nothing survives from an earlier load.
     */
    public void load() {
        plugin.reloadConfig();
        this.cfg = plugin.getConfig();

        // settings
        this.prefix = cfg.getString("settings.prefix", "");
        this.legacyColors = cfg.getBoolean("settings.legacy-color-codes", true);
        this.locale = cfg.getString("settings.locale", "en");
        this.consoleName = cfg.getString("settings.console-name", "Console");

        // teams
        ConfigurationSection teams = cfg.getConfigurationSection("teams");
        if (teams != null) {
            // Each per-key default here matches the value assigned in the else branch below.
            this.maxMembers = teams.getInt("max-members", 12);
            this.nameMin = teams.getInt("name-min-length", 3);
            this.nameMax = teams.getInt("name-max-length", 16);
            this.nameRegex = teams.getString("name-regex", "[a-zA-Z0-9_]+");
            this.onePerPlayer = teams.getBoolean("one-per-player", true);
            // Unknown names fall back to white: "purple" is not in the table, so it becomes
            // "#ffffff", while "#A855F7" becomes "#a855f7".
            this.defaultColor = normalizeColor(teams.getString("default-color", "#a855f7"));
            allowedColors.clear();
            // Entries are normalised so that colorAllowed compares canonical forms; "#FFF" and
            // "white" both become "#ffffff", and duplicates are kept as they are.
            for (String c : teams.getStringList("allowed-colors")) allowedColors.add(normalizeColor(c));
        } else {
            this.maxMembers = 12;
            this.nameMin = 3;
            this.nameMax = 16;
            this.nameRegex = "[a-zA-Z0-9_]+";
            this.onePerPlayer = true;
            this.defaultColor = "#a855f7";
            // With no teams section the list stays empty, which permits any color.
            allowedColors.clear();
        }

        // tab
        ConfigurationSection tab = cfg.getConfigurationSection("tab");
        if (tab != null) {
            this.tabEnabled = tab.getBoolean("enabled", true);
            this.tabFormat = tab.getString("format", "<team_color>[<team>]</team_color> <white><player>");
            this.noTeamFormat = tab.getString("no-team-format", "<gray><player>");
        } else {
            this.tabEnabled = true;
            this.tabFormat = "<team_color>[<team>]</team_color> <white><player>";
            this.noTeamFormat = "<gray><player>";
        }

        // nametag
        ConfigurationSection nametag = cfg.getConfigurationSection("nametag");
        if (nametag != null) {
            this.nametagEnabled = nametag.getBoolean("enabled", true);
            this.nametagFormat = nametag.getString("format", "<team_color>[<team>]</team_color> ");
        } else {
            this.nametagEnabled = true;
            this.nametagFormat = "<team_color>[<team>]</team_color> ";
        }

        // home
        ConfigurationSection home = cfg.getConfigurationSection("home");
        if (home != null) {
            this.homeEnabled = home.getBoolean("enabled", true);
            this.homeWarmup = home.getInt("warmup", 3);
            this.cancelOnMove = home.getBoolean("cancel-on-move", true);
            this.cancelOnDamage = home.getBoolean("cancel-on-damage", true);
            this.warmupActionbar = home.getBoolean("warmup-actionbar", true);
        } else {
            this.homeEnabled = true;
            this.homeWarmup = 3;
            this.cancelOnMove = true;
            this.cancelOnDamage = true;
            this.warmupActionbar = true;
        }

        // echest
        ConfigurationSection echest = cfg.getConfigurationSection("echest");
        if (echest != null) {
            this.echestEnabled = echest.getBoolean("enabled", true);
            int size = echest.getInt("size", 27);
            // Out-of-range or uneven sizes are replaced rather than rounded: 36 is kept, while 30
            // or 63 become 27.
            this.echestSize = validChestSize(size);
        } else {
            this.echestEnabled = true;
            this.echestSize = 27;
        }

        // chat
        ConfigurationSection chat = cfg.getConfigurationSection("chat");
        if (chat != null) {
            this.chatEnabled = chat.getBoolean("enabled", true);
            this.chatToggleable = chat.getBoolean("toggleable", true);
            this.chatFormat = chat.getString("format",
                    "<dark_gray>[<team_color>Team</team_color>]</dark_gray> <team_color><player></team_color><dark_gray>: <white><message>");
        } else {
            this.chatEnabled = true;
            this.chatToggleable = true;
            this.chatFormat = "<dark_gray>[<team_color>Team</team_color>]</dark_gray> <team_color><player></team_color><dark_gray>: <white><message>";
        }

        // announce
        ConfigurationSection announce = cfg.getConfigurationSection("announce");
        if (announce != null) {
            this.announceEnabled = announce.getBoolean("enabled", true);
            this.announceFormat = announce.getString("format",
                    "<dark_gray>[<team_color><team> Announcement</team_color>]</dark_gray> <team_color><bold><player></bold></team_color><dark_gray>: <white><message>");
            this.announceBossbar = announce.getBoolean("bossbar", true);
            // Clamped to at least one second, so 0 or -5 both become 1.
            this.announceBossbarSeconds = Math.max(1, announce.getInt("bossbar-seconds", 6));
            // Kept as the raw string; it is not checked against any enum here.
            this.announceBossbarColor = announce.getString("bossbar-color", "PURPLE");
        } else {
            this.announceEnabled = true;
            this.announceFormat = "<dark_gray>[<team_color><team> Announcement</team_color>]</dark_gray> <team_color><bold><player></bold></team_color><dark_gray>: <white><message>";
            this.announceBossbar = true;
            this.announceBossbarSeconds = 6;
            this.announceBossbarColor = "PURPLE";
        }

        // gui
        ConfigurationSection gui = cfg.getConfigurationSection("gui");
        if (gui != null) {
            this.guiEnabled = gui.getBoolean("enabled", true);
            this.guiTitle = gui.getString("title", "<dark_gray>TeamX <team_color><team></team_color>");
        } else {
            this.guiEnabled = true;
            this.guiTitle = "<dark_gray>TeamX <team_color><team></team_color>";
        }

        // allies
        ConfigurationSection allies = cfg.getConfigurationSection("allies");
        if (allies != null) {
            this.alliesEnabled = allies.getBoolean("enabled", true);
            this.alliesPvpBlocked = allies.getBoolean("pvp-blocked", true);
            // Read as given with no clamping; the default is 0.
            this.alliesMax = allies.getInt("max-allies", 0);
        } else {
            this.alliesEnabled = true;
            this.alliesPvpBlocked = true;
            this.alliesMax = 0;
        }

        // admin
        ConfigurationSection admin = cfg.getConfigurationSection("admin");
        if (admin != null) this.adminEchestScan = admin.getBoolean("echest-scan", true);
        else this.adminEchestScan = true;

        // sounds
        ConfigurationSection soundsSec = cfg.getConfigurationSection("sounds");
        // Cleared before either branch runs, so keys from a previous load cannot linger.
        sounds.clear();
        if (soundsSec != null) {
            this.soundsEnabled = soundsSec.getBoolean("enabled", true);
            // Each value comes from the section, or from the given default when the key is absent;
            // the strings are not validated as sound names here.
            putSound(soundsSec, "invite-received", "ENTITY_EXPERIENCE_ORB_PICKUP");
            putSound(soundsSec, "ally-request-received", "ENTITY_EXPERIENCE_ORB_PICKUP");
            putSound(soundsSec, "promoted", "ENTITY_PLAYER_LEVELUP");
            putSound(soundsSec, "demoted", "BLOCK_NOTE_BLOCK_BASS");
            putSound(soundsSec, "team-created", "UI_TOAST_CHALLENGE_COMPLETE");
            putSound(soundsSec, "ally-accepted", "ENTITY_PLAYER_LEVELUP");
        } else {
            this.soundsEnabled = true;
            // defaults
            sounds.put("invite-received", "ENTITY_EXPERIENCE_ORB_PICKUP");
            sounds.put("ally-request-received", "ENTITY_EXPERIENCE_ORB_PICKUP");
            sounds.put("promoted", "ENTITY_PLAYER_LEVELUP");
            sounds.put("demoted", "BLOCK_NOTE_BLOCK_BASS");
            sounds.put("team-created", "UI_TOAST_CHALLENGE_COMPLETE");
            sounds.put("ally-accepted", "ENTITY_PLAYER_LEVELUP");
        }

        ConfigurationSection listSec = cfg.getConfigurationSection("list");
        if (listSec != null) {
            int pageSize = listSec.getInt("page-size", 8);
            // Values below 1 fall back to 8, so a page size of 0 or -3 becomes 8, while 5 is kept.
            this.listPageSize = pageSize < 1 ? 8 : pageSize;
        } else this.listPageSize = 8;

        // storage + debug
        this.storageFolder = cfg.getString("storage.folder", "data");
        this.debug = cfg.getBoolean("debug", false);
    }

    /**
     * Writes into the shared sounds map; it is only called while load() fills that map.
     */
    private void putSound(ConfigurationSection soundsSec, String key, String def) {
        sounds.put(key, soundsSec.getString(key, def));
    }

    /**
     * Accepts only multiples of nine from 9 to 54 (9, 18, 27, 36, 45 or 54); anything else maps to
     * 27.
     */
    private static int validChestSize(int size) {
        if (size >= 9 && size <= 54 && size % 9 == 0) return size;
        return 27;
    }

    // ---------- accessors ----------------------------------------------

    public String prefix() { return prefix; }
    public boolean legacyColors() { return legacyColors; }
    public String locale() { return locale; }
    public String consoleName() { return consoleName; }

    public int maxMembers() { return maxMembers; }
    public int nameMin() { return nameMin; }
    public int nameMax() { return nameMax; }
    public String nameRegex() { return nameRegex; }
    public boolean onePerPlayer() { return onePerPlayer; }
    public String defaultColor() { return defaultColor; }
    /**
     * Returns the same list object that load() clears and refills, not a snapshot.
     */
    public List<String> allowedColors() { return allowedColors; }
    /**
     * The match is an exact string comparison, so callers should pass the normalised form;
     * "#A855F7" would not match a stored "#a855f7".
     */
    public boolean colorAllowed(String hex) { return allowedColors.isEmpty() || allowedColors.contains(hex); }

    public boolean tabEnabled() { return tabEnabled; }
    public String tabFormat() { return tabFormat; }
    public String noTeamFormat() { return noTeamFormat; }
    public boolean nametagEnabled() { return nametagEnabled; }
    public String nametagFormat() { return nametagFormat; }

    public boolean homeEnabled() { return homeEnabled; }
    public int homeWarmup() { return homeWarmup; }
    public boolean cancelOnMove() { return cancelOnMove; }
    public boolean cancelOnDamage() { return cancelOnDamage; }
    public boolean warmupActionbar() { return warmupActionbar; }

    public boolean echestEnabled() { return echestEnabled; }
    public int echestSize() { return echestSize; }

    public boolean chatEnabled() { return chatEnabled; }
    public boolean chatToggleable() { return chatToggleable; }
    public String chatFormat() { return chatFormat; }

    public boolean announceEnabled() { return announceEnabled; }
    public String announceFormat() { return announceFormat; }
    public boolean announceBossbar() { return announceBossbar; }
    public int announceBossbarSeconds() { return announceBossbarSeconds; }
    public String announceBossbarColor() { return announceBossbarColor; }

    public boolean guiEnabled() { return guiEnabled; }
    public String guiTitle() { return guiTitle; }

    public boolean alliesEnabled() { return alliesEnabled; }
    public boolean alliesPvpBlocked() { return alliesPvpBlocked; }
    public int alliesMax() { return alliesMax; }

    public boolean adminEchestScan() { return adminEchestScan; }

    public boolean soundsEnabled() { return soundsEnabled; }
    /**
     * Returns null for any key that load() did not put into the map.
     */
    public String sound(String key) { return sounds.get(key); }

    public int listPageSize() { return listPageSize; }
    public String storageFolder() { return storageFolder; }
    public boolean debug() { return debug; }

    /**
     * Gives callers access to keys that have no typed getter; it is the object taken during the
     * last load().
     */
    public FileConfiguration raw() { return cfg; }

    // ---------- color helpers ------------------------------------------

    /** Returns the canonical #rrggbb lowercase form for a hex or named color, or #ffffff if unknown. */
    public static String normalizeColor(String raw) {
        // Null and blank input take the same white fallback as unrecognised text.
        if (raw == null) return "#ffffff";
        String s = raw.trim();
        if (s.isEmpty()) return "#ffffff";
        if (s.startsWith("#")) {
            String h = s.substring(1);
            // Six hex digits are just lowercased: "#A855F7" becomes "#a855f7".
            if (h.matches("[0-9a-fA-F]{6}")) return "#" + h.toLowerCase();
            if (h.matches("[0-9a-fA-F]{3}")) {
                // Three-digit shorthand doubles each digit: "#F0a" becomes "#ff00aa".
                return "#" + ("" + h.charAt(0) + h.charAt(0) + h.charAt(1) + h.charAt(1) + h.charAt(2) + h.charAt(2)).toLowerCase();
            }
            // Any other length after "#", such as "#12345", falls back to white.
            return "#ffffff";
        }
        // Names are matched case-insensitively after trimming: " Gold " becomes "#ffaa00".
        String hex = NAMED_COLORS.get(s.toLowerCase());
        return hex != null ? hex : "#ffffff";
    }

    /** Parses a hex or named color string into #rrggbb, or returns null if it is not recognised. */
    public static String parseColor(String raw) {
        // Follows the same rules as normalizeColor but returns null instead of white, so a caller
        // can tell invalid input apart from a real "#ffffff".
        if (raw == null) return null;
        String s = raw.trim();
        if (s.isEmpty()) return null;
        if (s.startsWith("#")) {
            String h = s.substring(1);
            if (h.matches("[0-9a-fA-F]{6}")) return "#" + h.toLowerCase();
            if (h.matches("[0-9a-fA-F]{3}")) {
                return "#" + ("" + h.charAt(0) + h.charAt(0) + h.charAt(1) + h.charAt(1) + h.charAt(2) + h.charAt(2)).toLowerCase();
            }
            // A "#" followed by anything other than three or six hex digits is rejected.
            return null;
        }
        // A name missing from the table yields null from the map lookup.
        return NAMED_COLORS.get(s.toLowerCase());
    }

    static {
        // These sixteen names are the only non-hex inputs either helper accepts, and their keys
        // are lowercase to match the lowercased lookup.
        NAMED_COLORS.put("black", "#000000");
        NAMED_COLORS.put("dark_blue", "#0000aa");
        NAMED_COLORS.put("dark_green", "#00aa00");
        NAMED_COLORS.put("dark_aqua", "#00aaaa");
        NAMED_COLORS.put("dark_red", "#aa0000");
        NAMED_COLORS.put("dark_purple", "#aa00aa");
        NAMED_COLORS.put("gold", "#ffaa00");
        NAMED_COLORS.put("gray", "#aaaaaa");
        NAMED_COLORS.put("dark_gray", "#555555");
        NAMED_COLORS.put("blue", "#5555ff");
        NAMED_COLORS.put("green", "#55ff55");
        NAMED_COLORS.put("aqua", "#55ffff");
        NAMED_COLORS.put("red", "#ff5555");
        NAMED_COLORS.put("light_purple", "#ff55ff");
        NAMED_COLORS.put("yellow", "#ffff55");
        NAMED_COLORS.put("white", "#ffffff");
    }
}
