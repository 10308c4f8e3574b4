// Stand-in for an inventory behind the Bukkit API's Inventory (part of the stand-in server in stubs/).
// setItem stores a copy; getItem gives the stored stack itself (changes to it show in the inventory).
package standin;

import java.util.Arrays;
import java.util.HashMap;

import net.kyori.adventure.text.Component;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

public class StandInInventory implements Inventory {
    private final InventoryHolder holder;
    private final ItemStack[] items;
    private final Component title;

    public StandInInventory(InventoryHolder holder, int size, Component title) {
        this.holder = holder;
        this.items = new ItemStack[size];
        this.title = title;
    }

    public Component title() { return title; }

    @Override public int getSize() { return items.length; }
    @Override public ItemStack getItem(int index) { return items[index]; }

    @Override
    public void setItem(int index, ItemStack item) {
        items[index] = item == null || item.getType().isAir() ? null : item.clone();
    }

    @Override
    public HashMap<Integer, ItemStack> addItem(ItemStack... stacks) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int i = 0; i < stacks.length; i++) {
            ItemStack add = stacks[i];
            int remaining = add.getAmount();
            for (int pass = 0; pass < 2 && remaining > 0; pass++) {
                for (int slot = 0; slot < getSize() && remaining > 0; slot++) {
                    ItemStack there = getItem(slot);
                    int max = add.getMaxStackSize();
                    if (pass == 0 && there != null && there.isSimilar(add) && there.getAmount() < max) {
                        int moved = Math.min(remaining, max - there.getAmount());
                        there.setAmount(there.getAmount() + moved);
                        remaining -= moved;
                    } else if (pass == 1 && there == null) {
                        ItemStack put = add.clone();
                        put.setAmount(Math.min(remaining, max));
                        setItem(slot, put);
                        remaining -= put.getAmount();
                    }
                }
            }
            if (remaining > 0) {
                // The given stacks stay unchanged, and each leftover is a new copy. Bukkit's
                // addItem lowers the amount on the passed stack itself and returns that same
                // object as the leftover.
                ItemStack rest = add.clone();
                rest.setAmount(remaining);
                left.put(i, rest);
            }
        }
        return left;
    }

    @Override
    public ItemStack[] getContents() {
        ItemStack[] out = new ItemStack[getSize()];
        for (int i = 0; i < out.length; i++) out[i] = getItem(i);
        return out;
    }

    @Override
    public void clear() {
        for (int i = 0; i < getSize(); i++) setItem(i, null);
    }

    @Override public InventoryHolder getHolder() { return holder; }
    @Override public InventoryHolder getHolder(boolean useSnapshot) { return holder; }

    @Override
    public String toString() { return "Inventory{" + holder + ", " + Arrays.toString(getContents()) + "}"; }
}
