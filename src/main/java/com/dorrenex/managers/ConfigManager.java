/*
 * Reads typed settings and player-facing messages from the plugin's configuration, falling back to
 * built-in defaults and raising numeric settings to fixed minimums. The constructor fills the
 * default message table before calling reload, which asks the plugin to reread its config and
 * keeps the configuration object it then returns. Every getter reads that object on each call, so
 * a later reload takes effect without rebuilding the manager. A message lookup goes from the code
 * key, through the alias table to a YAML path under messages, then to the default table by the
 * code key, and finally to a visible placeholder line. Colour codes written with & are translated
 * before text is returned.
 */
package com.dorrenex.managers;

import com.dorrenex.TeamX;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.bukkit.ChatColor;
import org.bukkit.World;
import org.bukkit.configuration.file.FileConfiguration;

public class ConfigManager {

    /**
     * Used only by getPrefix, and only when neither general.prefix nor the top-level prefix key is
     * set.
     */
    private static final String DEFAULT_PREFIX = "";

    /**
     * Message keys used in code → their key under {@code messages} in config.yml.
     */
    private static final Map<String, String> MESSAGE_YAML_ALIASES = Map.ofEntries(
            Map.entry("claim-limit-reached", "claim-limit"),
            Map.entry("claim-must-connect", "claim-not-connected"),
            Map.entry("team-already-owns-chunk", "already-own-claim"),
            Map.entry("team-member-joined-broadcast", "team-member-joined"),
            Map.entry("team-member-left-broadcast", "team-member-left"),
            Map.entry("team-join-not-invited", "invite-required"),
            Map.entry("team-home-set", "home-set"),
            Map.entry("team-home-missing", "home-missing"),
            Map.entry("team-home-warmup", "home-warmup"),
            Map.entry("team-home-cancelled", "home-cancel"),
            Map.entry("team-home-teleported", "home-teleport"),
            Map.entry("protection-spawn", "spawn-deny-action"),
            Map.entry("protection-region", "region-deny-action"),
            Map.entry("region-entered", "region-enter"),
            Map.entry("region-left", "region-leave")
    );

    private final TeamX plugin;
    /**
     * Not final because reload replaces it; every getter dereferences it, so it must be set before
     * any getter runs.
     */
    private FileConfiguration config;
    /**
     * Filled once in the constructor and never changed by reload, so editing the config cannot
     * remove a default.
     */
    private final Map<String, String> messageDefaults = new HashMap<>();

    public ConfigManager(TeamX plugin) {
        this.plugin = plugin;
        // Defaults are registered first and reload runs second, so the manager is fully usable as
        // soon as construction returns.
        registerMessageDefaults();
        reload();
    }

    public void reload() {
        // Fetching getConfig after reloadConfig keeps this manager pointing at the object the
        // plugin returns after rereading, not at the one held before.
        plugin.reloadConfig();
        this.config = plugin.getConfig();
    }

    public String getPrefix() {
        // general.prefix wins when present; the top-level prefix key is read only when it is
        // absent. A config containing only prefix: "&8[T] " therefore yields that prefix,
        // coloured.
        String p = config.getString("general.prefix");
        if (p == null) {
            p = config.getString("prefix", DEFAULT_PREFIX);
        }
        return colorize(p != null ? p : "");
    }

    public int getMaxTeamMembers() {
        // Values below 1 are raised to 1, so a setting of 0 or a negative number still allows one
        // member; a missing key gives 10.
        return Math.max(1, config.getInt("teams.max-members", 10));
    }

    public TeamRealmMode getTeamRealmMode() {
        String raw = config.getString("teams.realm-mode", "global");
        if (raw == null) {
            return TeamRealmMode.GLOBAL;
        }
        // Matching ignores case and surrounding spaces, so " Per_World " selects PER_WORLD. Any
        // other value, including a typo, means GLOBAL, as does a null value caught just above.
        return switch (raw.trim().toLowerCase(Locale.ROOT)) {
            case "per-world", "per_world", "multiverse", "world" -> TeamRealmMode.PER_WORLD;
            default -> TeamRealmMode.GLOBAL;
        };
    }

    /**
     * Returns the world name as the team realm only when {@code teams.realm-mode} is per-world; otherwise empty.
     */
    public String resolveTeamRealm(World world) {
        // A null world also yields the empty string, so in global mode, or with no world, every
        // call returns the same empty realm key.
        if (getTeamRealmMode() != TeamRealmMode.PER_WORLD || world == null) {
            return "";
        }
        return world.getName();
    }

    public int getMaxClaimsPerTeam() {
        // A missing key comes back as -1, which sends the lookup to claims.max-claims-per-team and
        // then to ClaimManager.DEFAULT_MAX_CLAIMS. A configured 0 is not negative, so it is kept
        // and then raised to 1: max-per-team: 0 gives 1, while max-per-team: -5 falls through to
        // the second key.
        int v = config.getInt("claims.max-per-team", -1);
        if (v < 0) {
            v = config.getInt("claims.max-claims-per-team", ClaimManager.DEFAULT_MAX_CLAIMS);
        }
        return Math.max(1, v);
    }

    public boolean isAllowOverclaim() {
        return config.getBoolean("claims.allow-overclaim", false);
    }

    public boolean isClaimRequireConnection() {
        // Defaults to true, the rule reported by the claim-must-connect message.
        return config.getBoolean("claims.require-connection", true);
    }

    public boolean isBlockBreakProtected() {
        return config.getBoolean("protection.block-break", true);
    }

    public boolean isBlockPlaceProtected() {
        return config.getBoolean("protection.block-place", true);
    }

    public boolean isChestAccessProtected() {
        return config.getBoolean("protection.chest-access", true);
    }

    public Set<String> getPublicSignHeaders() {
        // An empty list is treated the same as a missing key, so the five built-in headers apply
        // whenever the configured list has no entries.
        List<String> raw = config.getStringList("protection.public-sign-headers");
        if (raw.isEmpty()) {
            raw = List.of("[buy]", "[sell]", "[trade]", "[free]", "[warp]");
        }
        Set<String> headers = new HashSet<>();
        for (String line : raw) {
            if (line == null) {
                continue;
            }
            // Entries are trimmed and lower-cased, so " [BUY] " and "[buy]" collapse into one
            // entry, and blank or null entries are dropped. Lookups against this set match only
            // text normalised the same way.
            String normalized = line.trim().toLowerCase(Locale.ROOT);
            if (!normalized.isEmpty()) {
                headers.add(normalized);
            }
        }
        // A new mutable set is built on each call, so changes a caller makes to it do not persist.
        return headers;
    }

    public boolean isSpawnProtectionEnabled() {
        return config.getBoolean("spawn.protection-enabled", true);
    }

    public boolean isPvpDisabledInSpawn() {
        return config.getBoolean("protection.pvp.disable-in-spawn", true);
    }

    public boolean isPvpDisabledInRegions() {
        return config.getBoolean("protection.pvp.disable-in-regions", true);
    }

    public boolean isDefaultTeamFriendlyFire() {
        return config.getBoolean("protection.pvp.team-friendly-fire", false);
    }

    public boolean isTeamHomeEnabled() {
        return config.getBoolean("team-home.enabled", true);
    }

    public int getTeamHomeWarmupSeconds() {
        // Negative values are raised to 0; a missing key gives a 5-second warmup.
        return Math.max(0, config.getInt("team-home.warmup-seconds", 5));
    }

    public boolean isTeamHomeCancelOnMove() {
        return config.getBoolean("team-home.cancel-on-move", true);
    }

    public boolean isJoinWelcomeEnabled() {
        return config.getBoolean("messages.welcome.enabled", true);
    }

    /**
     * Welcome lines sent on join, falling back to built-in lines when none are configured.
     */
    public List<String> getJoinWelcomeLines() {
        // Configured lines are returned exactly as written, with no colour translation and no
        // placeholder substitution, so {player} and {team} are left for the caller to fill.
        List<String> lines = config.getStringList("messages.welcome.lines");
        if (!lines.isEmpty()) {
            return lines;
        }
        // The fallback list is immutable, unlike a list read from the config.
        return List.of(
                "&7Welcome back, &f{player}",
                "&7Team: &b{team}"
        );
    }

    /**
     * Whether the first-join message of the day is enabled.
     */
    public boolean isFirstJoinMotdEnabled() {
        return config.getBoolean("messages.first-join.enabled", true);
    }

    public List<String> getFirstJoinMotdLines() {
        // Follows the same rule as the welcome lines: any configured line replaces the whole
        // built-in set, and lines are returned raw.
        List<String> lines = config.getStringList("messages.first-join.lines");
        if (!lines.isEmpty()) {
            return lines;
        }
        return List.of(
                "&6Welcome to the server, &e{player}&6!",
                "&7Get started with teams using these commands:",
                "&e/team create <name> &8- &7Create your team",
                "&e/team invite <player> &8- &7Invite a friend",
                "&e/team accept <team> &8- &7Join an invited team",
                "&e/team info &8- &7View your team details",
                "&e/team claim &8- &7Claim the chunk you stand in",
                "&e/team sethome &8- &7Set your team home",
                "&e/team home &8- &7Teleport to your team home",
                "&e/team gui &8- &7Open the team menu"
        );
    }

    /**
     * Placeholders are substituted before colour translation here, the reverse of getMessage. A
     * value of "&cRed" therefore becomes red text through this method but stays literal through
     * getMessage. A null template gives an empty result and a null value is replaced by "", but
     * the placeholders map itself must not be null.
     */
    public String formatTemplate(String template, Map<String, String> placeholders) {
        String message = template == null ? "" : template;
        for (var entry : placeholders.entrySet()) {
            String val = entry.getValue() != null ? entry.getValue() : "";
            // String.replace swaps every literal occurrence, with no regex, so "{team} vs {team}"
            // has both replaced. Placeholders with no matching map entry stay in the text
            // unchanged.
            message = message.replace("{" + entry.getKey() + "}", val);
        }
        return colorize(message);
    }

    public String getMessage(String key) {
        // An empty map means the message is only resolved and coloured, with any {name} markers
        // left in place.
        return getMessage(key, Collections.emptyMap());
    }

    public String getMessage(String key, Map<String, String> placeholders) {
        // For example, "team-home-set" becomes the YAML key "home-set" and reads
        // messages.home-set. If that path is absent, the default stored under "team-home-set" is
        // used. Keys with no alias read messages.<key> directly.
        String yamlKey = MESSAGE_YAML_ALIASES.getOrDefault(key, key);
        String raw = config.getString("messages." + yamlKey);
        if (raw == null) {
            raw = messageDefaults.get(key);
        }
        if (raw == null) {
            // When neither the config nor the defaults have the key, a red line naming the key is
            // shown instead of a blank or null message.
            raw = "&cMissing message: " + key;
        }

        // Colour codes are translated before substitution, so & sequences inside placeholder
        // values, such as player or team names, reach chat as literal text.
        String message = colorize(raw);
        for (var entry : placeholders.entrySet()) {
            String val = entry.getValue() != null ? entry.getValue() : "";
            message = message.replace("{" + entry.getKey() + "}", val);
        }
        return message;
    }

    /**
     * Keys here are code keys, not YAML paths; for aliased keys, the alias table maps them to
     * their config path.
     */
    private void registerMessageDefaults() {
        messageDefaults.put("no-permission", "&cYou do not have permission.");
        messageDefaults.put("not-in-team", "&cYou are not in a team.");
        messageDefaults.put("already-in-team", "&cYou are already in a team.");
        messageDefaults.put("not-leader", "&cOnly the team leader can do that.");
        messageDefaults.put("player-not-found", "&cThat player is not online.");
        messageDefaults.put("console-only", "&cThis command can only be used by players.");
        messageDefaults.put("team-created", "&aTeam created successfully!");
        messageDefaults.put("team-create-invalid-name", "&cTeam names may only contain letters, numbers, and underscores (max 20).");
        messageDefaults.put("team-create-fail", "&cCould not create that team. You may already be in a team, or the name is taken.");
        messageDefaults.put("team-joined", "&aYou joined the team!");
        messageDefaults.put("team-left", "&eYou left the team.");
        messageDefaults.put("claim-success", "&aChunk claimed!");
        messageDefaults.put("unclaim-success", "&eChunk unclaimed!");
        messageDefaults.put("claim-fail", "&cThis chunk is already claimed.");
        messageDefaults.put("claim-wrong-world", "&cYour team belongs to another world. Create or join a team in this world to claim here.");
        messageDefaults.put("team-join-multiple-invites", "&cYou have several pending invites. Use &e/team join <team name>");
        messageDefaults.put("not-your-claim", "&cThis is not your team's land.");
        messageDefaults.put("chest-locked", "&cThis storage is locked. Only the players named on the sign can open it.");
        messageDefaults.put("team-full", "&cThat team is full.");
        messageDefaults.put("team-not-found", "&cNo team found named {team}.");
        messageDefaults.put("team-member-not-found", "&cThat player is not a member of your team.");
        messageDefaults.put("team-claim-leader-only", "&cOnly the team leader can claim land.");
        messageDefaults.put("team-unclaim-leader-only", "&cOnly the team leader can unclaim land.");
        messageDefaults.put("spawn-admin-only-claim", "&cYou do not have permission to claim protected spawn land.");
        messageDefaults.put("spawn-admin-only-select", "&cYou do not have permission to use spawn land selections.");
        messageDefaults.put("spawn-admin-only-unclaim", "&cYou do not have permission to unclaim protected spawn land.");
        messageDefaults.put("spawn-no-permission-claim", "&cYou need permission &eteamx.spawn.claim &c(or &eteamx.admin&c) to claim spawn land.");
        messageDefaults.put("spawn-no-permission-unclaim", "&cYou need permission &eteamx.spawn.unclaim &c(or &eteamx.admin&c) to unclaim spawn land.");
        messageDefaults.put("invite-sent", "&aInvite sent to {player}.");
        messageDefaults.put("invite-received", "&aYou have been invited to join team {team}. Type /team accept to join.");
        messageDefaults.put("invite-self", "&cYou cannot invite yourself.");
        messageDefaults.put("invite-target-in-team", "&c{player} is already in a team.");
        messageDefaults.put("invite-pending", "&c{player} already has a pending invite.");
        messageDefaults.put("team-join-not-invited", "&cYou were not invited to that team. Check your invite with /team accept <team>.");
        messageDefaults.put("team-join-failed", "&cCould not join that team.");
        messageDefaults.put("team-member-joined-broadcast", "&b{player} &ahas joined the team.");
        messageDefaults.put("team-member-left-broadcast", "&b{player} &cleft the team.");
        messageDefaults.put("team-remove-success", "&aRemoved {player} from the team.");
        messageDefaults.put("team-remove-not-member", "&cThat player is not in your team.");
        messageDefaults.put("team-remove-leader", "&cYou cannot remove the leader. Use /team setleader first.");
        messageDefaults.put("team-remove-failed", "&cCould not remove that player from the team.");
        messageDefaults.put("team-remove-notify", "&cYou were removed from team {team}.");
        messageDefaults.put("team-rename-success", "&aYour team has been renamed to {team}.");
        messageDefaults.put("team-rename-taken", "&cA team named {team} already exists.");
        messageDefaults.put("team-rename-invalid", "&cInvalid team name. Letters, numbers, underscores — max 20 chars.");
        messageDefaults.put("team-tag-success", "&aYour team tag is now {tag}.");
        messageDefaults.put("team-setleader-success", "&aTransferred leadership to {player}.");
        messageDefaults.put("team-setleader-notify", "&6You are now the leader of team {team}.");
        messageDefaults.put("team-setleader-already", "&eThat player is already the team leader.");
        messageDefaults.put("team-setleader-failed", "&cCould not transfer leadership.");
        messageDefaults.put("team-role-updated", "&aSet {player} to {role}.");
        messageDefaults.put("team-role-notify", "&aYour team role is now {role}.");
        messageDefaults.put("team-role-already", "&eThat player already has the {role} role.");
        messageDefaults.put("team-role-unknown", "&cUnknown role. Use member, miner, lumberjack, or farmer.");
        messageDefaults.put("team-role-leader", "&cThe team leader cannot be assigned a worker role.");
        messageDefaults.put("team-role-failed", "&cCould not update that player's role.");
        messageDefaults.put("friendly-fire-enabled", "&aFriendly fire is now &cenabled&a for your team.");
        messageDefaults.put("friendly-fire-disabled", "&aFriendly fire is now &bdisabled&a for your team.");
        messageDefaults.put("friendly-fire-already-enabled", "&eFriendly fire is already enabled for your team.");
        messageDefaults.put("friendly-fire-already-disabled", "&eFriendly fire is already disabled for your team.");
        messageDefaults.put("friendly-fire-blocked", "&cFriendly fire is disabled for your team.");
        messageDefaults.put("team-already-owns-chunk", "&eYour team already owns this chunk.");
        messageDefaults.put("claim-limit-reached", "&cYour team has reached its claim limit ({current}/{max}).");
        messageDefaults.put("claim-must-connect", "&cNew claims must connect to your existing territory. Use /team info or /team unclaim all to reorganize.");
        messageDefaults.put("unclaim-all-none", "&eYour team has no claimed land to remove.");
        messageDefaults.put("unclaim-all-success", "&aUnclaimed {count} chunk(s) for team {team}.");
        messageDefaults.put("spawn-claim-exists", "&eThis chunk is already claimed as protected spawn land.");
        messageDefaults.put("spawn-claim-failed", "&cCould not claim this chunk as spawn land.");
        messageDefaults.put("spawn-claim-success", "&aClaimed chunk {chunk} as protected spawn land.");
        messageDefaults.put("spawn-unclaim-failed", "&cThis chunk is not claimed as protected spawn land.");
        messageDefaults.put("spawn-unclaim-success", "&aRemoved protected spawn claim from {chunk}.");
        messageDefaults.put("spawn-select-incomplete", "&cYou must select both corners first with a wooden shovel.");
        messageDefaults.put("spawn-select-cross-world", "&cYour two selection corners must be in the same world.");
        messageDefaults.put("spawn-select-world-unloaded", "&cThat selected world is not currently loaded.");
        messageDefaults.put("spawn-select-blocked", "&cCould not claim the selected spawn region because {count} chunk(s) are already owned by teams.");
        messageDefaults.put("spawn-selection-pos", "&6{position} &7set to chunk &b{chunkX}, {chunkZ} &7in &b{world}&7.");
        messageDefaults.put("spawn-selection-ready", "&aSelection: &b{count} &achunk columns in &b{world}&a — full height &7(Y &f{minY}&7–&f{maxY}&7). &aRun &e/team claim spawn &aor &e/team unclaim spawn &ato apply.");
        messageDefaults.put("spawn-selection-invalid", "&cSelection corners must be in the same world.");
        messageDefaults.put("spawn-wand-given", "&aSpawn selection wand added. &7Left-click / right-click to set corners, then &e/team claim spawn&7.");
        messageDefaults.put("spawn-wand-given-dropped", "&aSpawn selection wand dropped at your feet &7(your inventory was full). &7Then &e/team claim spawn&7.");
        messageDefaults.put("spawn-region-claim-title", "&aSpawn region claim complete in {world}.");
        messageDefaults.put("spawn-region-unclaim-title", "&aSpawn region reverted to wilderness in {world}.");
        messageDefaults.put("team-home-set", "&aSet your team home in {team} territory.");
        messageDefaults.put("team-home-missing", "&cYour team home is not set.");
        messageDefaults.put("team-home-warmup", "&7Teleporting to team home in &e{time} seconds&7. Do not move.");
        messageDefaults.put("team-home-cancelled", "&cTeam home teleport cancelled because you moved.");
        messageDefaults.put("team-home-teleported", "&aTeleported to your team home.");
        messageDefaults.put("team-home-claim-only", "&cYou can only set team home inside your own claimed territory.");
        messageDefaults.put("team-home-disabled", "&cTeam home teleport is disabled on this server.");
        messageDefaults.put("team-disband-broadcast", "&cTeam {team} has been disbanded.");
        messageDefaults.put("team-leader-must-disband", "&cYou are the leader. Use /team disband to delete the team.");
        messageDefaults.put("welcome-back-team", "&7Welcome back!  &8— &7Team: &f{team}");
        messageDefaults.put("entered-spawn-land", "&7You have entered &6Spawn&7.");
        messageDefaults.put("left-spawn-land", "&7You have left &6Spawn&7.");
        messageDefaults.put("entered-team-land", "&7You have entered {team}'s base.");
        messageDefaults.put("left-team-land", "&7You have left {team}'s base.");
        messageDefaults.put("protection-spawn", "&cYou cannot {action} in protected spawn land.");
        messageDefaults.put("spawn-cannot-open-containers", "&cYou cannot open containers in spawn.");
        messageDefaults.put("spawn-cannot-use-signs", "&cYou cannot use signs in spawn.");
        messageDefaults.put("spawn-pvp-blocked", "&cPvP is disabled in protected spawn land.");
        messageDefaults.put("protection-other-claim", "&cYou cannot {action} in another team's territory.");
        messageDefaults.put("region-entered", "&7You have entered &b{region}&7.");
        messageDefaults.put("region-left", "&7You have left &b{region}&7.");
        messageDefaults.put("protection-region", "&cYou cannot {action} in &b{region}&c.");
        messageDefaults.put("region-pvp-blocked", "&cPvP is disabled in &b{region}&c.");
        messageDefaults.put("region-admin-only", "&cYou need permission &eteamx.region.admin &c(or &eteamx.admin&c) to manage admin regions.");
        messageDefaults.put("region-created", "&aCreated region &b{region}&a. Type: &f{type}&a, Chunks: &f{chunks}");
        messageDefaults.put("region-deleted", "&aDeleted region &b{region}&a.");
        messageDefaults.put("region-not-found", "&cNo region named &e{region}&c exists.");
        messageDefaults.put("region-name-taken", "&cA region named &e{region}&c already exists.");
        messageDefaults.put("region-overlap", "&cYour selection overlaps region &e{region}&c.");
        messageDefaults.put("region-name-invalid", "&cRegion names may only contain letters, numbers, and underscores.");
        messageDefaults.put("region-type-unknown", "&cUnknown region type. Use spawn, structure, pvpfree, or safezone.");
        messageDefaults.put("region-selection-incomplete", "&cYou must set both wand positions first.");
        messageDefaults.put("region-selection-cross-world", "&cSelection corners must be in the same world.");
        messageDefaults.put("region-world-unloaded", "&cThat selected world is not currently loaded.");
        messageDefaults.put("region-list-empty", "&eNo admin regions exist yet.");
        messageDefaults.put("teamchat-enabled", "&aTeam chat &2on&a. Only &f{team} &asees your messages.");
        messageDefaults.put("teamchat-disabled", "&7Team chat &coff&7. You are speaking in global chat.");
        messageDefaults.put("teamchat-no-team", "&cYou must be in a team to use team chat. &7/team create <name>");
        messageDefaults.put("teamchat-already-on", "&eTeam chat is already &aon&e.");
        messageDefaults.put("teamchat-already-off", "&eTeam chat is already &coff&e.");
        messageDefaults.put("teamchat-status-on", "&7Team chat: &aON &8— &7only your team hears you. &8(&7/teamchat off&8)");
        messageDefaults.put("teamchat-status-off", "&7Team chat: &cOFF &8— &7global chat. &8(&7/teamchat on&8)");
    }

    private String colorize(String input) {
        // translateAlternateColorCodes replaces & with the section sign only where it precedes a
        // valid colour or format character; a null input gives an empty string.
        return ChatColor.translateAlternateColorCodes('&', input == null ? "" : input);
    }
}
