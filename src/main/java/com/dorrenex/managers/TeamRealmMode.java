package com.dorrenex.managers;

/**
 * How teams are scoped.
 * <p>
 * {@link #GLOBAL} — one shared team pool for the whole database.
 * {@link #PER_WORLD} — each Bukkit world has its own teams and members.
 */
public enum TeamRealmMode {
    GLOBAL,
    /**
     * Only this mode lets inferLegacyTeamRealms assign realms to empty-realm teams.
     */
    PER_WORLD
}
