// Stand-in for Paper's PluginMeta (part of the stand-in server in stubs/); standin.StandInPluginMeta reads it from plugin.yml.
package io.papermc.paper.plugin.configuration;

public interface PluginMeta {
    String getName();

    String getVersion();

    String getMainClass();
}
