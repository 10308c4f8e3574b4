/*
 * Bukkit entry point that builds two independent sets of managers, the team/chat/GUI set behind
 * short accessors and the storage-backed "managers" set behind get* accessors, then binds
 * commands, event listeners and an optional PlaceholderAPI expansion. onEnable creates everything
 * in a fixed order, because later constructors read managers made earlier through the plugin. Any
 * exception during setup logs the error and disables the plugin, so fields created before the
 * failure stay set and the rest stay null. The static instance is set first in onEnable and
 * cleared in onDisable. reload() and reloadPluginState() each refresh only one of the two sets.
 */
package com.dorrenex;

import com.dorrenex.ally.AllianceManager;
import com.dorrenex.chat.ChatManager;
import com.dorrenex.command.CommandManager;
import com.dorrenex.config.ConfigManager;
import com.dorrenex.echest.EchestManager;
import com.dorrenex.gui.GuiManager;
import com.dorrenex.gui.JavaGuiHandler;
import com.dorrenex.gui.TeamGui;
import com.dorrenex.home.HomeManager;
import com.dorrenex.integrations.FloodgateHook;
import com.dorrenex.integrations.LuckPermsHook;
import com.dorrenex.listener.ChatListener;
import com.dorrenex.listener.FriendlyFireListener;
import com.dorrenex.listener.GuiListener;
import com.dorrenex.listener.HomeListener;
import com.dorrenex.listener.TabListListener;
import com.dorrenex.listeners.BlockListener;
import com.dorrenex.listeners.CombatListener;
import com.dorrenex.listeners.PlayerListener;
import com.dorrenex.listeners.SpawnWandListener;
import com.dorrenex.managers.AdminSelectionManager;
import com.dorrenex.managers.ClaimManager;
import com.dorrenex.managers.RegionManager;
import com.dorrenex.message.MessageManager;
import com.dorrenex.nametag.NametagManager;
import com.dorrenex.placeholder.TeamXExpansion;
import com.dorrenex.storage.Database;
import com.dorrenex.storage.SQLiteStorage;
import com.dorrenex.team.Team;
import com.dorrenex.team.TeamManager;
import com.dorrenex.utils.MessageUtil;

import java.util.logging.Level;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Plugin entry point. Wires up all managers and listeners.
 *
 * <p>Notes whether the TAB plugin is installed so tab-list and nametag
 * rendering can be deferred to it (via PlaceholderAPI).
 */
public final class TeamX extends JavaPlugin {

    /**
     * Accessors such as config(), teams() and echests() return these fields; each stays null if
     * onEnable threw before reaching its assignment.
     */
    private ConfigManager configManager;
    private MessageManager messageManager;
    private TeamManager teamManager;
    private HomeManager homeManager;
    private EchestManager echestManager;
    private ChatManager chatManager;
    private AllianceManager allianceManager;
    private TeamGui gui;
    private NametagManager nametagManager;
    private CommandManager commandManager;
    /**
     * Set once per enable from a lookup of the plugin named "TAB" and exposed through
     * tabPluginPresent().
     */
    private boolean tabPluginPresent;

    // The "managers" generation (SQLite storage, menus from gui.yml, claims and regions).
    private com.dorrenex.managers.ConfigManager managersConfigManager;
    private Database storage;
    private LuckPermsHook luckPermsHook;
    private FloodgateHook floodgateHook;
    private com.dorrenex.managers.TeamManager managersTeamManager;
    private ClaimManager claimManager;
    private RegionManager regionManager;
    private AdminSelectionManager adminSelectionManager;
    private GuiManager guiManager;
    private JavaGuiHandler javaGuiHandler;

    /**
     * Static handle returned by get(); Sounds.play checks it for null and plays nothing when it is
     * null.
     */
    private static TeamX instance;

    @Override
    public void onEnable() {
        // Assigned before any manager is built so that constructors calling TeamX.get() already
        // see this plugin.
        instance = this;
        // Bukkit writes the bundled config.yml only when the data folder has none, leaving an
        // existing file untouched.
        saveDefaultConfig();

        // If the TAB plugin is installed, defer tab/nametag rendering to it.
        this.tabPluginPresent = getServer().getPluginManager().getPlugin("TAB") != null;
        if (tabPluginPresent) {
            getLogger().info("TAB detected — deferring tab/nametag rendering to it via PlaceholderAPI.");
        }

        // One try block covers all construction and registration, so a failure at any step skips
        // everything after it and goes straight to the catch.
        try {
            configManager = new ConfigManager(this);
            configManager.load();

            // Needs the config manager loaded first, since it receives it as a constructor
            // argument.
            messageManager = new MessageManager(this, configManager);
            messageManager.load();

            teamManager = new TeamManager(this);
            teamManager.init();

            homeManager = new HomeManager(this);
            echestManager = new EchestManager(this);
            chatManager = new ChatManager(this);
            allianceManager = new AllianceManager(this);
            gui = new TeamGui(this);
            nametagManager = new NametagManager(this);
            // The team manager receives the home and echest managers only after they have been
            // constructed just above.
            teamManager.setHomes(homeManager);
            teamManager.setEchests(echestManager);

            // The managers generation starts before the commands are bound, since its commands
            // read these managers when they are built.
            managersConfigManager = new com.dorrenex.managers.ConfigManager(this);
            // The message utility is bound to this config manager here, and reloadPluginState
            // repeats the same pairing after a reload.
            MessageUtil.initialize(managersConfigManager);
            storage = new SQLiteStorage(this);
            // Initialized before the team, claim and region managers, which all receive this
            // storage in their constructors.
            storage.initialize();
            luckPermsHook = new LuckPermsHook(this);
            luckPermsHook.initialize();
            floodgateHook = new FloodgateHook(this);
            floodgateHook.initialize();
            managersTeamManager = new com.dorrenex.managers.TeamManager(this, storage);
            managersTeamManager.loadAll();
            // ClaimManager reads getTeamManager() in its constructor.
            claimManager = new ClaimManager(this, storage);
            claimManager.loadAll();
            regionManager = new RegionManager(this, storage);
            regionManager.loadAll();
            // Runs only after both team and claim data have been loaded, since it receives the
            // loaded claim manager.
            managersTeamManager.inferLegacyTeamRealms(claimManager);
            adminSelectionManager = new AdminSelectionManager();
            // Writes gui.yml to the data folder when it is missing.
            guiManager = new GuiManager(this);
            javaGuiHandler = new JavaGuiHandler(this);

            commandManager = new CommandManager(this);
            commandManager.registerAll();

            // ChatListener and GuiListener from both the listener and listeners packages are
            // registered, so each of those events reaches two handlers.
            getServer().getPluginManager().registerEvents(new TabListListener(this), this);
            getServer().getPluginManager().registerEvents(new ChatListener(this), this);
            getServer().getPluginManager().registerEvents(new HomeListener(this), this);
            getServer().getPluginManager().registerEvents(new FriendlyFireListener(this), this);
            getServer().getPluginManager().registerEvents(new GuiListener(this, gui), this);
            getServer().getPluginManager().registerEvents(new com.dorrenex.listeners.ChatListener(this), this);
            getServer().getPluginManager().registerEvents(new com.dorrenex.listeners.GuiListener(this), this);
            getServer().getPluginManager().registerEvents(new BlockListener(this), this);
            getServer().getPluginManager().registerEvents(new CombatListener(this), this);
            getServer().getPluginManager().registerEvents(new PlayerListener(this), this);
            getServer().getPluginManager().registerEvents(new SpawnWandListener(this), this);

            // Registration happens only when a plugin named PlaceholderAPI is found; otherwise no
            // %teamx_*% placeholders exist.
            if (getServer().getPluginManager().getPlugin("PlaceholderAPI") != null) {
                new TeamXExpansion(this).register();
                getLogger().info("PlaceholderAPI integration enabled (%teamx_*%).");
            }

            // Apply state to players already online.
            getServer().getScheduler().runTask(this, () -> {
                teamManager.refreshTabAll();
                nametagManager.refresh();
                luckPermsHook.syncAllTeamPrefixes();
            });

            // The count comes from the first team manager only, not from managersTeamManager.
            getLogger().info("TeamX v" + getPluginMeta().getVersion() + " enabled. "
                    + teamManager.teams().size() + " team(s) loaded.");
        } catch (Exception ex) {
            getLogger().log(Level.SEVERE, "TeamX failed to enable", ex);
            // Bukkit calls onDisable during disablePlugin, so cleanup there runs on partially
            // built state.
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        // Reached only when setup finished without an exception.
        getLogger().info("TeamX ready.");
    }

    @Override
    public void onDisable() {
        // teamManager or echestManager is null when enabling failed before it was created.
        // Echests are persisted per team before get() is cleared.
        if (teamManager != null && echestManager != null) {
            // Persist enderchest contents.
            for (Team team : teamManager.teams()) {
                // Every team in the first team manager is persisted in turn, before storage is
                // closed below.
                echestManager.persist(team);
            }
        }
        // Drains queued SQLite writes, then closes the connection.
        if (storage != null) {
            storage.close();
        }
        // After this, get() returns null until the next enable.
        instance = null;
    }

    /** Reloads message + config from disk and refreshes team rendering. */
    public void reload() {
        // Bukkit's config is re-read from disk first; the loads below keep onEnable's order, with
        // config before messages.
        reloadConfig();
        configManager.load();
        messageManager.load();
        // Flush and close any open echest.
        echestManager.flushAndCloseAll();
        // Runs after open echests have been flushed and closed on the line above.
        teamManager.reload();
        nametagManager.refresh();
        // Pending alliance requests are dropped on reload.
        allianceManager.clearPending();
    }

    /** /teamx reload: config.yml for the managers generation, message defaults and gui.yml. */
    public void reloadPluginState() {
        // Touches only the managers set; neither this method nor reload() calls the other, so a
        // full refresh needs both.
        managersConfigManager.reload();
        MessageUtil.initialize(managersConfigManager);
        guiManager.reload();
    }

    /**
     * Returns null before the first enable and after onDisable.
     */
    public static TeamX get() {
        return instance;
    }

    public ConfigManager config() {
        return configManager;
    }

    public MessageManager messages() {
        return messageManager;
    }

    public TeamManager teams() {
        return teamManager;
    }

    public HomeManager homes() {
        return homeManager;
    }

    public EchestManager echests() {
        return echestManager;
    }

    public ChatManager chat() {
        return chatManager;
    }

    public AllianceManager alliances() {
        return allianceManager;
    }

    public TeamGui gui() {
        return gui;
    }

    public NametagManager nametags() {
        return nametagManager;
    }

    public boolean tabPluginPresent() {
        return tabPluginPresent;
    }

    /**
     * ClaimManager calls getTeamManager() inside its constructor, which is why onEnable assigns
     * managersTeamManager before building it.
     */
    public com.dorrenex.managers.ConfigManager getConfigManager() {
        return managersConfigManager;
    }

    public com.dorrenex.managers.TeamManager getTeamManager() {
        return managersTeamManager;
    }

    public ClaimManager getClaimManager() {
        return claimManager;
    }

    public RegionManager getRegionManager() {
        return regionManager;
    }

    public AdminSelectionManager getAdminSelectionManager() {
        return adminSelectionManager;
    }

    public GuiManager getGuiManager() {
        return guiManager;
    }

    public JavaGuiHandler getJavaGuiHandler() {
        return javaGuiHandler;
    }

    public FloodgateHook getFloodgateHook() {
        return floodgateHook;
    }

    public LuckPermsHook getLuckPermsHook() {
        return luckPermsHook;
    }

    /**
     * Returns the SQLiteStorage typed as Database; onDisable closes it, so calls made after
     * disable act on a closed connection.
     */
    public Database getStorage() {
        return storage;
    }
}
