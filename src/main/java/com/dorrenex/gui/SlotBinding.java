/*
 * Result of checking one menu item against the player's team state.
 */
package com.dorrenex.gui;

public record SlotBinding(String action, boolean enabled, DenyReason denyReason) {

    public enum DenyReason {
        NONE,
        REQUIRES_TEAM,
        LEADER_ONLY,
        ALREADY_IN_TEAM,
        NO_TEAM_ONLY
    }
}
