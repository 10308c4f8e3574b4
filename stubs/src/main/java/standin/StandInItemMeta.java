// Stand-in for item meta behind the Bukkit API's ItemMeta and SkullMeta (part of the stand-in
// server in stubs/).
package standin;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

public class StandInItemMeta implements ItemMeta {
    private Component displayName;
    private List<Component> lore;
    private EnumSet<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);

    /** A fresh, empty meta of the kind the material carries. */
    public static ItemMeta forType(Material type) {
        // Every material except PLAYER_HEAD gets plain meta here. Bukkit gives many materials
        // their own kind of meta, such as PotionMeta for potions, BookMeta for written books and
        // LeatherArmorMeta for leather armour.
        return type == Material.PLAYER_HEAD ? new Skull() : new StandInItemMeta();
    }

    /** True when nothing is set. */
    public boolean isEmpty() {
        return displayName == null && lore == null && flags.isEmpty();
    }

    @Override public boolean hasDisplayName() { return displayName != null; }
    @Override public Component displayName() { return displayName; }
    @Override public void displayName(Component displayName) { this.displayName = displayName; }
    @Override public boolean hasLore() { return lore != null; }
    @Override public List<Component> lore() { return lore == null ? null : new ArrayList<>(lore); }

    @Override
    public void lore(List<? extends Component> lore) {
        this.lore = lore == null || lore.isEmpty() ? null : new ArrayList<>(lore);
    }

    @Override public void addItemFlags(ItemFlag... add) { flags.addAll(List.of(add)); }

    @Override
    public StandInItemMeta clone() {
        try {
            StandInItemMeta copy = (StandInItemMeta) super.clone();
            copy.lore = lore == null ? null : new ArrayList<>(lore);
            copy.flags = EnumSet.copyOf(flags);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new Error(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && Objects.equals(((StandInItemMeta) o).displayName, displayName)
                && Objects.equals(((StandInItemMeta) o).lore, lore) && ((StandInItemMeta) o).flags.equals(flags);
    }

    @Override
    public int hashCode() { return Objects.hash(displayName, lore, flags); }

    @Override
    public String toString() { return "ItemMeta{name=" + displayName + ", lore=" + lore + ", flags=" + flags + "}"; }

    public static final class Skull extends StandInItemMeta implements SkullMeta {
        private OfflinePlayer owner;

        @Override
        public boolean setOwningPlayer(OfflinePlayer owner) {
            this.owner = owner;
            return true;
        }

        @Override public boolean isEmpty() { return super.isEmpty() && owner == null; }
        @Override public Skull clone() { return (Skull) super.clone(); }

        @Override
        public boolean equals(Object o) {
            return super.equals(o) && Objects.equals(id(((Skull) o).owner), id(owner));
        }

        @Override public int hashCode() { return super.hashCode() * 31 + Objects.hashCode(id(owner)); }

        private static Object id(OfflinePlayer p) { return p == null ? null : p.getUniqueId(); }
    }
}
