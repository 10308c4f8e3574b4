/*
 * Enforces land protection for teams and awards role experience for block breaks that go through.
 * It cancels block breaking, placing, interaction, item frame use and explosion damage in
 * build-protected admin regions, the spawn claim and claims owned by other teams. Most protection
 * questions go through isBlocked, which checks an admin region first, then the chunk's claim, then
 * the operator/permission bypass, team membership and alliance. Placing a sign next to lockable
 * storage records the player in pendingAutoLock, so that player's next sign edit turns it into a
 * [Locked] sign. Opening such storage reads [Locked] signs on its faces, checking both halves of a
 * double chest, to decide who may open it. [Team] signs open team menus, using Bedrock forms or
 * Java GUIs depending on the Floodgate check.
 */
package com.dorrenex.listeners;

import com.dorrenex.TeamX;
import com.dorrenex.gui.BedrockFormHandler;
import com.dorrenex.integrations.FloodgateHook;
import com.dorrenex.managers.ClaimManager;
import com.dorrenex.managers.RegionManager;
import com.dorrenex.managers.TeamManager;
import com.dorrenex.models.AdminRegion;
import com.dorrenex.models.Claim;
import com.dorrenex.models.Team;
import com.dorrenex.models.TeamRole;
import com.dorrenex.utils.MessageUtil;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.Chest;
import org.bukkit.block.Sign;
import org.bukkit.block.data.Ageable;
import org.bukkit.block.sign.Side;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.entity.EntityBreakDoorEvent;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.hanging.HangingBreakByEntityEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.DoubleChestInventory;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public class BlockListener implements Listener {

    /**
     * Shared serializer that flattens Adventure components to plain text, so sign lines can be
     * compared as strings regardless of their color.
     */
    private static final PlainTextComponentSerializer PLAIN = PlainTextComponentSerializer.plainText();

    /** Sides adjacent to a block for sign / locked chest detection. */
    private static final BlockFace[] INTERACTION_FACES = {
        BlockFace.NORTH, BlockFace.SOUTH, BlockFace.EAST, BlockFace.WEST, BlockFace.UP, BlockFace.DOWN
    };

    /**
     * Blocks that earn miner stone experience; ores are matched by name in isOre, which
     * awardRoleProgress checks before this set.
     */
    private static final Set<Material> MINER_STONE_BLOCKS = EnumSet.of(
            Material.STONE,
            Material.DEEPSLATE,
            Material.COBBLESTONE,
            Material.COBBLED_DEEPSLATE
    );

    private final ClaimManager claimManager;
    private final RegionManager regionManager;
    private final TeamManager teamManager;
    private final TeamX plugin;

    /** Players who placed a sign against a container; the next sign edit applies [Locked]. */
    private final Map<UUID, Location> pendingAutoLock = new ConcurrentHashMap<>();

    /**
     * Managers are fetched once here, so the plugin must have created its claim, region and team
     * managers before this listener is built.
     */
    public BlockListener(TeamX plugin) {
        this.plugin = plugin;
        this.claimManager = plugin.getClaimManager();
        this.regionManager = plugin.getRegionManager();
        this.teamManager = plugin.getTeamManager();
    }

    /**
     * With ignoreCancelled, breaks already cancelled by another listener never reach this handler,
     * so they earn no role experience either.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        // When break protection is off in config, every break that reaches here earns role
        // progress without any claim or region check.
        if (!claimManager.getPlugin().getConfigManager().isBlockBreakProtected()) {
            awardRoleProgress(event.getPlayer(), event.getBlock());
            return;
        }
        if (isBlocked(event.getPlayer(), event.getBlock())) {
            event.setCancelled(true);
            MessageUtil.send(event.getPlayer(), getProtectionMessage(event.getBlock(), "break blocks"));
            return;
        }
        // Experience is awarded only after the protection check passes, so a denied break earns
        // nothing.
        awardRoleProgress(event.getPlayer(), event.getBlock());
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBlockPlace(BlockPlaceEvent event) {
        // The auto-lock is armed only after the protection check passes, so a denied sign
        // placement never leaves a pending lock behind.
        if (!claimManager.getPlugin().getConfigManager().isBlockPlaceProtected()) {
            scheduleAutoLockIfNeeded(event);
            return;
        }
        if (isBlocked(event.getPlayer(), event.getBlock())) {
            event.setCancelled(true);
            MessageUtil.send(event.getPlayer(), getProtectionMessage(event.getBlock(), "place blocks"));
            return;
        }
        scheduleAutoLockIfNeeded(event);
    }

    /**
     * Arms an auto-lock only for sign blocks that touch a chest, trapped chest, barrel or
     * furnace-type block on one of the six faces.
     */
    private void scheduleAutoLockIfNeeded(BlockPlaceEvent event) {
        Block placed = event.getBlock();
        if (!isSignMaterial(placed.getType())) {
            return;
        }
        if (!isAdjacentToLockableStorage(placed)) {
            return;
        }
        pendingAutoLock.put(event.getPlayer().getUniqueId(), placed.getLocation());
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onSignChange(SignChangeEvent event) {
        Block signBlock = event.getBlock();
        Player player = event.getPlayer();

        // The pending entry is removed on any sign edit by this player, so it is used at most
        // once, and only if the edited sign is the same block and storage is still adjacent.
        // Example: a sign placed on a chest, then edited, becomes [Locked] with the placer's name,
        // whatever text was typed.
        Location pendingLoc = pendingAutoLock.remove(player.getUniqueId());
        if (pendingLoc != null && pendingLoc.getBlock().equals(signBlock)
            && isAdjacentToLockableStorage(signBlock)) {
            event.line(0, Component.text("[Locked]", NamedTextColor.BLUE));
            // Lines three and four are blanked, so only the placer is listed and any names typed
            // there are discarded.
            event.line(1, Component.text(player.getName()));
            event.line(2, Component.empty());
            event.line(3, Component.empty());
            MessageUtil.send(player, "<green>Sign locked automatically for <white>"
                + player.getName() + "<green>.");
            return;
        }

        // The header is compared as trimmed plain text, so "[team]" or "team" in any color counts
        // as a team header.
        String firstLine = plainFromComponent(event.line(0));
        if (isTeamAccessHeader(firstLine)) {
            Claim claim = claimManager.getClaimAt(signBlock.getChunk());
            Team playerTeam = teamManager.getTeamByPlayer(player);
            // A team sign is allowed only in a chunk claimed by the editing player's own team;
            // otherwise the whole edit is cancelled.
            if (claim == null || playerTeam == null || !claim.getTeamId().equals(playerTeam.getId())) {
                event.setCancelled(true);
                MessageUtil.send(player, "<red>You can only place a [Team] sign in your own claimed land.");
                return;
            }
            // Rewriting to the canonical colored header and clearing the other lines keeps the
            // sign recognisable to isTeamAccessSign.
            event.line(0, Component.text("[Team]", NamedTextColor.AQUA));
            event.line(1, Component.empty());
            event.line(2, Component.empty());
            event.line(3, Component.empty());
            MessageUtil.send(player, "<green>This sign now opens your team menu.");
            return;
        }

        // A manually typed [Locked] header is normalized only next to storage and only when at
        // least one name line is filled; with both name lines empty the sign stays as typed, and
        // parseLockSide does not treat it as a lock.
        if (!isAdjacentToLockableStorage(signBlock)) {
            return;
        }
        if (!firstLine.equalsIgnoreCase("[Locked]")) {
            return;
        }
        String line1 = plainFromComponent(event.line(1));
        String line2 = plainFromComponent(event.line(2));
        if (line1.isEmpty() && line2.isEmpty()) {
            return;
        }
        // Normalize the header to the colored [Locked] form.
        event.line(0, Component.text("[Locked]", NamedTextColor.BLUE));
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPlayerInteract(PlayerInteractEvent event) {
        // Bukkit fires interact events for each hand, so only the main-hand event is processed and
        // the off-hand duplicate is ignored.
        if (event.getHand() != EquipmentSlot.HAND) {
            return;
        }
        Block clicked = event.getClickedBlock();
        if (clicked == null) {
            return;
        }

        // Passing false asks for the block's live state rather than a snapshot copy, which is
        // enough for reading sign lines and instance checks.
        BlockState state = clicked.getState(false);
        Player player = event.getPlayer();

        // Sign handling order is team signs first, then public utility headers from config, then
        // ordinary protection through isBlocked.
        if (state instanceof Sign) {
            if (isTeamAccessSign((Sign) state)) {
                // Only right-clicks open menus; other actions return without cancelling, leaving
                // breaking to onBlockBreak.
                if (event.getAction() != Action.RIGHT_CLICK_BLOCK) return;
                event.setCancelled(true);
                Claim claim = claimManager.getClaimAt(clicked.getChunk());
                Team claimOwner = claim != null ? teamManager.getTeamById(claim.getTeamId()) : null;
                Team playerTeam = teamManager.getTeamByPlayer(player);
                FloodgateHook floodgate = claimManager.getPlugin().getFloodgateHook();
                // A player counts as Bedrock only when the Floodgate hook exists, reports itself
                // available and recognises the UUID; otherwise the Java GUI path is used.
                boolean isBedrock = floodgate != null && floodgate.isAvailable()
                    && floodgate.isBedrockPlayer(player.getUniqueId());

                // Non-members of the owning team see that team's public info; if the chunk is
                // unclaimed or its team can no longer be found, the team-setup menu opens instead.
                if (claimOwner == null || playerTeam == null || !claimOwner.getId().equals(playerTeam.getId())) {
                    if (claimOwner != null) {
                        if (isBedrock) {
                            new BedrockFormHandler(claimManager.getPlugin())
                                .sendPublicTeamInfo(player, claimOwner);
                        } else {
                            claimManager.getPlugin().getJavaGuiHandler()
                                .openPublicTeamInfo(player, claimOwner);
                        }
                    } else {
                        claimManager.getPlugin().getGuiManager().openMenu(player, "team-setup");
                    }
                    return;
                }
                // Members of the owning team get the team-setup menu on Bedrock and the team info
                // GUI on Java.
                if (isBedrock) {
                    claimManager.getPlugin().getGuiManager().openMenu(player, "team-setup");
                } else {
                    claimManager.getPlugin().getJavaGuiHandler().openTeamInfo(player);
                }
                return;
            }
            // Public utility signs skip protection entirely, so any player may click them in any
            // claim or region.
            if (isPublicUtilitySign((Sign) state)) {
                return;
            }
            if (isBlocked(player, clicked)) {
                event.setCancelled(true);
                MessageUtil.send(player, getInteractDeniedMessage(clicked, state));
            }
            return;
        }

        // Non-sign blocks are checked only when chest access protection is on and only if their
        // state is an inventory holder.
        if (!claimManager.getPlugin().getConfigManager().isChestAccessProtected()) {
            return;
        }
        if (!(state instanceof org.bukkit.inventory.InventoryHolder)) {
            return;
        }

        // The admin region check runs before claim lookup, matching the order used by isBlocked.
        AdminRegion region = regionManager.getRegionAt(clicked.getChunk());
        if (region != null && region.getType().isBuildProtected()) {
            if (isBlocked(player, clicked)) {
                event.setCancelled(true);
                MessageUtil.send(player, getInteractDeniedMessage(clicked, state));
            }
            return;
        }

        Claim claim = claimManager.getClaimAt(clicked.getChunk());
        if (claim == null) {
            return;
        }
        // In the spawn claim every player without the bypass is denied; team membership plays no
        // part there.
        if (claimManager.isSpawnClaim(claim)) {
            if (!claimManager.getPlugin().getConfigManager().isSpawnProtectionEnabled()) {
                return;
            }
            if (canBypassProtection(player)) {
                return;
            }
            event.setCancelled(true);
            MessageUtil.send(player, getInteractDeniedMessage(clicked, state));
            return;
        }
        // Past this point in an ordinary team claim, access is decided only by lock signs, not by
        // claim ownership.
        if (canBypassProtection(player)) {
            return;
        }
        // Only chests, trapped chests, barrels and the three furnace types can be locked; other
        // inventory holders are not restricted by signs.
        if (!isLockableStorageMaterial(clicked.getType())) {
            return;
        }

        ChestLock lock = findAdjacentChestLock(clicked);
        if (lock == null) {
            return;
        }
        // Names are compared case-insensitively with the sign's name lines. Example: a sign
        // listing "PlayerOne" lets "playerone" open the chest.
        if (lock.allows(player.getName())) {
            return;
        }

        event.setCancelled(true);
        MessageUtil.send(player, claimManager.getPlugin().getConfigManager().getMessage("chest-locked"));
    }

    /**
     * Blocks right-click interaction with item frames in protected areas.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPlayerInteractEntity(PlayerInteractEntityEvent event) {
        // Only item frames are checked; protection is judged by the block at the frame's location.
        if (!(event.getRightClicked() instanceof ItemFrame frame)) {
            return;
        }
        if (isBlocked(event.getPlayer(), frame)) {
            event.setCancelled(true);
            MessageUtil.send(event.getPlayer(), getProtectionMessage(
                frame.getLocation().getBlock(), "interact with item frames"));
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onEntityDamageByEntity(EntityDamageByEntityEvent event) {
        // Frame damage is checked only when a player, or a projectile shot by a player, is
        // responsible; damage from other sources passes through.
        if (!(event.getEntity() instanceof ItemFrame frame)) {
            return;
        }
        Player player = getResponsiblePlayer(event.getDamager());
        if (player == null) {
            return;
        }
        if (isBlocked(player, frame)) {
            event.setCancelled(true);
            MessageUtil.send(player, getProtectionMessage(
                frame.getLocation().getBlock(), "break item frames"));
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onHangingBreakByEntity(HangingBreakByEntityEvent event) {
        // Same rule as frame damage: removals with no responsible player are not checked here.
        if (!(event.getEntity() instanceof ItemFrame frame)) {
            return;
        }
        Player player = getResponsiblePlayer(event.getRemover());
        if (player == null) {
            return;
        }
        if (isBlocked(player, frame)) {
            event.setCancelled(true);
            MessageUtil.send(player, getProtectionMessage(
                frame.getLocation().getBlock(), "break item frames"));
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onEntityExplode(EntityExplodeEvent event) {
        // The explosion itself still happens; only blocks in protected chunks are taken out of its
        // block list.
        filterProtectedExplosionBlocks(event.blockList().iterator());
    }

    /** Non-player entities may not change blocks inside the spawn claim. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onEntityChangeBlock(EntityChangeBlockEvent event) {
        // Non-player entities, such as endermen or falling blocks, are stopped only inside the
        // spawn claim; other claims allow these changes.
        if (event.getEntity() instanceof Player) {
            return;
        }
        Block block = event.getBlock();
        Claim claim = claimManager.getClaimAt(block.getChunk());
        if (claim != null && claimManager.isSpawnClaim(claim)) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onEntityBreakDoor(EntityBreakDoorEvent event) {
        // Mobs breaking doors are cancelled only inside the spawn claim, not in team claims.
        if (event.getEntity() instanceof Player) {
            return;
        }
        Block block = event.getBlock();
        Claim claim = claimManager.getClaimAt(block.getChunk());
        if (claim != null && claimManager.isSpawnClaim(claim)) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBlockExplode(BlockExplodeEvent event) {
        // Block-caused explosions use the same filter as entity explosions.
        filterProtectedExplosionBlocks(event.blockList().iterator());
    }

    /**
     * Order matters: a build-protected admin region overrides any claim, the spawn claim depends
     * only on the config switch and bypass, and an ordinary claim blocks everyone except
     * bypassers, members and members of an allied team. A claim whose team can no longer be found
     * blocks nobody. Example: a player whose team is allied with the owner gets false.
     */
    private boolean isBlocked(Player player, Block block) {
        AdminRegion region = regionManager.getRegionAt(block.getChunk());
        if (region != null && region.getType().isBuildProtected()) {
            return !canBypassProtection(player);
        }

        Claim claim = claimManager.getClaimAt(block.getChunk());
        if (claim == null) {
            return false;
        }
        if (claimManager.isSpawnClaim(claim)) {
            if (!claimManager.getPlugin().getConfigManager().isSpawnProtectionEnabled()) {
                return false;
            }
            return !canBypassProtection(player);
        }
        if (canBypassProtection(player)) {
            return false;
        }

        Team owningTeam = teamManager.getTeamById(claim.getTeamId());
        if (owningTeam == null) {
            return false;
        }

        UUID playerUuid = player.getUniqueId();
        if (owningTeam.isMember(playerUuid)) {
            return false;
        }

        Team playerTeam = teamManager.getTeamByPlayer(player);
        if (playerTeam != null && owningTeam.isAllied(playerTeam.getId())) {
            return false;
        }
        return true;
    }

    private boolean isBlocked(Player player, Entity entity) {
        // Entities are judged by the block they occupy, so a frame hanging on a claim border
        // follows the chunk of its own location.
        return isBlocked(player, entity.getLocation().getBlock());
    }

    private boolean canBypassProtection(Player player) {
        // Operators and holders of the admin permission pass every protection check in this
        // listener.
        return player.isOp() || player.hasPermission("teamx.admin");
    }

    /**
     * Projectiles count only when shot by a player; projectiles from dispensers or mobs resolve to
     * null, and callers then skip the check.
     */
    private Player getResponsiblePlayer(Entity entity) {
        if (entity instanceof Player player) {
            return player;
        }
        if (entity instanceof Projectile projectile && projectile.getShooter() instanceof Player player) {
            return player;
        }
        return null;
    }

    /**
     * Removing through the iterator edits the event's block list in place. Admin regions protect
     * blocks only when their type blocks explosions; otherwise the claim check still runs, and any
     * claim at all, including the owner's own, keeps its blocks.
     */
    private void filterProtectedExplosionBlocks(Iterator<Block> iterator) {
        while (iterator.hasNext()) {
            Block block = iterator.next();

            AdminRegion region = regionManager.getRegionAt(block.getChunk());
            if (region != null && region.getType().isExplosionsBlocked()) {
                iterator.remove();
                continue;
            }

            Claim claim = claimManager.getClaimAt(block.getChunk());
            if (claim != null) {
                iterator.remove();
            }
        }
    }

    /**
     * Picks the message in the same order as isBlocked: region, then spawn claim, then another
     * team's claim, filling the action placeholder.
     */
    private String getProtectionMessage(Block block, String action) {
        AdminRegion region = regionManager.getRegionAt(block.getChunk());
        if (region != null && region.getType().isBuildProtected()) {
            return claimManager.getPlugin().getConfigManager().getMessage(
                "protection-region",
                Map.of("action", action, "region", region.getName())
            );
        }

        Claim claim = claimManager.getClaimAt(block.getChunk());
        if (claimManager.isSpawnClaim(claim)) {
            return claimManager.getPlugin().getConfigManager().getMessage(
                "protection-spawn",
                Map.of("action", action)
            );
        }
        return claimManager.getPlugin().getConfigManager().getMessage(
            "protection-other-claim",
            Map.of("action", action)
        );
    }

    /** Deny click uses for signs and interactables in protected areas (distinct wording). */
    private String getInteractDeniedMessage(Block block, BlockState state) {
        // Signs get the action "use signs" and other blocks "open containers"; in the spawn claim
        // fixed message keys are used without placeholders.
        String deniedAction = state instanceof Sign ? "use signs" : "open containers";
        AdminRegion region = regionManager.getRegionAt(block.getChunk());
        if (region != null && region.getType().isBuildProtected()) {
            return claimManager.getPlugin().getConfigManager().getMessage(
                "protection-region",
                Map.of("action", deniedAction, "region", region.getName())
            );
        }
        Claim claim = claimManager.getClaimAt(block.getChunk());
        if (claimManager.isSpawnClaim(claim)) {
            return state instanceof Sign
                ? claimManager.getPlugin().getConfigManager().getMessage("spawn-cannot-use-signs")
                : claimManager.getPlugin().getConfigManager().getMessage("spawn-cannot-open-containers");
        }
        return claimManager.getPlugin().getConfigManager().getMessage(
            "protection-other-claim",
            Map.of("action", deniedAction)
        );
    }

    /**
     * Matching on the enum name suffix covers every wood type and the wall and hanging variants
     * without listing each material.
     */
    private static boolean isSignMaterial(Material material) {
        String name = material.name();
        return name.endsWith("_SIGN")
            || name.endsWith("_WALL_SIGN")
            || name.endsWith("_HANGING_SIGN")
            || name.endsWith("_WALL_HANGING_SIGN");
    }

    /**
     * The set of storage that lock signs and auto-lock consider; anything else, such as hoppers or
     * shulker boxes, is never locked by signs.
     */
    private static boolean isLockableStorageMaterial(Material material) {
        return material == Material.CHEST
            || material == Material.TRAPPED_CHEST
            || material == Material.BARREL
            || material == Material.FURNACE
            || material == Material.BLAST_FURNACE
            || material == Material.SMOKER;
    }

    /**
     * Only the six face neighbours count; diagonal blocks are not adjacent for locking.
     */
    private static boolean isAdjacentToLockableStorage(Block block) {
        for (BlockFace face : INTERACTION_FACES) {
            if (isLockableStorageMaterial(block.getRelative(face).getType())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Null becomes an empty string, so callers can use isEmpty and equalsIgnoreCase without null
     * checks.
     */
    private static String plainFromComponent(Component component) {
        if (component == null) {
            return "";
        }
        return PLAIN.serialize(component).trim();
    }

    /**
     * If a real {@code [Locked]} sign is on a face of the chest (or an adjacent chest half),
     * only listed players may open it. Otherwise the chest is not considered locked by signs.
     */
    private ChestLock findAdjacentChestLock(Block containerBlock) {
        // Any sign block touching a part of the container counts, and the first sign that parses
        // as a lock is returned; other signs are not read.
        List<Block> parts = listStorageBlocksForLock(containerBlock);
        for (Block part : parts) {
            for (BlockFace face : INTERACTION_FACES) {
                BlockState neighbor = part.getRelative(face).getState(false);
                if (neighbor instanceof Sign) {
                    ChestLock parsed = parseLockSign((Sign) neighbor);
                    if (parsed != null) {
                        return parsed;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Double chests: signs on both halves are checked, so a lock sign on either half protects the whole chest.
     */
    private List<Block> listStorageBlocksForLock(Block block) {
        // Only chests and trapped chests can form double chests; other storage is checked as a
        // single block.
        Material type = block.getType();
        if (type != Material.CHEST && type != Material.TRAPPED_CHEST) {
            return List.of(block);
        }
        return listChestBlocks(block);
    }

    /**
     * The double chest's left and right holders give both halves; a half is added once, and if
     * neither resolves to a chest the clicked block is used alone.
     */
    private List<Block> listChestBlocks(Block block) {
        BlockState state = block.getState(false);
        if (!(state instanceof Chest)) {
            return List.of(block);
        }
        Chest chest = (Chest) state;
        Inventory inv = chest.getInventory();
        if (!(inv instanceof DoubleChestInventory)) {
            return List.of(block);
        }
        DoubleChestInventory doubleChest = (DoubleChestInventory) inv;
        List<Block> blocks = new ArrayList<>(2);
        InventoryHolder left = doubleChest.getLeftSide().getHolder();
        if (left instanceof Chest) {
            blocks.add(((Chest) left).getBlock());
        }
        InventoryHolder right = doubleChest.getRightSide().getHolder();
        if (right instanceof Chest) {
            Block b = ((Chest) right).getBlock();
            if (!blocks.contains(b)) {
                blocks.add(b);
            }
        }
        return blocks.isEmpty() ? List.of(block) : blocks;
    }

    private ChestLock parseLockSign(Sign sign) {
        // The front side is read first, so a valid lock on the front hides any lock on the back.
        ChestLock front = parseLockSide(sign, Side.FRONT);
        if (front != null) {
            return front;
        }
        return parseLockSide(sign, Side.BACK);
    }

    /**
     * Requires a [Locked] header and at least one name on the second or third line; the fourth
     * line is ignored, so at most two players are listed. Example: "[Locked]", "Alex", "" gives
     * the set {"alex"}.
     */
    private ChestLock parseLockSide(Sign sign, Side side) {
        String line0 = plainSignLine(sign, side, 0).trim();
        if (!line0.equalsIgnoreCase("[Locked]")) {
            return null;
        }
        String line1 = plainSignLine(sign, side, 1).trim();
        String line2 = plainSignLine(sign, side, 2).trim();
        if (line1.isEmpty() && line2.isEmpty()) {
            return null;
        }

        Set<String> allowed = new HashSet<>();
        if (!line1.isEmpty()) {
            // Lowercasing with Locale.ROOT keeps case folding the same on every server locale,
            // matching how ChestLock.allows lowercases the player name.
            allowed.add(line1.toLowerCase(Locale.ROOT));
        }
        if (!line2.isEmpty()) {
            allowed.add(line2.toLowerCase(Locale.ROOT));
        }
        return new ChestLock(allowed);
    }

    private static String plainSignLine(Sign sign, Side side, int index) {
        // Returns the raw serialized line without trimming; callers trim before comparing.
        return PLAIN.serialize(sign.getSide(side).line(index));
    }

    private static boolean isTeamAccessSign(Sign sign) {
        // Either side of the sign may carry the team header.
        return isTeamAccessHeader(plainSignLine(sign, Side.FRONT, 0))
            || isTeamAccessHeader(plainSignLine(sign, Side.BACK, 0));
    }

    /**
     * Accepts "[Team]" or a bare "team", ignoring case and surrounding spaces.
     */
    private static boolean isTeamAccessHeader(String rawLine) {
        if (rawLine == null) {
            return false;
        }
        String line = rawLine.trim();
        return line.equalsIgnoreCase("[Team]")
            || line.equalsIgnoreCase("team");
    }

    private boolean isPublicUtilitySign(Sign sign) {
        // Either side may carry a public header from config.
        return isPublicUtilityHeader(plainSignLine(sign, Side.FRONT, 0))
            || isPublicUtilityHeader(plainSignLine(sign, Side.BACK, 0));
    }

    private boolean isPublicUtilityHeader(String rawLine) {
        if (rawLine == null) {
            return false;
        }
        // The trimmed, lowercased header must equal an entry of the configured list exactly to
        // match.
        String line = rawLine.trim().toLowerCase(Locale.ROOT);
        return plugin.getConfigManager().getPublicSignHeaders().contains(line);
    }

    /** Lock sign: first line {@code [Locked]}, allowed players on lines 2–3. */
    private record ChestLock(Set<String> allowedLowercase) {
        /**
         * A null name is never allowed; otherwise the name is lowercased and looked up in the set
         * built by parseLockSide.
         */
        boolean allows(String playerName) {
            if (playerName == null) {
                return false;
            }
            return allowedLowercase.contains(playerName.toLowerCase(Locale.ROOT));
        }
    }

    /**
     * Checks run ore, stone, log, crop, and the first match wins, so one break gives at most one
     * award; the amounts come from TeamManager constants.
     */
    private void awardRoleProgress(Player player, Block block) {
        Material type = block.getType();
        String materialName = type.name();
        if (isOre(type, materialName)) {
            teamManager.awardRoleExperience(player, TeamManager.MINER_ORE_EXPERIENCE,
                "miner gathered ore", TeamRole.MINER);
            return;
        }
        if (MINER_STONE_BLOCKS.contains(type)) {
            teamManager.awardRoleExperience(player, TeamManager.MINER_STONE_EXPERIENCE,
                "miner excavated stone", TeamRole.MINER);
            return;
        }
        if (isLog(materialName)) {
            teamManager.awardRoleExperience(player, TeamManager.LUMBERJACK_LOG_EXPERIENCE,
                "lumber jack felled timber", TeamRole.LUMBERJACK);
            return;
        }
        if (isMatureCrop(block)) {
            teamManager.awardRoleExperience(player, TeamManager.FARMER_HARVEST_EXPERIENCE,
                "farmer harvested crops", TeamRole.FARMER);
        }
    }

    private boolean isOre(Material type, String materialName) {
        // The _ORE suffix covers deepslate and nether ore variants; ancient debris is added by
        // material.
        return materialName.endsWith("_ORE") || type == Material.ANCIENT_DEBRIS;
    }

    private boolean isLog(String materialName) {
        // Suffix matching also covers stripped logs and nether stems and hyphae, but not crop or
        // mushroom stems.
        return materialName.endsWith("_LOG")
                || materialName.endsWith("CRIMSON_STEM") || materialName.endsWith("WARPED_STEM")
                || materialName.endsWith("_HYPHAE");
    }

    /**
     * Only the listed crops count, and only at their maximum age. Example: wheat broken at its
     * full age awards farmer experience, while breaking it any younger awards nothing.
     */
    private boolean isMatureCrop(Block block) {
        if (!(block.getBlockData() instanceof Ageable ageable)) {
            return false;
        }
        return switch (block.getType()) {
            case WHEAT, CARROTS, POTATOES, BEETROOTS, NETHER_WART, COCOA, TORCHFLOWER_CROP, PITCHER_CROP ->
                ageable.getAge() >= ageable.getMaximumAge();
            default -> false;
        };
    }
}
