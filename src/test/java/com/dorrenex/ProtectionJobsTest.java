/*
 * Checks each protection job of TeamX end to end, through commands, simulated player actions and
 * fired events: wand selections, admin regions, spawn claims, completion, sign and container
 * rules, explosions, role experience, combat, join and border messages, and prefix sync. Most
 * tests start from reds(), which leaves Reds owning chunk 2,2 with Alice, Bob, a teamless Carl and
 * an admin online. A player action that returns true was cancelled by the plugin, and last() then
 * holds the refusal sent to that player. Chunks come from block coordinates divided by 16, so
 * block 40 lies in chunk 2 and block 200 in chunk 12.
 */
package com.dorrenex;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import com.dorrenex.managers.ClaimManager;
import com.dorrenex.managers.TeamManager;
import com.dorrenex.models.TeamRole;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.data.Ageable;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.entity.EntityBreakDoorEvent;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.hanging.HangingBreakByEntityEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import standin.StandInEntity;
import standin.StandInPlayer;
import standin.plugins.StandInLuckPerms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** One test a job of land protection, admin regions and the spawn wand. */
class ProtectionJobsTest extends ProtectionBaseTest {

    /**
     * LuckPerms is switched on before the plugin loads, so the prefix-sync test can read the
     * permission nodes TeamX writes for a player.
     */
    @Override
    protected List<String> standIns() {
        return List.of("LuckPerms");
    }

    @Test
    void wandSetsPositionsOnBlockAndInAir() {
        admin = server.join("Admin", true);
        admin.getInventory().setItemInMainHand(new ItemStack(Material.WOODEN_SHOVEL));
        // Block 5,63,5 lies in chunk 0,0; the call returns true because the wand click is
        // cancelled instead of hitting the block.
        assertTrue(admin.interact(Action.LEFT_CLICK_BLOCK, block(5, 63, 5)));
        assertEquals("Position 1 set to chunk 0, 0 in world.", last(admin));
        admin.teleport(at(40, 64, 40));
        // A right click in the air has no block, so position 2 is the chunk the admin stands in:
        // 40,64,40 gives chunk 2,2.
        admin.interact(Action.RIGHT_CLICK_AIR, null);
        assertSaid(admin.received(), "Position 2 set to chunk 2, 2 in world.");
        // Corners 0,0 and 2,2 span 3 by 3 chunks, hence 9 columns.
        assertSaid(admin.received(), "Selection: 9 chunk columns in world");
    }

    @Test
    void regionCreateInfoListDelete() {
        admin = server.join("Admin", true);
        // Blocks 0..40 on x and 0..20 on z cover chunks 0..2 by 0..1, the 6 chunks the reply
        // reports.
        select(admin, block(0, 63, 0), block(40, 63, 20));
        assertSaid(run(admin, "team region create Hub structure"), "Created region Hub. Type: structure, Chunks: 6");
        // The lower-case name still finds Hub, so region names are looked up without regard to
        // case.
        assertSaid(run(admin, "team region info hub"), "Range: 0, 0 to 2, 1");
        assertSaid(run(admin, "team region list"), "Hub - structure (6 chunks)");
        restart();
        admin = server.join("Admin", true);
        // The region is found after the restart by its far corner chunk 2,1, so it was saved with
        // its whole range.
        assertNotNull(plugin.getRegionManager().getRegionAt("world", 2, 1));
        // Deleting by HUB also ignores case, and the reply echoes the name as typed.
        assertSaid(run(admin, "team region delete HUB"), "Deleted region HUB");
        assertSaid(run(admin, "team region list"), "No admin regions exist yet");
    }

    @Test
    void spawnClaimForChunkAndSelection() {
        admin = server.join("Admin", true);
        // With no wand selection the command claims only the chunk the admin joined in, chunk 0,0.
        assertSaid(run(admin, "team claim spawn"), "Claimed chunk 0, 0 (world) as protected spawn land");
        // isSpawnClaim is checked with a Chunk here and with the claim object further down.
        assertTrue(plugin.getClaimManager().isSpawnClaim(block(0, 64, 0).getChunk()));
        assertSaid(run(admin, "team unclaim spawn"), "Removed protected spawn claim from 0, 0 (world)");
        assertNull(plugin.getClaimManager().getClaimAt("world", 0, 0));
        // Once both positions are set, claim and unclaim spawn act on the whole selection: 0..40
        // on both axes gives 3 by 3 = 9 chunks.
        select(admin, block(0, 63, 0), block(40, 63, 40));
        assertSaid(run(admin, "team claim spawn"), "New Spawn Claims: 9");
        assertTrue(plugin.getClaimManager().isSpawnClaim(plugin.getClaimManager().getClaimAt("world", 2, 2)));
        assertSaid(run(admin, "team unclaim spawn"), "Removed Spawn Claims: 9");
        // The count under SPAWN_CLAIM_ID dropping to 0 shows the unclaim released all nine chunks,
        // not just the admin's own.
        assertEquals(0, plugin.getClaimManager().getClaimCount(ClaimManager.SPAWN_CLAIM_ID));
    }

    @Test
    void landAndRegionWordsCompleteUnderTeam() {
        admin = server.join("Admin", true);
        // Bob joins without admin rights, so his completions show what an ordinary player is
        // offered.
        StandInPlayer bob = join("Bob");
        assertEquals(List.of("claim"), server.tabComplete(admin, "team cl"));
        assertEquals(List.of("spawn"), server.tabComplete(admin, "team claim s"));
        assertEquals(List.of("all"), server.tabComplete(admin, "team unclaim a"));
        assertEquals(List.of("create", "delete", "info", "list"), server.tabComplete(admin, "team region "));
        // Selecting the same block twice makes a one-chunk selection, enough to create a region
        // whose name then completes.
        select(admin, block(0, 63, 0), block(0, 63, 0));
        run(admin, "team region create Hub spawn");
        assertEquals(List.of("Hub"), server.tabComplete(admin, "team region info H"));
        // Region types come back in this fixed order, which is not alphabetical.
        assertEquals(List.of("spawn", "structure", "safezone"), server.tabComplete(admin, "team region create X s"));
        List<String> words = server.tabComplete(bob, "team ");
        // Without the region permission, region is missing from Bob's words and nothing completes
        // after it.
        assertTrue(words.containsAll(List.of("create", "help", "claim")) && !words.contains("region"));
        assertEquals(List.of(), server.tabComplete(bob, "team region "));
    }

    @Test
    void protectionInAnotherTeamsClaim() {
        reds();
        // The chest and sign are made with setType, which fires no placement event, so no
        // placement rule or automatic lock touches them.
        block(36, 64, 36).setType(Material.CHEST);
        block(38, 64, 38).setType(Material.OAK_SIGN);
        // 33,62,33 is in Reds land; Carl's break is cancelled and the refusal is his last message.
        assertTrue(carl.breakBlock(block(33, 62, 33)));
        assertEquals("You cannot break blocks in another team's territory.", last(carl));
        assertTrue(carl.placeBlock(block(33, 64, 33), Material.STONE));
        assertEquals("You cannot place blocks in another team's territory.", last(carl));
        assertTrue(carl.interact(Action.RIGHT_CLICK_BLOCK, block(38, 64, 38)));
        assertEquals("You cannot use signs in another team's territory.", last(carl));
        // False means the action went through: a member may break and an admin may place in Reds
        // land.
        assertFalse(bob.breakBlock(block(33, 62, 33)));
        assertFalse(admin.placeBlock(block(34, 64, 34), Material.STONE));
        // With no lock sign beside it the chest opens for an outsider, so container access in team
        // land rests on lock signs alone.
        assertFalse(carl.interact(Action.RIGHT_CLICK_BLOCK, block(36, 64, 36)), "containers follow lock signs in team land");
    }

    @Test
    void protectionInSpawnAndBuildProtectedRegion() {
        reds();
        // The admin stands in chunk 0,0, so the chest and sign at 2..3 below lie in spawn land.
        assertSaid(run(admin, "team claim spawn"), "Claimed chunk 0, 0");
        block(2, 64, 2).setType(Material.CHEST);
        block(3, 64, 3).setType(Material.OAK_SIGN);
        // Alice leads a team and is refused all the same: spawn rules do not depend on membership.
        assertTrue(alice.breakBlock(block(2, 62, 2)));
        assertEquals("You cannot break blocks in protected spawn land.", last(alice));
        assertTrue(alice.interact(Action.RIGHT_CLICK_BLOCK, block(2, 64, 2)));
        assertEquals("You cannot open containers in spawn.", last(alice));
        assertTrue(alice.interact(Action.RIGHT_CLICK_BLOCK, block(3, 64, 3)));
        assertEquals("You cannot use signs in spawn.", last(alice));
        // Admins pass the spawn container rule; the chest view that opens is closed before the
        // wand is used.
        assertFalse(admin.interact(Action.RIGHT_CLICK_BLOCK, block(2, 64, 2)));
        admin.closeInventory();
        // A one-block selection at 200,63,200 makes Ruins a single structure region over chunk
        // 12,12.
        select(admin, block(200, 63, 200), block(200, 63, 200));
        assertSaid(run(admin, "team region create Ruins structure"), "Created region Ruins");
        assertTrue(carl.placeBlock(block(200, 64, 200), Material.STONE));
        assertEquals("You cannot place blocks in Ruins.", last(carl));
        // 201,62,201 is in the same chunk, and the admin may break there.
        assertFalse(admin.breakBlock(block(201, 62, 201)));
    }

    @Test
    void explosionsEntitiesDoorsAndItemFrames() {
        reds();
        assertSaid(run(admin, "team claim spawn"), "Claimed chunk 0, 0");
        // The list must be mutable because the listener removes protected blocks from it in place;
        // the blocks lie in Reds land (chunk 2,2), the wild (chunk 3,3) and spawn (chunk 0,0).
        List<Block> blocks = new ArrayList<>(List.of(block(40, 62, 40), block(60, 62, 60), block(2, 62, 2)));
        fire(new EntityExplodeEvent(new StandInEntity.Tnt(at(40, 63, 40), null), at(40, 63, 40), blocks));
        assertEquals(List.of(block(60, 62, 60)), blocks);
        List<Block> bedBlast = new ArrayList<>(List.of(block(41, 62, 41), block(61, 62, 61)));
        // A block explosion is filtered the same way, leaving only 61,62,61 in chunk 3,3.
        fire(new BlockExplodeEvent(block(41, 63, 41), bedBlast));
        assertEquals(List.of(block(61, 62, 61)), bedBlast);
        StandInEntity.Mob zombie = new StandInEntity.Mob(at(2, 64, 2));
        // A mob changing a block or breaking a door in spawn is cancelled, while a door break in
        // the wild at chunk 3,3 is not.
        assertTrue(fire(new EntityChangeBlockEvent(zombie, block(2, 64, 2), Material.AIR)).isCancelled());
        assertTrue(fire(new EntityBreakDoorEvent(zombie, block(3, 64, 3))).isCancelled());
        assertFalse(fire(new EntityBreakDoorEvent(zombie, block(60, 64, 60))).isCancelled());
        // The frame hangs at 35,65,35, inside Reds land.
        StandInEntity.Frame frame = new StandInEntity.Frame(at(35, 65, 35));
        assertTrue(fire(new PlayerInteractEntityEvent(carl, frame, EquipmentSlot.HAND)).isCancelled());
        assertEquals("You cannot interact with item frames in another team's territory.", last(carl));
        // The arrow starts at 30,65,30, chunk 1,1, outside the claim, yet the break is cancelled
        // and Carl gets the message: the shooter counts as the breaker and the frame's chunk
        // decides.
        assertTrue(fire(new HangingBreakByEntityEvent(frame, new StandInEntity.ArrowImpl(at(30, 65, 30), carl))).isCancelled());
        assertEquals("You cannot break item frames in another team's territory.", last(carl));
        // A member breaking the frame directly is allowed.
        assertFalse(fire(new HangingBreakByEntityEvent(frame, bob)).isCancelled());
    }

    @Test
    void lockedSignsAndTheLockWrittenOnPlacement() {
        reds();
        block(36, 64, 36).setType(Material.CHEST);
        // Placing a sign beside the chest in her own land goes through and leaves a lock waiting
        // for that sign.
        assertFalse(alice.placeBlock(block(36, 64, 37), Material.OAK_SIGN));
        // Whatever Alice types, this first edit of the placed sign is replaced by the [Locked]
        // header and her name.
        alice.editSign(block(36, 64, 37), "my", "stuff");
        assertEquals("Sign locked automatically for Alice.", last(alice));
        assertEquals("[Locked]", line(block(36, 64, 37), 0));
        assertEquals("Alice", line(block(36, 64, 37), 1));
        // Bob is Alice's teammate but is not named, so the lock keeps him out.
        assertTrue(bob.interact(Action.RIGHT_CLICK_BLOCK, block(36, 64, 36)));
        assertEquals("This storage is locked. Only the players named on the sign can open it.", last(bob));
        assertFalse(alice.interact(Action.RIGHT_CLICK_BLOCK, block(36, 64, 36)));
        alice.closeInventory();
        // This sign is made with setType, so its typed lines stand as written.
        block(40, 64, 40).setType(Material.BARREL);
        block(40, 65, 40).setType(Material.OAK_SIGN);
        // A lower-case header and an upper-case name still count, and the name may sit on the
        // third line with the second blank: teamless Carl opens the barrel while Bob cannot.
        alice.editSign(block(40, 65, 40), "[locked]", "", "CARL");
        assertTrue(bob.interact(Action.RIGHT_CLICK_BLOCK, block(40, 64, 40)));
        assertFalse(carl.interact(Action.RIGHT_CLICK_BLOCK, block(40, 64, 40)));
    }

    @Test
    void teamAccessSignOpensTeamInfo() {
        reds();
        // The placed sign has no container beside it; typing team on its first line turns it into
        // a [Team] sign.
        alice.placeBlock(block(34, 64, 34), Material.OAK_SIGN);
        alice.editSign(block(34, 64, 34), "team");
        assertEquals("This sign now opens your team menu.", last(alice));
        assertEquals("[Team]", line(block(34, 64, 34), 0));
        // Using the sign is cancelled and a menu opens instead: a member gets the team menu with a
        // Back to Menu arrow in slot 22.
        assertTrue(bob.interact(Action.RIGHT_CLICK_BLOCK, block(34, 64, 34)));
        assertTrue(bob.describeOpenInventory().contains("22: ARROW \"Back to Menu\""));
        assertTrue(carl.interact(Action.RIGHT_CLICK_BLOCK, block(34, 64, 34)));
        // An outsider gets a view with the team's book in slot 13 and a Close arrow in slot 22.
        assertTrue(carl.describeOpenInventory().contains("13: BOOK \"Reds\""));
        assertTrue(carl.describeOpenInventory().contains("22: ARROW \"Close\""));
    }

    @Test
    void publicSignHeadersStayUsable() {
        reds();
        block(34, 64, 34).setType(Material.OAK_SIGN);
        // The header is matched after trimming spaces, so [Sell] counts as public and Carl may use
        // the sign in Reds land.
        alice.editSign(block(34, 64, 34), " [Sell] ", "16 iron");
        assertFalse(carl.interact(Action.RIGHT_CLICK_BLOCK, block(34, 64, 34)));
        block(35, 64, 35).setType(Material.OAK_SIGN);
        alice.editSign(block(35, 64, 35), "[Shop]");
        // [Shop] is not treated as public, so Carl's use is cancelled.
        assertTrue(carl.interact(Action.RIGHT_CLICK_BLOCK, block(35, 64, 35)));
    }

    @Test
    void roleExperienceForMinersLumberjacksAndFarmers() {
        reds();
        StandInPlayer dan = join("Dan");
        TeamManager tm = plugin.getTeamManager();
        // Carl and Dan join Reds so each gathering role has a holder, while Alice stays leader
        // without one.
        tm.addMemberToTeam(reds, carl.getUniqueId(), false);
        tm.addMemberToTeam(reds, dan.getUniqueId(), false);
        tm.setMemberRole(reds, bob.getUniqueId(), TeamRole.MINER);
        tm.setMemberRole(reds, carl.getUniqueId(), TeamRole.LUMBERJACK);
        tm.setMemberRole(reds, dan.getUniqueId(), TeamRole.FARMER);
        int xp = reds.getExperience();
        // All gathering happens around block 100, chunk 6,6, outside any claim.
        block(100, 62, 100).setType(Material.IRON_ORE);
        bob.breakBlock(block(100, 62, 100));
        bob.breakBlock(block(101, 62, 101));
        block(102, 64, 102).setType(Material.OAK_LOG);
        carl.breakBlock(block(102, 64, 102));
        block(103, 64, 103).setType(Material.WHEAT);
        dan.breakBlock(block(103, 64, 103));
        // Expected gains: 3 for the ore, 1 for the plain block at 101,62,101 and 2 for the log;
        // the unripe wheat adds nothing.
        assertEquals(xp + 3 + 1 + 2, reds.getExperience(), "an unripe crop earns nothing");
        block(104, 64, 104).setType(Material.WHEAT);
        // Wheat pays only at its maximum age, so the block data is aged before Dan breaks it for 2
        // more.
        Ageable ripe = (Ageable) block(104, 64, 104).getBlockData();
        ripe.setAge(ripe.getMaximumAge());
        block(104, 64, 104).setBlockData(ripe);
        dan.breakBlock(block(104, 64, 104));
        // Alice's break adds nothing because the leader holds no gathering role.
        alice.breakBlock(block(105, 62, 105));
        assertEquals(xp + 3 + 1 + 2 + 2, reds.getExperience(), "the leader is no miner");
        // The test ticks once before checking the XP notices, which reach the whole team, so Alice
        // sees the farmer's gain.
        server.tick(1);
        assertSaid(bob.received(), "Team XP +3 (miner gathered ore)");
        assertSaid(alice.received(), "Team XP +2 (farmer harvested crops)");
    }

    @Test
    void combatInSpawnPvpFreeRegionsAndBetweenTeammates() {
        reds();
        // Bob and Alice share a team, so the hit is cancelled until friendly fire is switched on.
        assertTrue(bob.attack(alice));
        assertEquals("Friendly fire is disabled for your team.", last(bob));
        plugin.getTeamManager().setFriendlyFireEnabled(reds, true);
        assertFalse(bob.attack(alice));
        // Carl has no team and Alice stands in Reds land: team land itself does not stop PvP.
        assertFalse(carl.attack(alice));
        // Carl moves into chunk 0,0 before the admin claims it as spawn.
        carl.teleport(at(5, 64, 5));
        assertSaid(run(admin, "team claim spawn"), "Claimed chunk 0, 0");
        // An attacker standing in spawn is refused, and so is an attacker outside hitting a victim
        // in spawn.
        assertTrue(carl.attack(alice));
        assertEquals("PvP is disabled in protected spawn land.", last(carl));
        assertTrue(alice.attack(carl), "a victim in spawn is shielded");
        // Blocks 64..90 give chunks 4..5 on each axis, so 70,64,70 lies inside Arena.
        select(admin, block(64, 63, 64), block(90, 63, 90));
        assertSaid(run(admin, "team region create Arena pvpfree"), "Created region Arena");
        carl.teleport(at(70, 64, 70));
        // Bob stands far off in chunk 12,12; the shot is still refused because the shooter stands
        // in Arena.
        bob.teleport(at(200, 64, 200));
        assertTrue(carl.shoot(bob));
        assertEquals("PvP is disabled in Arena.", last(carl));
    }

    @Test
    void joinWelcomeAndFirstJoinLines() {
        carl = join("Carl");
        assertSaid(carl.received(), "Welcome to the server, Carl!");
        server.quit(carl);
        // The welcome is not repeated after the restart, so the record of first joins is saved.
        restart();
        carl = join("Carl");
        assertFalse(carl.received().stream().anyMatch(l -> l.contains("Welcome to the server")), "first-join lines repeat");
        TeamManager tm = plugin.getTeamManager();
        tm.createTeam(carl.getUniqueId(), "Blues", tm.resolveRealm(carl.getWorld()));
        server.quit(carl);
        carl = join("Carl");
        // A returning member's first two lines are the welcome back and the team name, in that
        // order.
        assertEquals(List.of("Welcome back, Carl", "Team: Blues"), carl.received().subList(0, 2));
    }

    @Test
    void enterAndLeaveMessagesOnChunkBorders() {
        reds();
        assertSaid(run(admin, "team claim spawn"), "Claimed chunk 0, 0");
        select(admin, block(64, 63, 64), block(90, 63, 90));
        run(admin, "team region create Arena pvpfree");
        List<String> seen = new ArrayList<>();
        // Each step records the lines Carl got for that one move, joined by a slash, or an empty
        // string when none came.
        for (int x : new int[] {20, 40, 45, 70, 80, 100, 5}) {
            int before = carl.received().size();
            carl.moveTo(at(x, 64, x));
            seen.add(String.join(" / ", carl.received().subList(before, carl.received().size())));
        }
        // Carl starts in spawn chunk 0,0; 20 leaves it for chunk 1, 40 enters Reds chunk 2, 45
        // stays there, 70 reaches Arena in chunk 4 with the enter line before the leave line, 80
        // stays in Arena, 100 leaves it and 5 returns to spawn.
        assertEquals(List.of("You have left Spawn.", "You have entered Reds's base.", "",
                "You have entered Arena. / You have left Reds's base.", "", "You have left Arena.",
                "You have entered Spawn."), seen);
    }

    @Test
    void prefixSyncOnWorldChangeInPerWorldRealmMode() throws Exception {
        Path config = dir.resolve("plugins/TeamX/config.yml");
        // The config is edited on disk and the server restarted, so per-world realm mode is read
        // at start.
        Files.writeString(config, Files.readString(config).replace("realm-mode: global", "realm-mode: per-world"));
        restart();
        alice = join("Alice");
        TeamManager tm = plugin.getTeamManager();
        assertTrue(tm.createTeam(alice.getUniqueId(), "Reds", tm.resolveRealm(alice.getWorld())));
        // Creating the team writes the Reds meta node for Alice through LuckPerms.
        assertTrue(StandInLuckPerms.nodes(alice.getUniqueId()).contains("meta.teamx-team.Reds"));
        alice.teleport(new Location(server.getWorld("world_nether"), 0.5, 64, 0.5));
        // In the nether, a different realm under per-world mode, her nodes are cleared; back in
        // the overworld the Reds node returns.
        assertEquals(List.of(), StandInLuckPerms.nodes(alice.getUniqueId()));
        alice.teleport(at(0.5, 64, 0.5));
        assertTrue(StandInLuckPerms.nodes(alice.getUniqueId()).contains("meta.teamx-team.Reds"));
    }
}
