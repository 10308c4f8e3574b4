/*
 * The roles a team member can hold, each with a readable name, plus a parser from typed input.
 */
package com.dorrenex.models;

import java.util.Locale;

/**
 * Defines the role a member holds within a team.
 */
public enum TeamRole {

    MEMBER("Member"),
    MINER("Miner"),
    LUMBERJACK("Lumber Jack"),
    FARMER("Farmer");

    private final String displayName;

    TeamRole(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public static TeamRole fromInput(String input) {
        // Lower-cases and removes underscores and spaces, so "Lumber Jack" becomes "lumberjack".
        // Hyphens are kept, and unknown names return null.
        String normalized = input.toLowerCase(Locale.ROOT)
            .replace("_", "").replace(" ", "");
        return switch (normalized) {
            case "member" -> MEMBER;
            case "miner" -> MINER;
            case "lumberjack", "lumber", "woodcutter" -> LUMBERJACK;
            case "farmer", "farm" -> FARMER;
            default -> null;
        };
    }
}
