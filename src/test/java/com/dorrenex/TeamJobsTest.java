package com.dorrenex;

import com.dorrenex.echest.AdminEchestHolder;
import com.dorrenex.echest.TeamEchestHolder;
import com.dorrenex.gui.TeamGuiHolder;
import com.dorrenex.team.Role;
import com.dorrenex.team.Team;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

import static org.junit.jupiter.api.Assertions.*;

/** One test a job of the "team" generation, driven through commands, clicks and events. */
class TeamJobsTest extends ServerTest {

    /**
     * Plugin data folder inside the test server directory; config.yml, messages.yml and the
     * per-team files under data/ are checked here.
     */
    private Path data() {
        return dir.resolve("plugins/TeamX");
    }

    private Team team(String name) {
        return TeamX.get().teams().teamByName(name);
    }

    /** The lines a player got since {@code mark} (a size of received()). */
    private static List<String> since(StandInPlayer p, int mark) {
        // Slicing received() from a size taken before an action limits a check to lines that
        // arrived after it, so an earlier reply with the same text cannot satisfy it; copyOf keeps
        // the result fixed while more lines arrive.
        return List.copyOf(p.received().subList(mark, p.received().size()));
    }

    private static InventoryHolder top(StandInPlayer p) {
        return p.getOpenInventory().getTopInventory().getHolder();
    }

    private static TeamGuiHolder.Page page(StandInPlayer p) {
        // The cast throws ClassCastException when the top inventory has another holder, such as a
        // team chest, so call it only while a team GUI is open.
        return ((TeamGuiHolder) top(p)).page();
    }

    private static String plain(Component c) {
        return PlainTextComponentSerializer.plainText().serialize(c);
    }

    /** Alice owns Reds, Bob is a member. */
    private StandInPlayer[] redsWithBob() {
        // Bob must accept the invite himself; afterwards Alice is the owner and Bob is a plain
        // member, the setup several tests build on.
        StandInPlayer alice = join("Alice"), bob = join("Bob");
        run(alice, "team create Reds");
        run(alice, "team invite Bob");
        run(bob, "team accept");
        return new StandInPlayer[] {alice, bob};
    }

    /**
     * Both config files exist before any command is run. Shutting down while Alice still has the
     * team chest open must still write her diamonds to reds.yml, and the next start then reports
     * one loaded team instead of zero.
     */
    @Test
    void startWritesFilesLogsAndStopSavesOpenChests() throws Exception {
        assertTrue(Files.exists(data().resolve("config.yml")) && Files.exists(data().resolve("messages.yml")));
        assertTrue(server.output().contains("[TeamX] INFO: TeamX v1.0.0 enabled. 0 team(s) loaded."));
        assertTrue(server.output().contains("[TeamX] INFO: TeamX ready."));
        StandInPlayer alice = join("Alice");
        run(alice, "team create Reds");
        run(alice, "team echest");
        alice.place(0, new ItemStack(Material.DIAMOND, 7));
        server.shutdown();
        assertTrue(Files.readString(data().resolve("data/reds.yml")).contains("DIAMOND"));
        server = null;
        start();
        assertTrue(server.output().contains("[TeamX] INFO: TeamX v1.0.0 enabled. 1 team(s) loaded."));
    }

    @Test
    void createWritesTheTeamFileAndTheTeamIsBackAfterARestart() {
        StandInPlayer alice = join("Alice");
        assertSaid(run(alice, "team create Reds"), "Team Reds created.");
        assertTrue(Files.exists(data().resolve("data/reds.yml")));
        restart();
        // The team is looked up as "REDS" though it was created as "Reds", so lookup ignores case
        // while displayName keeps the typed casing. A fresh join of Alice after the restart must
        // resolve to the same reloaded Team.
        Team reds = team("REDS");
        assertEquals("Reds", reds.displayName());
        assertSame(reds, plugin.teams().teamOf(join("Alice")));
    }

    @Test
    void panelAndSettingsButtons() {
        StandInPlayer[] ab = redsWithBob();
        StandInPlayer alice = ab[0], bob = ab[1];
        Team reds = team("reds");
        run(alice, "team");
        assertEquals(TeamGuiHolder.Page.MAIN, page(alice));
        // The mark is taken before three main-page clicks. Slots 10, 14 and 19 must between them
        // report the missing home, switch Alice's team chat on and show the owner's name.
        int m = alice.received().size();
        alice.click(10);
        alice.click(14);
        alice.click(19);
        assertSaid(since(alice, m), "no home set");
        assertTrue(plugin.chat().isToggled(alice.getUniqueId()));
        assertSaid(since(alice, m), "Owner: Alice");
        run(alice, "team");
        // Slot 12 on the main page replaces the GUI with the shared team chest, whose holder is a
        // TeamEchestHolder.
        alice.click(12);
        assertInstanceOf(TeamEchestHolder.class, top(alice));
        run(alice, "team");
        alice.click(16);
        assertEquals(TeamGuiHolder.Page.SETTINGS, page(alice));
        // Slot 10 on SETTINGS only has to change the stored colour to something different, so the
        // old value is kept for the comparison. Slot 12 then turns friendly fire on, since a new
        // team starts with it off.
        String color = reds.color();
        alice.click(10);
        assertNotEquals(color, reds.color());
        alice.click(12);
        assertTrue(reds.friendlyFire());
        // Slot 22 asks for confirmation, and slot 15 on CONFIRM cancels back to SETTINGS. Once
        // slot 4 has left SETTINGS, the same pair of clicks ends on MAIN, so cancelling returns to
        // whichever page opened the confirm.
        alice.click(22);
        assertEquals(TeamGuiHolder.Page.CONFIRM, page(alice));
        alice.click(15);
        assertEquals(TeamGuiHolder.Page.SETTINGS, page(alice));
        alice.click(4);
        alice.click(22);
        alice.click(15);
        assertEquals(TeamGuiHolder.Page.MAIN, page(alice));
        m = alice.received().size();
        // The settings page is reopened before each prompt button; slots 14 and 16 reply with the
        // rename and description command syntax.
        run(alice, "team settings");
        alice.click(14);
        run(alice, "team settings");
        alice.click(16);
        assertSaid(since(alice, m), "/team rename <name>");
        assertSaid(since(alice, m), "/team description <text>");
        // For a plain member, slot 22 on the main page leaves the team after that single click,
        // with no confirm page in between.
        run(bob, "team");
        bob.click(22);
        assertNull(plugin.teams().teamOf(bob));
        run(alice, "team settings");
        // For the owner, slot 22 on SETTINGS opens CONFIRM and slot 11 there accepts, disbanding
        // Reds so the name lookup finds nothing.
        alice.click(22);
        alice.click(11);
        assertNull(team("reds"));
    }

    @Test
    void inviteAcceptDenyLeave() {
        StandInPlayer alice = join("Alice"), bob = join("Bob");
        run(alice, "team create Reds");
        assertSaid(run(alice, "team invite Bob"), "Invited Bob");
        // Denying uses up the invite, so the accept that follows has nothing to accept and a
        // second invite is needed before Bob can join.
        assertSaid(run(bob, "team deny"), "declined");
        assertSaid(run(bob, "team accept"), "no pending invite");
        run(alice, "team invite Bob");
        assertSaid(run(bob, "team accept"), "You joined team Reds.");
        assertEquals(Role.MEMBER, team("reds").role(bob.getUniqueId()));
        assertSaid(run(bob, "team leave"), "You left team Reds.");
        assertFalse(team("reds").isMember(bob.getUniqueId()));
    }

    @Test
    void kickOnlineAndOfflineAndPromoteDemote() {
        StandInPlayer[] ab = redsWithBob();
        StandInPlayer alice = ab[0], bob = ab[1], carol = join("Carol");
        run(alice, "team invite Carol");
        run(carol, "team accept");
        // Promotion to Officer is what lets Bob kick Carol, who is a plain member.
        assertSaid(run(alice, "team promote Bob"), "Bob is now Officer");
        assertEquals(Role.OFFICER, team("reds").role(bob.getUniqueId()));
        assertSaid(run(bob, "team kick Carol"), "You removed Carol");
        run(alice, "team invite Carol");
        run(carol, "team accept");
        // Carol quits before the second kick, so the owner can kick an offline member, and the
        // lower-case "carol" still matches her.
        server.quit(carol);
        assertSaid(run(alice, "team kick carol"), "You removed Carol");
        assertFalse(team("reds").isMember(carol.getUniqueId()));
        assertSaid(run(alice, "team demote Bob"), "Bob is now Member");
        assertEquals(Role.MEMBER, team("reds").role(bob.getUniqueId()));
    }

    @Test
    void homeWarmupTeleportsAndIsCancelledByMoveOrDamage() {
        StandInPlayer alice = join("Alice"), carol = join("Carol");
        run(alice, "team create Reds");
        run(alice, "team sethome");
        Location home = team("reds").home().clone();
        Location away = new Location(home.getWorld(), 20, 64, 20);
        alice.moveTo(away);
        // The warmup is announced as 3 seconds. At 20 ticks a second that is 60 ticks, so 61 ticks
        // let the countdown reach "in 1" on the action bar and the teleport land exactly on the
        // saved home.
        assertSaid(run(alice, "team home"), "in 3 seconds");
        int m = alice.received().size();
        server.tick(61);
        assertSaid(since(alice, m), "(action bar) Teleporting to Reds home in 1");
        assertSaid(since(alice, m), "Teleported to the Reds home.");
        assertEquals(0, alice.getLocation().distanceSquared(home), 0.001);
        // A two-block move, from x 20 to x 22, during the warmup cancels it by the next tick,
        // before any teleport happens.
        alice.moveTo(away);
        run(alice, "team home");
        alice.moveTo(new Location(home.getWorld(), 22, 64, 20));
        server.tick(1);
        assertFalse(plugin.homes().isPending(alice.getUniqueId()));
        run(alice, "team home");
        // A hit from Carol ends the warmup with no tick needed. The 80 further ticks, well past
        // the 60-tick warmup, show that no teleport fires afterwards.
        carol.attack(alice);
        assertFalse(plugin.homes().isPending(alice.getUniqueId()));
        server.tick(80);
        assertNotEquals(0, alice.getLocation().distanceSquared(home), 0.001);
        assertSaid(run(alice, "team delhome"), "Team home removed.");
        assertNull(team("reds").home());
    }

    @Test
    void echestIsOneLiveChestSavedAndBackAfterRestart() throws Exception {
        StandInPlayer[] ab = redsWithBob();
        StandInPlayer alice = ab[0], bob = ab[1];
        run(alice, "team echest");
        run(bob, "team echest");
        // Both members get the very same Inventory object, so what Alice places in slot 3 is seen
        // by Bob at once.
        assertSame(alice.getOpenInventory().getTopInventory(), bob.getOpenInventory().getTopInventory());
        alice.place(3, new ItemStack(Material.NETHERITE_INGOT, 2));
        assertEquals(Material.NETHERITE_INGOT, bob.getOpenInventory().getTopInventory().getItem(3).getType());
        // Closing the chest writes reds.yml, and the restart then puts both ingots back in the
        // same slot.
        alice.closeInventory();
        assertTrue(Files.readString(data().resolve("data/reds.yml")).contains("NETHERITE_INGOT"));
        restart();
        StandInPlayer alice2 = join("Alice");
        run(alice2, "team echest");
        assertEquals(2, alice2.getOpenInventory().getTopInventory().getItem(3).getAmount());
    }

    @Test
    void adminEchestIsReadOnlyAndScanFindsMaterialAndDisplayName() {
        StandInPlayer alice = join("Alice"), admin = server.join("Admin", true);
        run(alice, "team create Reds");
        run(alice, "team echest");
        ItemStack sword = new ItemStack(Material.DIAMOND_SWORD);
        ItemMeta meta = sword.getItemMeta();
        meta.displayName(Component.text("Excalibur"));
        sword.setItemMeta(meta);
        alice.place(0, sword);
        assertSaid(run(admin, "team admin echest Reds"), "(read-only)");
        assertInstanceOf(AdminEchestHolder.class, top(admin));
        // Here place answers true while slot 5 of the team chest stays empty, so the admin's edit
        // is cancelled and the admin view is read-only.
        assertTrue(admin.place(5, new ItemStack(Material.DIAMOND)));
        assertNull(alice.getOpenInventory().getTopInventory().getItem(5));
        // Scan matches a whole material name or part of a display name: "diamond_sword" hits by
        // material and "excal" by the name Excalibur. "diamond" matches neither the DIAMOND_SWORD
        // material nor the name, because the admin's diamond never got in.
        assertSaid(run(admin, "team admin echest scan diamond_sword"), "- Reds: 1");
        assertSaid(run(admin, "team admin echest scan excal"), "- Reds: 1");
        assertSaid(run(admin, "team admin echest scan diamond"), "No team chest holds Diamond");
    }

    @Test
    void teamChatToggleAndTcAndChatSubcommand() {
        StandInPlayer[] ab = redsWithBob();
        StandInPlayer alice = ab[0], bob = ab[1], carol = join("Carol");
        assertSaid(run(alice, "team chat"), "Team chat on");
        // Counts are marked for Bob and for Carol, who is in no team; Carol's count must not move,
        // so toggled chat reaches teammates only.
        int b = bob.received().size(), c = carol.received().size();
        alice.chat("secret plan");
        assertSaid(since(bob, b), "[Team] Alice: secret plan");
        assertEquals(c, carol.received().size());
        assertSaid(run(alice, "team chat"), "Team chat off");
        // With text after them, "team chat" and "tc" each send one team message without toggling,
        // as the later bare "tc" switching chat on shows.
        assertSaid(run(bob, "team chat hi all"), "[Team] Bob: hi all");
        assertSaid(run(bob, "tc via tc"), "[Team] Bob: via tc");
        assertSaid(run(bob, "tc"), "Team chat on");
        assertTrue(plugin.chat().isToggled(bob.getUniqueId()));
    }

    @Test
    void announceShowsABossBarHiddenAfterTheConfiguredSeconds() {
        StandInPlayer[] ab = redsWithBob();
        StandInPlayer alice = ab[0], bob = ab[1];
        assertSaid(run(alice, "team announce Meet at base"), "Announcement sent");
        assertSaid(bob.received(), "(boss bar) [Reds Announcement] Alice: Meet at base");
        // The bar is still shown after 119 ticks and hidden on the 120th, that is after 6 seconds
        // at 20 ticks a second.
        server.tick(119);
        assertFalse(bob.received().stream().anyMatch(l -> l.startsWith("(boss bar hidden)")));
        server.tick(1);
        assertSaid(bob.received(), "(boss bar hidden) [Reds Announcement]");
    }

    @Test
    void infoAndList() {
        StandInPlayer alice = join("Alice"), bob = join("Bob"), carol = join("Carol");
        run(alice, "team create Reds");
        run(bob, "team create Blues");
        run(carol, "team create Alpha");
        assertSaid(run(alice, "team info"), "Your role: Owner");
        assertSaid(run(alice, "team info blues"), "Owner: Bob");
        // Teams are listed alphabetically (Alpha, Blues, Reds), not in the order they were
        // created. Each shows its member count against the limit of 12 from max-members in
        // config.yml.
        assertEquals(List.of("Teams (3) - page 1/1", "- Alpha 1/12, owner Carol", "- Blues 1/12, owner Bob",
                "- Reds 1/12, owner Alice", "[< Prev] Page 1/1 [Next >]"), run(alice, "team list"));
        // search:E matches inside names regardless of case: Reds and Blues contain an e and Alpha
        // does not, so the count is 2.
        assertEquals("Teams (2) - page 1/1", run(alice, "team list search:E").get(0));
    }

    @Test
    void renameColorDescriptionReloadHelpAndTabCompletion() throws Exception {
        StandInPlayer alice = join("Alice"), admin = server.join("Admin", true);
        run(alice, "team create Reds");
        assertSaid(run(alice, "team rename Rubies"), "renamed to Rubies");
        // A rename moves the team file from reds.yml to rubies.yml; the file is named after the
        // lower-cased team name.
        assertTrue(Files.exists(data().resolve("data/rubies.yml")) && !Files.exists(data().resolve("data/reds.yml")));
        run(alice, "team color red");
        // The colour name red is stored as the hex string "#ff5555".
        assertEquals("#ff5555", team("rubies").color());
        run(alice, "team description We hold the hill");
        assertEquals("We hold the hill", team("rubies").description());
        // config.yml is edited on disk, and the reload command makes maxMembers read the new 5.
        Files.writeString(data().resolve("config.yml"),
                Files.readString(data().resolve("config.yml")).replace("max-members: 12", "max-members: 5"));
        assertSaid(run(admin, "team reload"), "TeamX reloaded.");
        assertEquals(5, plugin.config().maxMembers());
        assertSaid(run(alice, "team help"), "/team create <name>");
        // Completion gives invite before info for "in", team display names after "team info" and
        // online player names after "team invite".
        assertEquals(List.of("invite", "info"), server.tabComplete(alice, "team in"));
        assertEquals(List.of("Rubies"), server.tabComplete(alice, "team info r"));
        assertEquals(List.of("Admin"), server.tabComplete(alice, "team invite Ad"));
    }

    @Test
    void alliesRequestAcceptListBreakAndNoPvpWhileAllied() {
        StandInPlayer alice = join("Alice"), bob = join("Bob");
        run(alice, "team create Reds");
        run(bob, "team create Blues");
        assertSaid(run(alice, "team ally request Blues"), "Alliance request sent");
        assertSaid(run(bob, "team ally accept"), "allied with Reds");
        assertTrue(plugin.alliances().areAllied(team("reds"), team("blues")));
        assertSaid(run(bob, "team ally list"), "- Reds");
        // attack and shoot answer true while the hit is blocked: allied players cannot hurt each
        // other, and once the alliance breaks the same attack is no longer blocked.
        assertTrue(alice.attack(bob) && alice.shoot(bob));
        assertSaid(run(alice, "team ally break Blues"), "alliance with Blues has ended");
        assertFalse(alice.attack(bob));
        // "team ally <name>" also sends a request, and accept or deny may name the requesting
        // team. "team unally" ends an alliance from the other side too, leaving both ally sets
        // empty.
        run(alice, "team ally Blues");
        assertSaid(run(bob, "team ally deny Reds"), "declined the alliance");
        run(alice, "team ally Blues");
        run(bob, "team ally accept Reds");
        assertSaid(run(bob, "team unally Reds"), "has ended");
        assertTrue(team("reds").allies().isEmpty() && team("blues").allies().isEmpty());
    }

    @Test
    void friendlyFireBlocksHitsArrowsAndPotionsUntilSwitchedOn() {
        StandInPlayer[] ab = redsWithBob();
        StandInPlayer alice = ab[0], bob = ab[1], carol = join("Carol");
        // Friendly fire starts off: hits and arrows between teammates are blocked, and a splash
        // poisons only the outsider Carol, while Alice hitting Carol is not blocked. After the
        // toggle, the teammate hit and arrow go through and the splash poisons Bob; "team pvp"
        // toggles the same setting back off.
        assertTrue(alice.attack(bob) && alice.shoot(bob));
        alice.splash(List.of(bob, carol));
        assertFalse(bob.hasPotionEffect(PotionEffectType.POISON));
        assertTrue(carol.hasPotionEffect(PotionEffectType.POISON));
        assertFalse(alice.attack(carol));
        assertSaid(run(alice, "team friendlyfire"), "Friendly fire is now ON");
        assertFalse(alice.attack(bob) || alice.shoot(bob));
        alice.splash(List.of(bob));
        assertTrue(bob.hasPotionEffect(PotionEffectType.POISON));
        assertSaid(run(alice, "team pvp"), "Friendly fire is now OFF");
        assertTrue(alice.attack(bob));
    }

    @Test
    void tabNamesAndNametagsFollowTeamChanges() {
        StandInPlayer[] ab = redsWithBob();
        StandInPlayer alice = ab[0], bob = ab[1];
        var board = Bukkit.getScoreboardManager().getMainScoreboard();
        // Each member gets a "[Reds] " prefix both in the tab list and on the entry's
        // main-scoreboard team. A rename reaches every member, leaving removes both, and after a
        // restart they are rebuilt when Alice joins.
        assertEquals("[Reds] Bob", plain(bob.playerListName()));
        assertEquals("[Reds] ", plain(board.getEntryTeam("Bob").prefix()));
        run(alice, "team rename Rubies");
        assertEquals("[Rubies] Bob", plain(bob.playerListName()));
        assertEquals("[Rubies] ", plain(board.getEntryTeam("Alice").prefix()));
        run(bob, "team leave");
        assertEquals("Bob", plain(bob.playerListName()));
        assertNull(board.getEntryTeam("Bob"));
        restart();
        StandInPlayer alice2 = join("Alice");
        assertEquals("[Rubies] Alice", plain(alice2.playerListName()));
        assertEquals("[Rubies] ", plain(Bukkit.getScoreboardManager().getMainScoreboard().getEntryTeam("Alice").prefix()));
    }

    @Test
    void soundsPlayOnCreateInviteRolesAndAlliances() {
        StandInPlayer alice = join("Alice"), bob = join("Bob"), carol = join("Carol");
        // Sounds arrive as "(sound) <name>" lines. Create plays one to the creator, an invite or
        // ally request to the receiving player, promote and demote to the member concerned, and an
        // accepted alliance to both owners.
        assertSaid(run(alice, "team create Reds"), "(sound) UI_TOAST_CHALLENGE_COMPLETE");
        run(alice, "team invite Bob");
        assertSaid(bob.received(), "(sound) ENTITY_EXPERIENCE_ORB_PICKUP");
        run(bob, "team accept");
        int m = bob.received().size();
        run(alice, "team promote Bob");
        assertSaid(since(bob, m), "(sound) ENTITY_PLAYER_LEVELUP");
        run(alice, "team demote Bob");
        assertSaid(since(bob, m), "(sound) BLOCK_NOTE_BLOCK_BASS");
        run(carol, "team create Blues");
        m = carol.received().size();
        run(alice, "team ally Blues");
        assertSaid(since(carol, m), "(sound) ENTITY_EXPERIENCE_ORB_PICKUP");
        assertSaid(run(carol, "team ally accept"), "(sound) ENTITY_PLAYER_LEVELUP");
        assertSaid(alice.received(), "(sound) ENTITY_PLAYER_LEVELUP");
    }
}
