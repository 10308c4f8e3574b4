package com.dorrenex;

import com.dorrenex.managers.TeamManager;
import com.dorrenex.models.Team;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.Sign;
import org.bukkit.block.sign.Side;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.inventory.ItemStack;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import standin.StandInPlayer;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** The land the protection tests share, and their small helpers. */
abstract class ProtectionBaseTest extends ServerTest {

    // --- shared set-up: Alice leads Reds and claims chunk 2,2 (blocks 32..47); Bob is a member; Carl has no team ---

    protected StandInPlayer alice, bob, carl, admin;
    protected Team reds;

    protected void reds() {
        alice = join("Alice");
        bob = join("Bob");
        carl = join("Carl");
        admin = server.join("Admin", true);
        TeamManager tm = plugin.getTeamManager();
        assertTrue(tm.createTeam(alice.getUniqueId(), "Reds", tm.resolveRealm(alice.getWorld())));
        reds = tm.getTeamByPlayer(alice);
        assertTrue(tm.addMemberToTeam(reds, bob.getUniqueId(), false));
        alice.teleport(at(40, 64, 40));
        assertSaid(run(alice, "team claim"), "Chunk claimed");
    }

    protected Location at(double x, double y, double z) {
        return new Location(server.getWorld("world"), x, y, z);
    }

    protected Block block(int x, int y, int z) {
        return server.getWorld("world").getBlockAt(x, y, z);
    }

    protected <E extends Event> E fire(E event) {
        server.getPluginManager().callEvent(event);
        return event;
    }

    protected static String last(StandInPlayer p) {
        return p.received().isEmpty() ? "" : p.received().get(p.received().size() - 1);
    }

    /** The admin selects chunks with the wand: left click on the first block, right click on the second. */
    protected void select(StandInPlayer p, Block from, Block to) {
        p.getInventory().setItemInMainHand(new ItemStack(Material.WOODEN_SHOVEL));
        p.interact(Action.LEFT_CLICK_BLOCK, from);
        p.interact(Action.RIGHT_CLICK_BLOCK, to);
    }

    protected static String line(Block sign, int i) {
        return PlainTextComponentSerializer.plainText().serialize(((Sign) sign.getState()).getSide(Side.FRONT).line(i));
    }
}
