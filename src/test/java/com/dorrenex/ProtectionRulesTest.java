/*
 * Checks the rules the protection jobs rest on: refusals of region commands, the permissions wand
 * use and spawn claims need, spawn claims skipping team land, how lock and team signs are read,
 * config switches that turn protections off, and combat exceptions for admins, arrows and region
 * types. Each test starts from reds(), with Reds owning chunk 2,2, and reads a true result from a
 * player action as a cancelled action.
 */
package com.dorrenex;

import java.nio.file.Files;
import java.nio.file.Path;

import com.dorrenex.models.TeamRole;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Sign;
import org.bukkit.block.sign.Side;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The rules, branches and refusals the protection jobs rest on. */
class ProtectionRulesTest extends ProtectionBaseTest {

    @Test
    void regionCreateRefusals() {
        reds();
        // Even listing regions needs teamx.region.admin, which Bob lacks.
        assertSaid(run(bob, "team region list"), "You need permission teamx.region.admin");
        // Name and type are checked before the selection, so these refusals come while no wand
        // positions are set.
        assertSaid(run(admin, "team region create bad-name spawn"), "Region names may only contain");
        assertSaid(run(admin, "team region create Hub castle"), "Unknown region type");
        assertSaid(run(admin, "team region create Hub spawn"), "You must set both wand positions first");
        select(admin, block(0, 63, 0), block(20, 63, 20));
        // A new left click after a full selection leaves only position 1, so create asks for both
        // again.
        admin.interact(Action.LEFT_CLICK_BLOCK, block(0, 63, 0));
        assertSaid(run(admin, "team region create Hub spawn"), "You must set both wand positions first");
        admin.teleport(new Location(server.getWorld("world_nether"), 0.5, 64, 0.5));
        // Position 2 taken in the nether is refused at once and again when creating.
        admin.interact(Action.RIGHT_CLICK_AIR, null);
        assertEquals("Selection corners must be in the same world.", last(admin));
        assertSaid(run(admin, "team region create Hub spawn"), "Selection corners must be in the same world");
        select(admin, block(0, 63, 0), block(20, 63, 20));
        // safe_zone is read as the safezone type.
        assertSaid(run(admin, "team region create Hub safe_zone"), "Created region Hub. Type: safezone");
        // Names clash without regard to case.
        assertSaid(run(admin, "team region create hub spawn"), "A region named hub already exists");
        select(admin, block(20, 63, 20), block(40, 63, 40));
        // Chunks 1..2 overlap Hub's chunks 0..1, so creation is refused; nopvp passed the type
        // check, which runs first.
        assertSaid(run(admin, "team region create Arena nopvp"), "Your selection overlaps region Hub");
        assertSaid(run(admin, "team region info Nope"), "No region named Nope exists");
        assertSaid(run(admin, "team region delete Nope"), "No region named Nope exists");
    }

    @Test
    void wandNeedsItsPermissionAndTheShovel() {
        reds();
        bob.getInventory().setItemInMainHand(new ItemStack(Material.WOODEN_SHOVEL));
        // The shovel alone does nothing without teamx.spawn.wand: the click is not cancelled and
        // no position is set.
        assertFalse(bob.interact(Action.LEFT_CLICK_BLOCK, block(5, 63, 5)));
        assertTrue(bob.received().stream().noneMatch(l -> l.contains("Position")));
        bob.setPermission("teamx.spawn.wand", true);
        bob.interact(Action.LEFT_CLICK_BLOCK, block(5, 63, 5));
        assertEquals("Position 1 set to chunk 0, 0 in world.", last(bob));
        // The admin holds no shovel, so the click passes through.
        assertFalse(admin.interact(Action.LEFT_CLICK_BLOCK, block(5, 63, 5)), "no shovel in hand");
        // Claiming and unclaiming spawn each need their own permission besides the wand's.
        assertSaid(run(bob, "team claim spawn"), "You need permission teamx.spawn.claim");
        assertSaid(run(bob, "team unclaim spawn"), "You need permission teamx.spawn.unclaim");
    }

    @Test
    void spawnClaimsLeaveTeamLandAlone() {
        reds();
        admin.teleport(at(40, 64, 40));
        // Standing in Reds chunk 2,2, the admin can neither claim it as spawn nor unclaim it.
        assertSaid(run(admin, "team claim spawn"), "This chunk is already claimed by Reds");
        assertSaid(run(admin, "team unclaim spawn"), "This chunk is not claimed as protected spawn land");
        select(admin, block(40, 63, 40), block(40, 63, 40));
        // A one-chunk selection on team land is refused with the blocked count.
        assertSaid(run(admin, "team claim spawn"), "because 1 chunk(s) are already owned by teams");
        // Chunks 1..2 on both axes give 4; chunk 2,2 is Reds', so 3 become spawn and only those 3
        // are removed, leaving Reds' claim in place.
        select(admin, block(20, 63, 20), block(40, 63, 40));
        assertSaid(run(admin, "team claim spawn"), "Blocked By Team Claims: 1");
        assertSaid(run(admin, "team unclaim spawn"), "Removed Spawn Claims: 3");
        assertEquals(reds.getId(), plugin.getClaimManager().getClaimAt("world", 2, 2).getTeamId());
    }

    @Test
    void lockSignRules() {
        reds();
        // a lock on either half of a double chest guards both; a bare header is no lock
        block(36, 64, 36).setType(Material.CHEST);
        block(37, 64, 36).setType(Material.CHEST);
        // The sign touches only the half at 37, yet the test opens the half at 36.
        block(38, 64, 36).setType(Material.OAK_SIGN);
        alice.editSign(block(38, 64, 36), "[Locked]");
        // With only the header, Carl still opens the chest.
        assertFalse(carl.interact(Action.RIGHT_CLICK_BLOCK, block(36, 64, 36)));
        carl.closeInventory();
        alice.editSign(block(38, 64, 36), "[Locked]", "alice");
        // Naming alice in lower case makes it a lock, and Carl is kept out.
        assertTrue(carl.interact(Action.RIGHT_CLICK_BLOCK, block(36, 64, 36)));
        assertFalse(admin.interact(Action.RIGHT_CLICK_BLOCK, block(36, 64, 36)), "admins pass locks");
        // the pending lock is for the placed sign only: editing another sign first drops it
        block(33, 64, 33).setType(Material.BARREL);
        // This sign is made with setType, so editing it is an edit of a sign other than the one
        // just placed.
        block(40, 64, 40).setType(Material.OAK_SIGN);
        alice.placeBlock(block(33, 65, 33), Material.OAK_SIGN);
        alice.editSign(block(40, 64, 40), "hello");
        alice.editSign(block(33, 65, 33), "mine");
        assertEquals("mine", line(block(33, 65, 33), 0));
        // outside claimed land lock signs are not consulted
        block(100, 64, 100).setType(Material.CHEST);
        block(100, 65, 100).setType(Material.OAK_SIGN);
        alice.editSign(block(100, 65, 100), "[Locked]", "Alice");
        // Chunk 6,6 is unclaimed, so the lock naming Alice does not stop Carl.
        assertFalse(carl.interact(Action.RIGHT_CLICK_BLOCK, block(100, 64, 100)));
    }

    @Test
    void teamSignOnlyInOwnLand() {
        reds();
        block(34, 64, 34).setType(Material.OAK_SIGN);
        // Carl has no team, so Reds land is not his own and the edit is cancelled.
        assertTrue(carl.editSign(block(34, 64, 34), "[Team]"));
        assertEquals("You can only place a [Team] sign in your own claimed land.", last(carl));
        block(100, 64, 100).setType(Material.OAK_SIGN);
        // Even Alice is refused on unclaimed chunk 6,6.
        assertTrue(alice.editSign(block(100, 64, 100), "[team]"));
        // a team sign on land no team owns opens the team-setup menu
        ((Sign) block(100, 64, 100).getState()).getSide(Side.FRONT).line(0, Component.text("[Team]"));
        // Teamless Carl uses the sign and gets the menu offering Create Team.
        assertTrue(carl.interact(Action.RIGHT_CLICK_BLOCK, block(100, 64, 100)));
        assertTrue(carl.describeOpenInventory().contains("\"Create Team\""));
    }

    @Test
    void protectionSwitchesInConfig() throws Exception {
        Path config = dir.resolve("plugins/TeamX/config.yml");
        // The edit turns off block-break, chest-access and protection-enabled; the restart loads
        // it before reds() runs.
        Files.writeString(config, Files.readString(config).replace("block-break: true", "block-break: false")
                .replace("chest-access: true", "chest-access: false").replace("protection-enabled: true", "protection-enabled: false"));
        restart();
        reds();
        plugin.getTeamManager().setMemberRole(reds, bob.getUniqueId(), TeamRole.MINER);
        int xp = reds.getExperience();
        assertFalse(carl.breakBlock(block(33, 62, 33)), "break protection off");
        // Placing stays guarded because its own switch is untouched.
        assertTrue(carl.placeBlock(block(33, 64, 33), Material.STONE), "place protection stays on");
        assertFalse(bob.breakBlock(block(100, 62, 100)));
        // Bob, a miner, breaks a plain block outside any claim for 1 XP, so role experience does
        // not depend on these switches.
        assertEquals(xp + 1, reds.getExperience(), "role experience still counts");
        run(admin, "team claim spawn");
        // With these switches off, placing in spawn goes through.
        assertFalse(carl.placeBlock(block(2, 64, 2), Material.STONE), "spawn protection off");
        block(36, 64, 36).setType(Material.CHEST);
        block(36, 65, 36).setType(Material.OAK_SIGN);
        alice.editSign(block(36, 65, 36), "[Locked]", "Alice");
        // The lock naming only Alice no longer stops Carl.
        assertFalse(carl.interact(Action.RIGHT_CLICK_BLOCK, block(36, 64, 36)), "chest access protection off");
    }

    @Test
    void combatRules() {
        reds();
        StandInPlayer dan = join("Dan");
        plugin.getTeamManager().addMemberToTeam(reds, dan.getUniqueId(), false);
        // The arrow is counted as Bob's hit, so friendly fire stops it.
        assertTrue(bob.shoot(dan), "arrows count as the shooter's hits");
        assertEquals("Friendly fire is disabled for your team.", last(bob));
        run(admin, "team claim spawn");
        bob.teleport(at(100, 64, 100));
        // The admin is in spawn chunk 0,0 and Bob in the wild; admin rights do not lift the spawn
        // rule for the attacker.
        assertTrue(admin.attack(bob), "admins keep the attacker's spawn rule");
        assertEquals("PvP is disabled in protected spawn land.", last(admin));
        EntityDamageEvent fall = new EntityDamageEvent(carl, DamageCause.FALL, 3);
        server.getPluginManager().callEvent(fall);
        // Carl never left chunk 0,0, so even a fall of 3 damage is cancelled.
        assertTrue(fall.isCancelled(), "a player in spawn takes no damage at all");
        select(admin, block(64, 63, 64), block(90, 63, 90));
        run(admin, "team region create Arena pvpfree");
        admin.teleport(at(70, 64, 70));
        // From inside Arena the admin's hit goes through, as admins pass PvP-free regions.
        assertFalse(admin.attack(bob), "but skip the region rule");
        select(admin, block(200, 63, 200), block(200, 63, 200));
        run(admin, "team region create Ruins structure");
        // Carl at 200,64,200 stands in the Ruins chunk 12,12.
        carl.teleport(at(200, 64, 200));
        assertFalse(carl.attack(bob), "structure regions allow PvP");
    }
}
