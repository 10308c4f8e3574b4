package com.dorrenex.utils;

import org.bukkit.entity.Player;

/**
 * Centralized permission checks.
 *
 * Region / spawn management:
 *  - teamx.spawn.wand     — spawn wand use
 *  - teamx.spawn.claim    — claiming spawn regions
 *  - teamx.spawn.unclaim  — unclaiming spawn regions
 *  - teamx.region.admin   — region management
 *  - teamx.admin          — grants all of the above
 */
public final class TeamPermissions {

    private TeamPermissions() {}

    public static boolean canUseSpawnWand(Player player) {
        // teamx.admin passes each check by itself, with no other node needed.
        return player.hasPermission("teamx.spawn.wand") || player.hasPermission("teamx.admin");
    }

    public static boolean canClaimSpawn(Player player) {
        return player.hasPermission("teamx.spawn.claim") || player.hasPermission("teamx.admin");
    }

    public static boolean canUnclaimSpawn(Player player) {
        return player.hasPermission("teamx.spawn.unclaim") || player.hasPermission("teamx.admin");
    }

    /**
     * teamx.region.admin does not grant the spawn permissions. Only teamx.admin covers everything.
     */
    public static boolean canManageRegions(Player player) {
        return player.hasPermission("teamx.region.admin") || player.hasPermission("teamx.admin");
    }

    /** True if the player should see admin region/spawn help lines. */
    public static boolean canSeeAdminHelp(Player player) {
        // Any single spawn or region permission, or teamx.admin, is enough to pass.
        return canUseSpawnWand(player) || canClaimSpawn(player) || canUnclaimSpawn(player) || canManageRegions(player);
    }
}
