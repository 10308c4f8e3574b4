/*
 * Marks an inventory as one team's shared ender chest and carries that team; the caller creates
 * the holder, builds the inventory with it, then links that inventory back through inventory().
 */
package com.dorrenex.echest;

import com.dorrenex.team.Team;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public final class TeamEchestHolder implements InventoryHolder {

    private final Team team;
    private Inventory inventory;

    public TeamEchestHolder(Team team) {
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
