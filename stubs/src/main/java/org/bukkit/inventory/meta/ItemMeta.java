// Stand-in for the Bukkit API's ItemMeta (part of the stand-in server in stubs/).
package org.bukkit.inventory.meta;

import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.inventory.ItemFlag;

public interface ItemMeta extends Cloneable {
    boolean hasDisplayName();

    Component displayName();

    void displayName(Component displayName);

    boolean hasLore();

    List<Component> lore();

    void lore(List<? extends Component> lore);

    void addItemFlags(ItemFlag... flags);

    ItemMeta clone();
}
