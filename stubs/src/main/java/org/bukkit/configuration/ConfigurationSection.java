// Stand-in for the Bukkit API's ConfigurationSection (part of the stand-in server in stubs/). Paths use '.' between keys.
package org.bukkit.configuration;

import java.util.List;
import java.util.Set;

import org.bukkit.Location;
import org.bukkit.inventory.ItemStack;

public interface ConfigurationSection {
    Set<String> getKeys(boolean deep);

    /** The value at the path, else the root's default for it, else null. */
    Object get(String path);

    /** The value at the path, else def (the root's defaults are not consulted). */
    Object get(String path, Object def);

    void set(String path, Object value);

    ConfigurationSection createSection(String path);

    ConfigurationSection getConfigurationSection(String path);

    String getString(String path);

    String getString(String path, String def);

    int getInt(String path, int def);

    boolean getBoolean(String path, boolean def);

    List<String> getStringList(String path);

    ItemStack getItemStack(String path);

    Location getLocation(String path);
}
