// Stand-in for the Bukkit API's SkullMeta (part of the stand-in server in stubs/).
package org.bukkit.inventory.meta;

import org.bukkit.OfflinePlayer;

public interface SkullMeta extends ItemMeta {

    boolean setOwningPlayer(OfflinePlayer owner);

    @Override
    SkullMeta clone();
}
