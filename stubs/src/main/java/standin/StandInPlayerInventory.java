// Stand-in for a player's inventory behind the Bukkit API's PlayerInventory (part of the stand-in
// server in stubs/): 36 slots, hotbar 0..8, main slots 9..35; the hand holds slot 0.
package standin;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public final class StandInPlayerInventory extends StandInInventory implements PlayerInventory {
    private static final int HELD_SLOT = 0;

    public StandInPlayerInventory(HumanEntity owner) {
        super(owner, 36, Component.text("Inventory"));
    }

    @Override
    public ItemStack getItemInMainHand() {
        ItemStack held = getItem(HELD_SLOT);
        return held != null ? held : new ItemStack(Material.AIR, 0);
    }

    @Override
    public void setItemInMainHand(ItemStack item) { setItem(HELD_SLOT, item); }
}
