// Stand-in for the Bukkit API's MetadataValue (part of the stand-in server in stubs/).
package org.bukkit.metadata;

import org.bukkit.plugin.Plugin;

public interface MetadataValue {
    Object value();

    Plugin getOwningPlugin();
}
