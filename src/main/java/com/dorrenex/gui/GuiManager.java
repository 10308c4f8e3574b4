/*
 * Loads menu layouts from gui.yml and builds chest inventories from them for each player. openMenu
 * checks, per item, whether the player's team state allows it, then stores the results in a
 * GuiInventoryHolder and places either the configured item or a locked item. Bedrock players
 * detected through Floodgate get a form instead. The deny-feedback and action-feedback methods
 * read messages from the same loaded configuration, with {player} replaced by the player's name.
 * reload must run before any menu is opened, which the constructor ensures.
 */
package com.dorrenex.gui;

import com.dorrenex.TeamX;
import com.dorrenex.integrations.FloodgateHook;
import com.dorrenex.models.Team;
import com.dorrenex.utils.MessageUtil;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public final class GuiManager {

    private static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.legacySection();

    private final TeamX plugin;
    /**
     * Replaced whenever reload runs; every lookup reads the current instance.
     */
    private YamlConfiguration yaml;

    public GuiManager(TeamX plugin) {
        this.plugin = plugin;
        reload();
    }

    public void reload() {
        File file = new File(plugin.getDataFolder(), "gui.yml");
        if (!file.exists()) {
            // Copies the bundled gui.yml into the data folder on first run without overwriting an
            // existing file.
            plugin.saveResource("gui.yml", false);
        }
        this.yaml = YamlConfiguration.loadConfiguration(file);

        try (InputStream defStream = plugin.getResource("gui.yml")) {
            if (defStream != null) {
                YamlConfiguration def = YamlConfiguration.loadConfiguration(
                        new InputStreamReader(defStream, StandardCharsets.UTF_8));
                // Keys missing from the user's file fall back to the bundled copy, so menus and
                // messages added there still resolve.
                yaml.setDefaults(def);
            }
        } catch (Exception e) {
            // A failure here keeps the user's file loaded, only without defaults.
            plugin.getLogger().warning("Could not merge default gui.yml: " + e.getMessage());
        }
    }

    public void openMenu(Player player, String menuId) {
        FloodgateHook floodgate = plugin.getFloodgateHook();
        // Bedrock players never reach the inventory code; they always get the main form, whatever
        // menuId was asked for.
        if (floodgate != null && floodgate.isAvailable() && floodgate.isBedrockPlayer(player.getUniqueId())) {
            new BedrockFormHandler(plugin).sendMainMenu(player);
            return;
        }

        ConfigurationSection menu = yaml.getConfigurationSection(menuId);
        if (menu == null) {
            plugin.getLogger().warning("gui.yml missing menu: " + menuId);
            MessageUtil.send(player, "&cGUI &e" + menuId + " &cis not configured.");
            return;
        }

        int size = menu.getInt("size", 27);
        // Chest sizes must be whole rows of 9, up to 6 rows. For example, 30 gives 30 % 9 = 3 and
        // falls back to 27, and 63 is over 54 and also falls back.
        if (size < 9 || size > 54 || size % 9 != 0) {
            plugin.getLogger().warning("gui.yml [" + menuId + "] invalid size " + size + "; using 27.");
            size = 27;
        }

        String titleRaw = menu.getString("title", "&8Menu");
        // Legacy '&' codes are turned into section codes first, then parsed as an Adventure
        // component.
        Component title = LEGACY.deserialize(colorize(titleRaw));

        Team team = plugin.getTeamManager().getTeamByPlayer(player);
        boolean hasTeam = team != null;
        // Being leader implies having a team; a player with no team is never treated as leader.
        boolean leader = hasTeam && team.isLeader(player.getUniqueId());

        Map<Integer, SlotBinding> bindings = new HashMap<>();
        ConfigurationSection itemsRoot = menu.getConfigurationSection("items");
        Set<Integer> usedSlots = new HashSet<>();

        if (itemsRoot != null) {
            // First pass: collect every binding before the holder exists, because the holder takes
            // the finished map and the inventory needs the holder at creation.
            for (String key : itemsRoot.getKeys(false)) {
                ConfigurationSection itemSec = itemsRoot.getConfigurationSection(key);
                if (itemSec == null) {
                    continue;
                }
                int slot = itemSec.getInt("slot", -1);
                // Items with a missing or out-of-range slot are skipped and logged. For example,
                // slot 27 in a 27-slot menu is rejected.
                if (slot < 0 || slot >= size) {
                    plugin.getLogger().warning("gui.yml [" + menuId + "] item " + key + " bad slot " + slot);
                    continue;
                }

                // Actions are stored trimmed and upper-case; a missing action becomes the empty
                // string.
                String action = itemSec.getString("action", "").trim().toUpperCase(Locale.ROOT);
                boolean requiresTeam = itemSec.getBoolean("requires-team", false);
                boolean leaderOnly = itemSec.getBoolean("leader-only", false);
                boolean noTeamOnly = itemSec.getBoolean("no-team-only", false);

                SlotBinding.DenyReason deny = SlotBinding.DenyReason.NONE;
                boolean enabled = true;
                // Checks run in a fixed order and the first match sets the reason. For example, an
                // item marked both no-team-only and leader-only, shown to a team leader, gets
                // NO_TEAM_ONLY.
                if (noTeamOnly && hasTeam) {
                    enabled = false;
                    deny = SlotBinding.DenyReason.NO_TEAM_ONLY;
                } else if (requiresTeam && !hasTeam) {
                    enabled = false;
                    deny = SlotBinding.DenyReason.REQUIRES_TEAM;
                } else if (leaderOnly && (!hasTeam || !leader)) {
                    enabled = false;
                    deny = SlotBinding.DenyReason.LEADER_ONLY;
                }

                // If two items use the same slot, the later key overwrites the earlier binding.
                bindings.put(slot, new SlotBinding(action, enabled, deny));
                usedSlots.add(slot);
            }
        }

        GuiInventoryHolder holder = new GuiInventoryHolder(menuId, bindings);
        Inventory inv = Bukkit.createInventory(holder, size, title);
        holder.setInventory(inv);

        // Second pass: with the inventory created, place each item. The same slot checks repeat so
        // only slots that received a binding get a stack.
        if (itemsRoot != null) {
            for (String key : itemsRoot.getKeys(false)) {
                ConfigurationSection itemSec = itemsRoot.getConfigurationSection(key);
                if (itemSec == null) {
                    continue;
                }
                int slot = itemSec.getInt("slot", -1);
                if (slot < 0 || slot >= size) {
                    continue;
                }
                SlotBinding binding = bindings.get(slot);
                if (binding == null) {
                    continue;
                }
                // Disabled items show the menu's locked item instead of their own look.
                ItemStack stack = binding.enabled()
                        ? buildItemStack(itemSec)
                        : buildLockedStack(menu);
                inv.setItem(slot, stack);
            }
        }

        ConfigurationSection fillerSec = menu.getConfigurationSection("filler");
        if (fillerSec != null && fillerSec.getBoolean("enabled", false)) {
            ItemStack filler = buildFillerStack(fillerSec);
            // Fills only slots with no valid item. Each slot gets its own clone, so changing one
            // stack does not affect the others.
            for (int i = 0; i < size; i++) {
                if (!usedSlots.contains(i)) {
                    inv.setItem(i, filler.clone());
                }
            }
        }

        player.openInventory(inv);
    }

    private ItemStack buildItemStack(ConfigurationSection itemSec) {
        Material mat = parseMaterial(itemSec.getString("material", "STONE"));
        String name = itemSec.getString("name", " ");
        List<String> lore = itemSec.getStringList("lore");
        return buildStack(mat, name, lore);
    }

    private ItemStack buildLockedStack(ConfigurationSection menu) {
        ConfigurationSection locked = menu.getConfigurationSection("locked-item");
        if (locked == null) {
            // Used when the menu has no locked-item section.
            return buildStack(Material.GRAY_STAINED_GLASS_PANE, "&8Locked", List.of());
        }
        Material mat = parseMaterial(locked.getString("material", "GRAY_STAINED_GLASS_PANE"));
        String name = locked.getString("name", "&8Locked");
        List<String> lore = locked.getStringList("lore");
        return buildStack(mat, name, lore);
    }

    private ItemStack buildFillerStack(ConfigurationSection fillerSec) {
        Material mat = parseMaterial(fillerSec.getString("material", "GRAY_STAINED_GLASS_PANE"));
        String name = fillerSec.getString("name", " ");
        List<String> lore = fillerSec.getStringList("lore");
        return buildStack(mat, name, lore);
    }

    private ItemStack buildStack(Material material, String name, List<String> loreLines) {
        ItemStack stack = new ItemStack(material);
        stack.editMeta(meta -> applyMeta(meta, name, loreLines));
        return stack;
    }

    private void applyMeta(ItemMeta meta, String name, List<String> loreLines) {
        meta.displayName(LEGACY.deserialize(colorize(name)));
        if (loreLines != null && !loreLines.isEmpty()) {
            List<Component> lore = new ArrayList<>();
            for (String line : loreLines) {
                lore.add(LEGACY.deserialize(colorize(line)));
            }
            meta.lore(lore);
        }
        // Hides attribute and extra tooltip lines so only the configured name and lore show.
        meta.addItemFlags(
                ItemFlag.HIDE_ATTRIBUTES,
                ItemFlag.HIDE_ADDITIONAL_TOOLTIP);
    }

    private Material parseMaterial(String raw) {
        if (raw == null || raw.isBlank()) {
            return Material.STONE;
        }
        // Names are normalised before lookup. For example, " red wool" becomes "RED_WOOL"; an
        // unknown name gives STONE, as a null or blank one does.
        Material m = Material.matchMaterial(raw.trim().toUpperCase(Locale.ROOT).replace(' ', '_'));
        return m != null ? m : Material.STONE;
    }

    public void sendDenyFeedback(Player player, String menuId, SlotBinding.DenyReason reason) {
        ConfigurationSection menu = yaml.getConfigurationSection(menuId);
        if (menu == null) {
            return;
        }
        ConfigurationSection denyMessages = menu.getConfigurationSection("deny-messages");
        String subKey = switch (reason) {
            case REQUIRES_TEAM -> "requires-team";
            case LEADER_ONLY -> "leader-only";
            case ALREADY_IN_TEAM -> "already-in-team";
            // NO_TEAM_ONLY shares the "already-in-team" message key; NONE maps to no key, so
            // nothing is sent.
            case NO_TEAM_ONLY -> "already-in-team";
            default -> null;
        };
        // Nothing is sent when the menu has no deny-messages section; the generic text only
        // applies when the section exists but lacks the key.
        if (subKey == null || denyMessages == null) {
            return;
        }
        String msg = denyMessages.getString(subKey, "&cYou cannot use that.");
        MessageUtil.sendRaw(player, applyPlayerPlaceholders(colorize(msg), player));
    }

    public void sendActionFeedback(Player player, String menuId, String action) {
        if (action == null || action.isBlank()) {
            return;
        }
        // Example path: menu "team-setup" with action "kick" reads
        // "team-setup.action-feedback.KICK".
        String path = menuId + ".action-feedback." + action.toUpperCase(Locale.ROOT);
        List<String> lines = yaml.getStringList(path);
        // A single string value is accepted when no list is configured under the path.
        if (lines.isEmpty()) {
            String single = yaml.getString(path);
            if (single != null && !single.isBlank()) {
                lines = List.of(single);
            }
        }
        if (lines.isEmpty()) {
            // The menu's unknown-action text is used when neither form exists; if that is also
            // absent, a built-in notice naming the action is sent.
            String fallback = yaml.getString(menuId + ".unknown-action",
                    "&7No feedback configured for &e" + action + "&7 in gui.yml.");
            MessageUtil.sendRaw(player, applyPlayerPlaceholders(colorize(fallback), player));
            return;
        }
        for (String line : lines) {
            MessageUtil.sendRaw(player, applyPlayerPlaceholders(colorize(line), player));
        }
    }

    private String applyPlayerPlaceholders(String text, Player player) {
        return text.replace("{player}", player.getName());
    }

    private String colorize(String input) {
        // Null input becomes an empty string, so callers never pass null on to the serializer.
        return ChatColor.translateAlternateColorCodes('&', input == null ? "" : input);
    }
}
