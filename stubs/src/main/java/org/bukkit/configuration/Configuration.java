// Stand-in for the Bukkit API's Configuration (part of the stand-in server in stubs/).
package org.bukkit.configuration;

public interface Configuration extends ConfigurationSection {
    void setDefaults(Configuration defaults);

    Configuration getDefaults();
}
