/*
 * Turns a wooden shovel, held by a player allowed to use the spawn wand, into a two-point chunk
 * selection tool. A left click records position 1 and a right click records position 2, on a block
 * or into the air. Each click cancels the normal interaction, stores the point in
 * AdminSelectionManager under the player's UUID and reports its chunk coordinates. The selection
 * object the manager returns holds state between clicks. Once both points are in one world, it
 * reports the chunk count and the world's height range; when the worlds differ, the selection is
 * reported as invalid.
 */
package com.dorrenex.listeners;

import com.dorrenex.TeamX;
import com.dorrenex.managers.AdminSelectionManager;
import com.dorrenex.utils.MessageUtil;
import com.dorrenex.utils.TeamPermissions;

import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

public class SpawnWandListener implements Listener {

    private final TeamX plugin;
    private final AdminSelectionManager adminSelectionManager;

    public SpawnWandListener(TeamX plugin) {
        this.plugin = plugin;
        this.adminSelectionManager = plugin.getAdminSelectionManager();
    }

    /**
     * Not ignoring cancelled events lets this see clicks into the air, which Bukkit fires as
     * already-cancelled events.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onPlayerInteract(PlayerInteractEvent event) {
        EquipmentSlot hand = event.getHand();
        // A right click fires once per hand; skipping the off hand keeps one click from recording
        // twice.
        if (hand == EquipmentSlot.OFF_HAND) {
            return;
        }

        // The permission check comes before the item check, so other players using wooden shovels
        // are untouched.
        if (!TeamPermissions.canUseSpawnWand(event.getPlayer())) {
            return;
        }

        ItemStack mainHand = event.getPlayer().getInventory().getItemInMainHand();
        if (mainHand.getType() != Material.WOODEN_SHOVEL) {
            return;
        }

        Action action = event.getAction();
        boolean isBlockAction = action == Action.LEFT_CLICK_BLOCK || action == Action.RIGHT_CLICK_BLOCK;
        boolean isAirAction = action == Action.LEFT_CLICK_AIR || action == Action.RIGHT_CLICK_AIR;
        // Drops physical interactions such as stepping on pressure plates.
        if (!isBlockAction && !isAirAction) {
            return;
        }

        Block clicked = event.getClickedBlock();
        Location at = resolveWandTargetLocation(event.getPlayer(), clicked, isAirAction);

        // Denying both the block and the item use keeps the shovel from acting on the block or
        // using the item.
        event.setCancelled(true);
        event.setUseInteractedBlock(Event.Result.DENY);
        event.setUseItemInHand(Event.Result.DENY);

        // Left click sets position 1, right click sets position 2.
        boolean isPos1 = action == Action.LEFT_CLICK_BLOCK || action == Action.LEFT_CLICK_AIR;
        AdminSelectionManager.ChunkSelection selection = isPos1
                ? adminSelectionManager.setPos1(event.getPlayer().getUniqueId(), at)
                : adminSelectionManager.setPos2(event.getPlayer().getUniqueId(), at);

        String label = isPos1 ? "Position 1" : "Position 2";
        MessageUtil.send(event.getPlayer(), plugin.getConfigManager().getMessage("spawn-selection-pos", Map.of(
                "position", label,
                "chunkX", Integer.toString(at.getChunk().getX()),
                "chunkZ", Integer.toString(at.getChunk().getZ()),
                "world", at.getWorld().getName())));

        if (selection.isComplete()) {
            if (!selection.isSameWorld()) {
                MessageUtil.send(event.getPlayer(), plugin.getConfigManager().getMessage("spawn-selection-invalid"));
                return;
            }
            // The selection stores its world by name; if that world is not loaded, the range falls
            // back to 0 through 255.
            World w = Bukkit.getWorld(selection.getPos1World());
            int minY = w != null ? w.getMinHeight() : 0;
            // The maximum height is exclusive, so one is subtracted; a world spanning -64 to 320
            // reports -64 to 319.
            int maxY = w != null ? w.getMaxHeight() - 1 : 255;
            MessageUtil.send(event.getPlayer(), plugin.getConfigManager().getMessage("spawn-selection-ready", Map.of(
                    "count", Integer.toString(selection.getChunkCount()),
                    "minY", Integer.toString(minY),
                    "maxY", Integer.toString(maxY),
                    "world", selection.getPos1World())));
        }
    }

    /**
     * The target is resolved in order: the clicked block; for air clicks, the first non-air block
     * within 128 blocks of sight, ignoring fluids; otherwise the player's own location.
     */
    private Location resolveWandTargetLocation(Player player, Block clicked, boolean isAirClick) {
        if (clicked != null) {
            return clicked.getLocation();
        }
        if (isAirClick) {
            Block lineOfSight = player.getTargetBlockExact(128, FluidCollisionMode.NEVER);
            // The ray can return null when nothing is hit, and air blocks are rejected as targets.
            if (lineOfSight != null && !lineOfSight.getType().isAir()) {
                return lineOfSight.getLocation();
            }
        }
        return player.getLocation();
    }
}
