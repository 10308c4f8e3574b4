// Stand-in for the Bukkit API's MemoryConfiguration (part of the stand-in server in stubs/): the root section, with
// an optional defaults configuration that get(path) and getString(path) etc. fall back to.
package org.bukkit.configuration;

public class MemoryConfiguration extends MemorySection implements Configuration {
    protected Configuration defaults;

    public MemoryConfiguration() {}

    @Override public void setDefaults(Configuration defaults) { this.defaults = defaults; }

    @Override public Configuration getDefaults() { return defaults; }
}
