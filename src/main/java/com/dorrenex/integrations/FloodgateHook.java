/*
 * Optional link to the Floodgate plugin. initialize caches the API only when a plugin named
 * "floodgate" is enabled, and the other methods read that cached field, so before a successful
 * initialize they report unavailable, false or null.
 */
package com.dorrenex.integrations;

import com.dorrenex.TeamX;

import java.util.UUID;
import java.util.logging.Level;

import org.geysermc.floodgate.api.FloodgateApi;

public class FloodgateHook {

    private final TeamX plugin;
    /**
     * Stays null when Floodgate is disabled or getInstance throws; that exception is logged as a
     * warning and not rethrown.
     */
    private FloodgateApi api;

    public FloodgateHook(TeamX plugin) {
        this.plugin = plugin;
    }

    public void initialize() {
        if (!plugin.getServer().getPluginManager().isPluginEnabled("floodgate")) {
            plugin.getLogger().info("TeamX: Floodgate not found — Bedrock native forms disabled.");
            return;
        }

        try {
            this.api = FloodgateApi.getInstance();
            plugin.getLogger().info("TeamX: Hooked into Floodgate — Bedrock native forms enabled.");
        } catch (Exception ex) {
            plugin.getLogger().log(Level.WARNING,
                    "Floodgate is installed but its API was not ready during TeamX startup.", ex);
        }
    }

    public boolean isAvailable() {
        return api != null;
    }

    /**
     * Returns false for any UUID while the API is missing, so callers need no separate
     * availability check.
     */
    public boolean isBedrockPlayer(UUID uuid) {
        return api != null && api.isFloodgatePlayer(uuid);
    }

    public FloodgateApi getApi() {
        return api;
    }
}
