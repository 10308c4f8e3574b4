// Stand-in for the inventory of a double chest behind the Bukkit API's DoubleChestInventory (part
// of the stand-in server in stubs/): slots 0..26 are the left half, 27..53 the right half.
package standin;

import net.kyori.adventure.text.Component;

import org.bukkit.inventory.DoubleChestInventory;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public final class StandInDoubleChestInventory extends StandInInventory implements DoubleChestInventory {
    private final Inventory left;
    private final Inventory right;

    public StandInDoubleChestInventory(Inventory left, Inventory right) {
        super(left.getHolder(), 0, Component.text("Large Chest"));
        this.left = left;
        this.right = right;
    }

    @Override public Inventory getLeftSide() { return left; }
    @Override public Inventory getRightSide() { return right; }
    @Override public int getSize() { return left.getSize() + right.getSize(); }

    @Override
    public ItemStack getItem(int index) {
        return index < left.getSize() ? left.getItem(index) : right.getItem(index - left.getSize());
    }

    @Override
    public void setItem(int index, ItemStack item) {
        if (index < left.getSize()) left.setItem(index, item);
        else right.setItem(index - left.getSize(), item);
    }
}
