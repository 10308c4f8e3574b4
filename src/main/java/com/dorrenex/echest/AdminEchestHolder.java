package com.dorrenex.echest;

import com.dorrenex.team.Team;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/**
 * Identifies a read-only view of a team's echest opened by an admin.
 * Carries the team the view was built from.
 */
public final class AdminEchestHolder implements InventoryHolder {

    private final Team team;
    private Inventory inventory;

    public AdminEchestHolder(Team team) {
        this.team = team;
    }

    public Team team() {
        return team;
    }

    public void inventory(Inventory inventory) {
        this.inventory = inventory;
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }
}
