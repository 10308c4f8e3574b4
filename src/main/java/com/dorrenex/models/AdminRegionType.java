/*
 * A fixed set of admin region kinds. Each kind carries three protection flags (build, PvP and
 * explosions) set when it is declared, and a lenient parser maps names that users type to a kind.
 */
package com.dorrenex.models;

import java.util.Locale;

public enum AdminRegionType {
    SPAWN(true, true, true),
    STRUCTURE(true, false, true),
    PVPFREE(false, true, false),
    SAFEZONE(true, true, true);

    private final boolean buildProtected;
    private final boolean pvpDisabled;
    private final boolean explosionsBlocked;

    AdminRegionType(boolean buildProtected, boolean pvpDisabled, boolean explosionsBlocked) {
        this.buildProtected = buildProtected;
        this.pvpDisabled = pvpDisabled;
        this.explosionsBlocked = explosionsBlocked;
    }

    public boolean isBuildProtected() {
        return buildProtected;
    }

    public boolean isPvpDisabled() {
        return pvpDisabled;
    }

    public boolean isExplosionsBlocked() {
        return explosionsBlocked;
    }

    public static AdminRegionType fromInput(String input) {
        // Lower-cases with the root locale and strips underscores and hyphens, so "Safe_Zone" and
        // "safe-zone" both become "safezone". Unknown input returns null, and a null input throws
        // NullPointerException.
        String normalized = input.toLowerCase(Locale.ROOT).replace("_", "").replace("-", "");
        return switch (normalized) {
            case "spawn" -> SPAWN;
            case "structure", "buildprotect" -> STRUCTURE;
            case "pvpfree", "pvpfreezone", "nopvp" -> PVPFREE;
            case "safezone", "safe" -> SAFEZONE;
            default -> null;
        };
    }
}
