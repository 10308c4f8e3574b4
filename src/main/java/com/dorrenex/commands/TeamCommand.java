/*
 * Runs the player-only /team command. It checks the base permission, lowercases the first argument
 * and routes to the claim, unclaim or region handlers; any other first word opens the "team-setup"
 * menu. Team claims ask TeamManager for membership and leadership and ClaimManager for existing
 * claims, limits and writes. Spawn claims use a complete same-world selection from
 * AdminSelectionManager when there is one and otherwise fall back to the player's current chunk.
 * Region commands go to RegionManager. A successful single-chunk claim starts a repeating
 * scheduler task that outlines the chunk with particles. The constructor reads the managers from
 * the plugin once, so they must already exist when this command is built.
 */
package com.dorrenex.commands;

import com.dorrenex.TeamX;
import com.dorrenex.managers.AdminSelectionManager;
import com.dorrenex.managers.ClaimManager;
import com.dorrenex.managers.RegionManager;
import com.dorrenex.managers.TeamManager;
import com.dorrenex.models.AdminRegion;
import com.dorrenex.models.AdminRegionType;
import com.dorrenex.models.Claim;
import com.dorrenex.models.Team;
import com.dorrenex.utils.ChunkUtil;
import com.dorrenex.utils.MessageUtil;
import com.dorrenex.utils.TeamPermissions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Handles /team: with no arguments or an unknown one it opens the menu; otherwise it dispatches to
 * claim, unclaim or admin region subcommands. Tab completion always offers "claim" and "all";
 * the unclaim, spawn and region words need the matching permissions.
 */
public class TeamCommand implements CommandExecutor, TabCompleter {

    /**
     * Kept for things looked up on each use rather than cached: config messages, the GUI manager
     * and the scheduler.
     */
    private final TeamX plugin;
    private final AdminSelectionManager adminSelectionManager;
    private final TeamManager teamManager;
    private final ClaimManager claimManager;
    private final RegionManager regionManager;

    /** Spacing between flame particles on the claimed chunk's border. */
    private static final double CLAIM_PARTICLE_STEP = 0.75;

    /**
     * Copies the managers into fields once, so every handler uses the instances the plugin held at
     * construction time.
     */
    public TeamCommand(TeamX plugin) {
        this.plugin = plugin;
        this.adminSelectionManager = plugin.getAdminSelectionManager();
        this.teamManager = plugin.getTeamManager();
        this.claimManager = plugin.getClaimManager();
        this.regionManager = plugin.getRegionManager();
    }

    /**
     * Returns true on every path, so Bukkit never prints the command's usage text from plugin.yml;
     * each handler sends its own usage or error message instead.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {

        // Rejects console and command-block senders, because every branch needs a player location
        // or UUID.
        if (!(sender instanceof Player player)) {
            MessageUtil.send(sender, MessageUtil.ERR_PLAYER_ONLY);
            return true;
        }

        // The base permission gates the menu and every subcommand; the subcommands then check
        // their own permissions.
        if (!player.hasPermission("teamx.team")) {
            MessageUtil.send(player, MessageUtil.ERR_NO_PERMISSION);
            return true;
        }

        if (args.length == 0) {
            openGui(player);
            return true;
        }

        // Lowercasing with Locale.ROOT lets "CLAIM" match. The rest array drops the subcommand, so
        // "/team claim spawn" gives sub "claim" and rest ["spawn"], and each handler reads its own
        // arguments from index 0.
        String sub = args[0].toLowerCase(Locale.ROOT);
        String[] rest = Arrays.copyOfRange(args, 1, args.length);

        switch (sub) {
            case "claim" -> handleClaim(player, rest);
            case "unclaim" -> handleUnclaim(player, rest);
            case "region" -> handleRegion(player, rest);
            // Unknown subcommands open the menu instead of showing an error.
            default -> openGui(player);
        }

        return true;
    }

    // ─────────────────────────────────────────────────────────────────────────
    // GUI
    // ─────────────────────────────────────────────────────────────────────────

    private void openGui(Player player) {
        plugin.getGuiManager().openMenu(player, "team-setup");
    }

    // ─────────────────────────────────────────────────────────────────────────
    // /team claim
    // ─────────────────────────────────────────────────────────────────────────

    private void handleClaim(Player player, String[] args) {
        // The spawn branch comes before the teamx.claim check, so a spawn admin without
        // teamx.claim can still use it; handleSpawnClaim checks its own permission. It needs
        // exactly one argument: "/team claim spawn x" has two and gets the usage message below.
        if (args.length == 1 && args[0].equalsIgnoreCase("spawn")) {
            handleSpawnClaim(player);
            return;
        }
        if (args.length > 0) {
            MessageUtil.send(player, "<red>Usage: <yellow>/team claim</yellow> or <yellow>/team claim spawn");
            return;
        }

        if (!player.hasPermission("teamx.claim")) {
            MessageUtil.send(player, MessageUtil.ERR_NO_PERMISSION);
            return;
        }

        Team team = teamManager.getTeamByPlayer(player);
        if (team == null) {
            MessageUtil.send(player, MessageUtil.ERR_NO_TEAM);
            return;
        }
        // Only the team leader may claim. Other members get the leader-only message even when the
        // chunk is free.
        if (!team.isLeader(player.getUniqueId())) {
            MessageUtil.send(player, plugin.getConfigManager().getMessage("team-claim-leader-only"));
            return;
        }

        // The target is always the chunk at the player's feet.
        Chunk chunk = player.getLocation().getChunk();
        Claim existingClaim = claimManager.getClaimAt(chunk);
        // If the chunk already belongs to this team, the player hears they already own it. A claim
        // by another team, a spawn claim, or a claim whose team can't be resolved (owner null) all
        // give the generic claim-fail message.
        if (existingClaim != null) {
            Team owner = teamManager.getTeamById(existingClaim.getTeamId());
            if (owner != null && owner.getId().equals(team.getId())) {
                MessageUtil.send(player, plugin.getConfigManager().getMessage("team-already-owns-chunk"));
            } else {
                MessageUtil.send(player, plugin.getConfigManager().getMessage("claim-fail"));
            }
            return;
        }

        // The limit applies before adjacency and world checks. For example, with current 5 and max
        // 5 the claim is refused, and both numbers are filled into the message.
        int current = claimManager.getClaimCount(team.getId());
        int max = claimManager.getMaxClaims(team);
        if (current >= max) {
            MessageUtil.send(player, plugin.getConfigManager().getMessage("claim-limit-reached",
                    Map.of("current", Integer.toString(current), "max", Integer.toString(max))));
            return;
        }

        // When canClaimChunk rejects the chunk for this team, the player gets the
        // claim-must-connect message instead of the generic failure.
        if (!claimManager.canClaimChunk(chunk, team.getId())) {
            MessageUtil.send(player, plugin.getConfigManager().getMessage("claim-must-connect"));
            return;
        }

        // In per-world realm mode the team's realm must equal the chunk's world name exactly, case
        // included. A team with a null or empty realm can't claim anywhere in this mode.
        if (teamManager.isPerWorldRealm()) {
            String worldName = chunk.getWorld().getName();
            String teamRealm = team.getRealm() == null ? "" : team.getRealm();
            if (teamRealm.isEmpty() || !teamRealm.equals(worldName)) {
                MessageUtil.send(player, plugin.getConfigManager().getMessage("claim-wrong-world"));
                return;
            }
        }

        // The checks above only pick a specific message. claimChunk can still refuse, and then the
        // player sees the generic failure.
        if (!claimManager.claimChunk(chunk, team)) {
            MessageUtil.send(player, plugin.getConfigManager().getMessage("claim-fail"));
            return;
        }

        MessageUtil.send(player, plugin.getConfigManager().getMessage("claim-success"));
        MessageUtil.send(player, "<dark_gray>Mistake? Open <yellow>/team<dark_gray>, "
                + "go to Settings \u2192 Unclaim This Chunk.");
        // Particles appear only after a successful write.
        showClaimParticles(player, chunk);
    }

    // ─────────────────────────────────────────────────────────────────────────
    // /team unclaim
    // ─────────────────────────────────────────────────────────────────────────

    private void handleUnclaim(Player player, String[] args) {
        // Unlike claim, any number of arguments after "spawn" is accepted here. The spawn branch
        // again skips the teamx.claim and team checks.
        if (args.length > 0 && args[0].equalsIgnoreCase("spawn")) {
            handleSpawnUnclaim(player);
            return;
        }

        if (!player.hasPermission("teamx.claim")) {
            MessageUtil.send(player, MessageUtil.ERR_NO_PERMISSION);
            return;
        }

        Team team = teamManager.getTeamByPlayer(player);
        if (team == null) {
            MessageUtil.send(player, MessageUtil.ERR_NO_TEAM);
            return;
        }
        if (!team.isLeader(player.getUniqueId())) {
            MessageUtil.send(player, plugin.getConfigManager().getMessage("team-unclaim-leader-only"));
            return;
        }

        // "all" removes every claim of the team in one call, and a count of 0 gets its own
        // message. Any other word, such as "/team unclaim foo", falls through to unclaiming the
        // current chunk.
        if (args.length > 0 && args[0].equalsIgnoreCase("all")) {
            int removed = claimManager.removeAllTeamClaims(team.getId());
            if (removed == 0) {
                MessageUtil.send(player, plugin.getConfigManager().getMessage("unclaim-all-none"));
                return;
            }
            MessageUtil.send(player, plugin.getConfigManager().getMessage("unclaim-all-success",
                    Map.of("count", Integer.toString(removed), "team", team.getName())));
            return;
        }

        Chunk chunk = player.getLocation().getChunk();
        // Every reason unclaimChunk can return false for is reported as not-your-claim.
        if (!claimManager.unclaimChunk(chunk, team)) {
            MessageUtil.send(player, plugin.getConfigManager().getMessage("not-your-claim"));
            return;
        }
        MessageUtil.send(player, plugin.getConfigManager().getMessage("unclaim-success"));
    }

    /**
     * Runs the spawn claim flow from outside the command.
     */
    public void runSpawnClaimShortcut(Player player) {
        // Takes the same path as "/team claim spawn", including the permission check and the
        // preference for a saved selection.
        handleSpawnClaim(player);
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Spawn claims
    // ─────────────────────────────────────────────────────────────────────────

    private void handleSpawnClaim(Player player) {
        if (!TeamPermissions.canClaimSpawn(player)) {
            MessageUtil.send(player, plugin.getConfigManager().getMessage("spawn-no-permission-claim"));
            return;
        }

        // The selection is used only when it is complete and both corners lie in one world.
        // Otherwise the command quietly falls back to the current chunk.
        AdminSelectionManager.ChunkSelection selection = adminSelectionManager.getSelection(player.getUniqueId());
        if (selection != null && selection.isComplete() && selection.isSameWorld()) {
            // The world is found by the name stored with the first corner. If that world isn't
            // loaded the command stops instead of falling back to the current chunk.
            World world = Bukkit.getWorld(selection.getPos1World());
            if (world == null) {
                MessageUtil.send(player, plugin.getConfigManager().getMessage("spawn-select-world-unloaded"));
                return;
            }

            ClaimManager.SpawnRegionClaimResult result = claimManager.claimSpawnRegion(
                    world,
                    selection.getMinChunkX(),
                    selection.getMaxChunkX(),
                    selection.getMinChunkZ(),
                    selection.getMaxChunkZ()
            );

            // This counts as a failure only when nothing was claimed and something was blocked. If
            // every chunk was already spawn (claimed 0, blocked 0), the summary is still sent with
            // "New Spawn Claims: 0".
            if (result.claimedCount() == 0 && result.blockedCount() > 0) {
                MessageUtil.send(player, plugin.getConfigManager().getMessage("spawn-select-blocked",
                        Map.of("count", Integer.toString(result.blockedCount()))));
                return;
            }

            int minY = world.getMinHeight();
            // Bukkit's max height is exclusive, so the last usable Y is one less. A world from -64
            // to 320 shows "Y -64–319".
            int maxY = world.getMaxHeight() - 1;
            MessageUtil.sendBlock(player,
                    plugin.getConfigManager().getMessage("spawn-region-claim-title", Map.of("world", world.getName())),
                    List.of(
                            "<gray>Chunks (full columns): <white>" + selection.getChunkCount(),
                            "<gray>Vertical: <white>Y " + minY + "\u2013" + maxY,
                            "<gray>New Spawn Claims: <white>" + result.claimedCount(),
                            "<gray>Already Spawn: <white>" + result.alreadySpawnCount(),
                            "<gray>Blocked By Team Claims: <white>" + result.blockedCount()
                    ));
            return;
        }

        // Without a usable selection, only the chunk the player stands in is claimed as spawn.
        Chunk chunk = player.getLocation().getChunk();
        Claim existingClaim = claimManager.getClaimAt(chunk);
        if (existingClaim != null) {
            // A spawn claim and a team claim get different messages. A team claim whose team can't
            // be found shows the generic text without a name.
            if (claimManager.isSpawnClaim(existingClaim)) {
                MessageUtil.send(player, plugin.getConfigManager().getMessage("spawn-claim-exists"));
            } else {
                Team owner = teamManager.getTeamById(existingClaim.getTeamId());
                MessageUtil.send(player, owner != null
                        ? "<red>This chunk is already claimed by <aqua>" + owner.getName() + "</aqua>."
                        : "<red>This chunk is already claimed.");
            }
            return;
        }

        // claimSpawnChunk returning false gets one failure message, whatever the cause.
        if (!claimManager.claimSpawnChunk(chunk)) {
            MessageUtil.send(player, plugin.getConfigManager().getMessage("spawn-claim-failed"));
            return;
        }

        MessageUtil.send(player, plugin.getConfigManager().getMessage("spawn-claim-success",
                Map.of("chunk", ChunkUtil.formatDisplay(chunk))));
        showClaimParticles(player, chunk);
    }

    private void handleSpawnUnclaim(Player player) {
        if (!TeamPermissions.canUnclaimSpawn(player)) {
            MessageUtil.send(player, plugin.getConfigManager().getMessage("spawn-no-permission-unclaim"));
            return;
        }

        // Uses the same rule as spawn claiming: a complete same-world selection wins, otherwise
        // the current chunk.
        AdminSelectionManager.ChunkSelection selection = adminSelectionManager.getSelection(player.getUniqueId());
        if (selection != null && selection.isComplete() && selection.isSameWorld()) {
            World world = Bukkit.getWorld(selection.getPos1World());
            if (world == null) {
                MessageUtil.send(player, plugin.getConfigManager().getMessage("spawn-select-world-unloaded"));
                return;
            }

            // The same result record is reused with other meanings. claimedCount is the number of
            // removed spawn claims, alreadySpawnCount the number of chunks that were already
            // wilderness, and blockedCount the number of team-claimed chunks left alone.
            ClaimManager.SpawnRegionClaimResult result = claimManager.unclaimSpawnRegion(
                    world,
                    selection.getMinChunkX(),
                    selection.getMaxChunkX(),
                    selection.getMinChunkZ(),
                    selection.getMaxChunkZ()
            );

            int minY = world.getMinHeight();
            int maxY = world.getMaxHeight() - 1;
            // Unlike claiming, there is no early return when everything is blocked, so the summary
            // is always shown.
            MessageUtil.sendBlock(player,
                    plugin.getConfigManager().getMessage("spawn-region-unclaim-title", Map.of("world", world.getName())),
                    List.of(
                            "<gray>Chunks (full columns): <white>" + selection.getChunkCount(),
                            "<gray>Vertical: <white>Y " + minY + "\u2013" + maxY,
                            "<gray>Removed Spawn Claims: <white>" + result.claimedCount(),
                            "<gray>Already Wilderness: <white>" + result.alreadySpawnCount(),
                            "<gray>Blocked By Team Claims: <white>" + result.blockedCount()
                    ));
            return;
        }

        Chunk chunk = player.getLocation().getChunk();
        // Each failure of unclaimSpawnChunk gets the same message, so the player isn't told
        // whether the chunk was wilderness or claimed by a team.
        if (!claimManager.unclaimSpawnChunk(chunk)) {
            MessageUtil.send(player, plugin.getConfigManager().getMessage("spawn-unclaim-failed"));
            return;
        }

        MessageUtil.send(player, plugin.getConfigManager().getMessage("spawn-unclaim-success",
                Map.of("chunk", ChunkUtil.formatDisplay(chunk))));
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Regions
    // ─────────────────────────────────────────────────────────────────────────

    private void handleRegion(Player player, String[] args) {
        // The permission check comes before the help text, so players without region rights never
        // see the region command list.
        if (!TeamPermissions.canManageRegions(player)) {
            MessageUtil.send(player, plugin.getConfigManager().getMessage("region-admin-only"));
            return;
        }

        if (args.length == 0) {
            MessageUtil.sendBlock(player,
                    "<dark_gray>\u2015\u2015\u2015 <aqua>Region Commands <dark_gray>\u2015\u2015\u2015",
                    List.of(
                            "<yellow>/team region create <name> <spawn|structure|pvpfree|safezone>",
                            "<yellow>/team region delete <name>",
                            "<yellow>/team region info <name>",
                            "<yellow>/team region list"
                    ));
            return;
        }

        // The whole args array is passed on with the action at index 0, so the handlers read the
        // name at 1 and the type at 2.
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "create" -> handleRegionCreate(player, args);
            case "delete" -> handleRegionDelete(player, args);
            case "info" -> handleRegionInfo(player, args);
            case "list" -> handleRegionList(player);
            default -> MessageUtil.send(player, "<red>Usage: <yellow>/team region <create|delete|info|list>");
        }
    }

    private void handleRegionCreate(Player player, String[] args) {
        // Needs at least action, name and type; extra words after the type are ignored.
        if (args.length < 3) {
            MessageUtil.send(player, "<red>Usage: <yellow>/team region create <name> <spawn|structure|pvpfree|safezone>");
            return;
        }

        String name = args[1];
        // Names must have at least one character and contain only ASCII letters, digits and
        // underscores. For example, "spawn-area" and "" are rejected.
        if (!name.matches("[a-zA-Z0-9_]+")) {
            MessageUtil.send(player, plugin.getConfigManager().getMessage("region-name-invalid"));
            return;
        }

        // AdminRegionType.fromInput returning null means the type word wasn't recognised.
        AdminRegionType type = AdminRegionType.fromInput(args[2]);
        if (type == null) {
            MessageUtil.send(player, plugin.getConfigManager().getMessage("region-type-unknown"));
            return;
        }

        AdminSelectionManager.ChunkSelection selection = adminSelectionManager.getSelection(player.getUniqueId());
        // Unlike spawn claiming, region creation needs a selection and never falls back to the
        // current chunk. An incomplete selection and a cross-world selection get separate
        // messages.
        if (selection == null || !selection.isComplete()) {
            MessageUtil.send(player, plugin.getConfigManager().getMessage("region-selection-incomplete"));
            return;
        }

        if (!selection.isSameWorld()) {
            MessageUtil.send(player, plugin.getConfigManager().getMessage("region-selection-cross-world"));
            return;
        }

        World world = Bukkit.getWorld(selection.getPos1World());
        if (world == null) {
            MessageUtil.send(player, plugin.getConfigManager().getMessage("region-world-unloaded"));
            return;
        }

        // Passes the selection's chunk bounds straight through; RegionManager decides whether the
        // name is taken and whether the area overlaps an existing region.
        RegionManager.RegionCreateResult result = regionManager.createRegion(
                name,
                type,
                world,
                selection.getMinChunkX(),
                selection.getMaxChunkX(),
                selection.getMinChunkZ(),
                selection.getMaxChunkZ()
        );

        // Three outcomes are handled in order: created, name taken, and otherwise an overlap with
        // the region the result names.
        if (result.created()) {
            MessageUtil.send(player, plugin.getConfigManager().getMessage("region-created", Map.of(
                    "region", result.region().getName(),
                    "type", result.region().getType().name().toLowerCase(Locale.ROOT),
                    "chunks", String.valueOf(result.region().getChunkCount())
            )));
        } else if (result.nameTaken()) {
            MessageUtil.send(player, plugin.getConfigManager().getMessage("region-name-taken", Map.of("region", name)));
        } else {
            MessageUtil.send(player, plugin.getConfigManager().getMessage("region-overlap", Map.of(
                    "region", result.overlappingRegion().getName()
            )));
        }
    }

    private void handleRegionDelete(Player player, String[] args) {
        if (args.length < 2) {
            MessageUtil.send(player, "<red>Usage: <yellow>/team region delete <name>");
            return;
        }
        // The name is passed exactly as typed. A false return is reported as not found and echoes
        // that input.
        if (!regionManager.deleteRegion(args[1])) {
            MessageUtil.send(player, plugin.getConfigManager().getMessage("region-not-found", Map.of("region", args[1])));
            return;
        }
        MessageUtil.send(player, plugin.getConfigManager().getMessage("region-deleted", Map.of("region", args[1])));
    }

    private void handleRegionInfo(Player player, String[] args) {
        if (args.length < 2) {
            MessageUtil.send(player, "<red>Usage: <yellow>/team region info <name>");
            return;
        }
        // A null from getRegionByName means no region has that name.
        AdminRegion region = regionManager.getRegionByName(args[1]);
        if (region == null) {
            MessageUtil.send(player, plugin.getConfigManager().getMessage("region-not-found", Map.of("region", args[1])));
            return;
        }
        MessageUtil.sendBlock(player,
                "<dark_gray>\u2015\u2015\u2015 <aqua>" + region.getName() + " <dark_gray>\u2015\u2015\u2015",
                List.of(
                        "<gray>Type: <white>" + region.getType().name().toLowerCase(Locale.ROOT),
                        "<gray>World: <white>" + region.getWorld(),
                        "<gray>Chunks: <white>" + region.getChunkCount(),
                        "<gray>Range: <white>" + region.getChunkRangeDisplay()
                ));
    }

    private void handleRegionList(Player player) {
        Collection<AdminRegion> regions = regionManager.getAllRegions();
        if (regions.isEmpty()) {
            MessageUtil.send(player, plugin.getConfigManager().getMessage("region-list-empty"));
            return;
        }
        // Regions are sorted case-insensitively by name, so "alpha" comes before "Beta". Each line
        // shows the name, the lowercased type and the chunk count.
        List<String> lines = regions.stream()
                .sorted(Comparator.comparing(AdminRegion::getName, String.CASE_INSENSITIVE_ORDER))
                .map(r -> "<white>" + r.getName() + " <dark_gray>- <gray>"
                        + r.getType().name().toLowerCase(Locale.ROOT)
                        + " <dark_gray>(" + r.getChunkCount() + " chunks)")
                .toList();
        MessageUtil.sendBlock(player, "<dark_gray>\u2015\u2015\u2015 <aqua>Admin Regions <dark_gray>\u2015\u2015\u2015", lines);
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Particles — flame border around the claimed chunk, shown for 60 ticks
    // ─────────────────────────────────────────────────────────────────────────

    private void showClaimParticles(Player player, Chunk chunk) {
        // Chunk coordinates times 16 give block coordinates. For chunk x = -2, minX is -32 and
        // maxX is -16, the west edge of the neighbouring chunk, so the outline sits on the outer
        // block faces.
        double minX = chunk.getX() * 16.0;
        double minZ = chunk.getZ() * 16.0;
        double maxX = minX + 16.0;
        double maxZ = minZ + 16.0;
        // The height is taken once at claim time, 0.2 above the player's feet, and stays fixed
        // even if the player moves.
        double baseY = player.getLocation().getY() + 0.2;
        World world = chunk.getWorld();

        // A one-element array serves as a mutable counter, because the lambda can't reassign a
        // local variable.
        final int[] runs = {0};
        // Runs every tick from the first tick, so 60 runs last about three seconds at 20 ticks per
        // second. It stops early if the player logs off. The particles are spawned into the world,
        // so nearby players see them too.
        plugin.getServer().getScheduler().runTaskTimer(plugin, task -> {
            if (!player.isOnline()) {
                task.cancel();
                return;
            }
            spawnChunkBorder(world, minX, maxX, minZ, maxZ, baseY);
            runs[0]++;
            if (runs[0] >= 60) {
                task.cancel();
            }
        }, 0L, 1L);
    }

    private void spawnChunkBorder(World world, double minX, double maxX, double minZ, double maxZ, double y) {
        // North and south edges
        for (double x = minX; x <= maxX; x += CLAIM_PARTICLE_STEP) {
            spawnFirePoint(world, x, y, minZ);
            spawnFirePoint(world, x, y, maxZ);
        }
        // East and west edges (skip corners already done)
        for (double z = minZ + CLAIM_PARTICLE_STEP; z < maxZ; z += CLAIM_PARTICLE_STEP) {
            spawnFirePoint(world, minX, y, z);
            spawnFirePoint(world, maxX, y, z);
        }
    }

    private void spawnFirePoint(World world, double x, double y, double z) {
        // Three particles are stacked at rising heights. Count 1 with tiny offsets gives a slight
        // jitter, and the final 0.0 gives no extra speed.
        world.spawnParticle(Particle.FLAME, x, y, z, 1, 0.02, 0.02, 0.02, 0.0);
        world.spawnParticle(Particle.SMALL_FLAME, x, y + 0.05, z, 1, 0.01, 0.01, 0.01, 0.0);
        world.spawnParticle(Particle.SMOKE, x, y + 0.1, z, 1, 0.01, 0.03, 0.01, 0.0);
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Tab completion
    // ─────────────────────────────────────────────────────────────────────────

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        // Non-players get no suggestions, which matches onCommand rejecting them.
        if (!(sender instanceof Player player)) return Collections.emptyList();

        // "claim" is always offered. "unclaim" needs either teamx.claim or the spawn-unclaim
        // permission, and "region" needs region rights. Matching is by lowercase prefix.
        if (args.length == 1) {
            String partial = args[0].toLowerCase(Locale.ROOT);
            List<String> opts = new ArrayList<>(List.of("claim"));
            if (player.hasPermission("teamx.claim") || TeamPermissions.canUnclaimSpawn(player)) opts.add("unclaim");
            if (TeamPermissions.canManageRegions(player)) opts.add("region");
            return opts.stream().filter(o -> o.startsWith(partial)).collect(Collectors.toList());
        }

        if (args.length == 2) {
            String partial = args[1].toLowerCase(Locale.ROOT);
            return switch (args[0].toLowerCase(Locale.ROOT)) {
                // Second-word suggestions depend on the lowercased first word and repeat the
                // permission rules the handlers enforce.
                case "claim" -> !TeamPermissions.canClaimSpawn(player)
                        ? Collections.emptyList()
                        : List.of("spawn").stream().filter(o -> o.startsWith(partial)).toList();
                case "unclaim" -> {
                    List<String> opts = new ArrayList<>(List.of("all"));
                    // "spawn" is added only for players allowed to unclaim spawn.
                    if (TeamPermissions.canUnclaimSpawn(player)) opts.add("spawn");
                    yield opts.stream().filter(o -> o.startsWith(partial)).toList();
                }
                case "region" -> !TeamPermissions.canManageRegions(player)
                        ? Collections.emptyList()
                        : List.of("create", "delete", "info", "list")
                        .stream().filter(o -> o.startsWith(partial)).toList();
                default -> Collections.emptyList();
            };
        }

        // The third word suggests region names for delete and info. They are matched
        // case-insensitively but returned in their stored case, in whatever order getAllRegions
        // gives.
        if (args.length == 3 && args[0].equalsIgnoreCase("region")
                && List.of("delete", "info").contains(args[1].toLowerCase(Locale.ROOT))) {
            if (!TeamPermissions.canManageRegions(player)) return Collections.emptyList();
            String partial = args[2].toLowerCase(Locale.ROOT);
            return regionManager.getAllRegions().stream()
                    .map(AdminRegion::getName)
                    .filter(n -> n.toLowerCase(Locale.ROOT).startsWith(partial))
                    .collect(Collectors.toList());
        }

        // The fourth word suggests types for create. The third word, the new name, is free text
        // and gets no suggestions.
        if (args.length == 4 && args[0].equalsIgnoreCase("region") && args[1].equalsIgnoreCase("create")) {
            if (!TeamPermissions.canManageRegions(player)) return Collections.emptyList();
            String partial = args[3].toLowerCase(Locale.ROOT);
            return List.of("spawn", "structure", "pvpfree", "safezone").stream()
                    .filter(o -> o.startsWith(partial))
                    .collect(Collectors.toList());
        }

        // Returning an empty list instead of null stops Bukkit from falling back to suggesting
        // online player names.
        return Collections.emptyList();
    }
}
