// Stand-in for the Bukkit API's JavaPlugin (part of the stand-in server in stubs/). Created by the stand-in server's
// plugin loader (standin.StandInPluginManager), which hands it its description, data folder and class loader.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Level;
import java.util.logging.Logger;

import io.papermc.paper.plugin.configuration.PluginMeta;
import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import standin.StandInPluginManager;
import standin.StandInServer;

public abstract class JavaPlugin implements Plugin {
    private final StandInServer server;
    private final PluginMeta meta;
    private final File dataFolder;
    private final ClassLoader classLoader;
    private final boolean fromJar;
    private final Logger logger;
    private final File configFile;
    private FileConfiguration newConfig;

    public JavaPlugin() {
        // Bukkit's JavaPlugin requires its own plugin class loader; this stub instead needs a
        // pending Init from StandInPluginManager and throws without one.
        StandInPluginManager.Init init = StandInPluginManager.takeInit();
        if (init == null) throw new IllegalStateException("A JavaPlugin is created only by the server's plugin loader");
        this.server = init.server();
        this.meta = init.meta();
        this.dataFolder = init.dataFolder();
        this.classLoader = init.classLoader();
        this.fromJar = init.fromJar();
        this.logger = StandInServer.newLogger(meta.getName());
        this.configFile = new File(dataFolder, "config.yml");
    }

    @Override public String getName() { return meta.getName(); }

    @Override public PluginMeta getPluginMeta() { return meta; }

    @Override public File getDataFolder() { return dataFolder; }

    @Override public Server getServer() { return server; }

    @Override public Logger getLogger() { return logger; }

    /**
     * Bukkit keeps an enabled flag inside the plugin, while this stub asks the plugin manager
     * instead.
     */
    @Override public boolean isEnabled() { return server.getPluginManager().isPluginEnabled(this); }

    @Override public void onEnable() {}

    @Override public void onDisable() {}

    /** The plugin.yml command with this name (or alias) when this plugin owns it, else null. */
    public PluginCommand getCommand(String name) {
        // The name reaches the manager unchanged, whereas Bukkit's JavaPlugin lowercases it and
        // also tries the plugin-name-prefixed form.
        PluginCommand command = server.getPluginManager().getCommand(name);
        return command != null && command.getPlugin() == this ? command : null;
    }

    public FileConfiguration getConfig() {
        if (newConfig == null) reloadConfig();
        return newConfig;
    }

    /** Rereads config.yml from the data folder, with the jar's config.yml as defaults. */
    public void reloadConfig() {
        newConfig = YamlConfiguration.loadConfiguration(configFile);
        InputStream defaults = getResource("config.yml");
        if (defaults != null) {
            try (InputStreamReader reader = new InputStreamReader(defaults, StandardCharsets.UTF_8)) {
                newConfig.setDefaults(YamlConfiguration.loadConfiguration(reader));
            } catch (IOException ex) {
                logger.log(Level.WARNING, "Could not read the bundled config.yml", ex);
            }
        }
    }

    public void saveDefaultConfig() {
        if (!configFile.exists()) saveResource("config.yml", false);
    }

    /** Copies a resource of the plugin jar (or class path) to the data folder. */
    public void saveResource(String resourcePath, boolean replace) {
        if (resourcePath == null || resourcePath.isEmpty()) {
            throw new IllegalArgumentException("ResourcePath cannot be null or empty");
        }
        resourcePath = resourcePath.replace('\\', '/');
        InputStream in = getResource(resourcePath);
        if (in == null) {
            throw new IllegalArgumentException("The embedded resource '" + resourcePath + "' cannot be found in " + getName());
        }
        File outFile = new File(dataFolder, resourcePath);
        try (in) {
            Files.createDirectories(outFile.getParentFile().toPath());
            if (!outFile.exists() || replace) {
                Files.copy(in, outFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } else {
                logger.warning("Could not save " + outFile.getName() + " to " + outFile + " because "
                        + outFile.getName() + " already exists.");
            }
        } catch (IOException ex) {
            logger.log(Level.SEVERE, "Could not save " + outFile.getName() + " to " + outFile, ex);
        }
    }

    /** A resource of the plugin's own jar (or of the class path when loaded from it), or null. */
    public InputStream getResource(String filename) {
        URL url = fromJar ? ((URLClassLoader) classLoader).findResource(filename) : classLoader.getResource(filename);
        if (url == null) return null;
        try {
            URLConnection connection = url.openConnection();
            connection.setUseCaches(false);
            return connection.getInputStream();
        } catch (IOException ex) {
            return null;
        }
    }
}
