package com.dorrenex.gui;

import com.dorrenex.team.Team;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/**
 * Marker holder for the team-management GUI. Tracks the page shown and the
 * page it was opened from.
 */
public final class TeamGuiHolder implements InventoryHolder {

    private final Team team;
    private final Page page;
    /** Page to return to when leaving the confirmation panel. */
    private final Page origin;
    private Inventory inventory;

    public enum Page { MAIN, SETTINGS, CONFIRM }

    /** Assumes MAIN as the page to return to. */
    public TeamGuiHolder(Team team, Page page) {
        this(team, page, Page.MAIN);
    }

    public TeamGuiHolder(Team team, Page page, Page origin) {
        this.team = team;
        this.page = page;
        this.origin = origin;
    }

    public Team team() { return team; }
    public Page page() { return page; }
    public Page origin() { return origin; }

    public void inventory(Inventory inv) { this.inventory = inv; }
    @Override public Inventory getInventory() { return inventory; }
}
