/*
 * Checks the rules and refusals behind the Bedrock forms, reusing the BedrockJobsTest helpers on a
 * server with floodgate. Each test puts a player's open form out of step with the team's state
 * before answering it. This is done by changing the team directly through the TeamManager, by
 * acting as another player, or by giving an answer the form allows but the rules refuse. Each test
 * then checks both the reply and that nothing else changed.
 */
package com.dorrenex;

import com.dorrenex.models.Team;
import com.dorrenex.models.TeamRole;

import java.util.List;

import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

import static com.dorrenex.BedrockJobsTest.answer;
import static com.dorrenex.BedrockJobsTest.bedrock;
import static com.dorrenex.BedrockJobsTest.choose;
import static com.dorrenex.BedrockJobsTest.form;
import static com.dorrenex.BedrockJobsTest.menu;
import static com.dorrenex.BedrockJobsTest.recruit;
import static com.dorrenex.BedrockJobsTest.team;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The rules, branches and refusals the Bedrock forms rest on. */
class BedrockRulesTest extends ServerTest {

    @Override
    protected List<String> standIns() {
        return List.of("floodgate");
    }

    @Test
    void theNameInputRefusesBadNamesAndReopensOnlyForThem() {
        StandInPlayer alice = bedrock(this, "Alice");
        menu(this, alice, "Create Team");
        // Empty, 21-character and hyphenated names are each refused, and each refusal reopens the
        // name input.
        assertSaid(answer(this, alice, ""), "Team name cannot be empty");
        assertSaid(answer(this, alice, "a".repeat(21)), "20 characters or fewer");
        assertSaid(answer(this, alice, "ab-c"), "may only contain letters, numbers, and underscores");
        assertTrue(form(alice).contains("Create a Team"));
        // Putting Alice in a team directly makes the next answer fail for a reason other than the
        // name. The input is not reopened and no Reds team is made.
        plugin.getTeamManager().createTeam(alice.getUniqueId(), "Elsewhere", "");
        assertSaid(answer(this, alice, "Reds"), "already in a team");
        assertEquals("no open form", form(alice));
        assertNull(plugin.getTeamManager().getTeamByNameUnique("Reds"));
    }

    @Test
    void leaderOnlyAnswersAreCheckedAgainWhenTheyArrive() {
        StandInPlayer alice = bedrock(this, "Alice"), bob = bedrock(this, "Bob");
        Team reds = team(this, alice, "Reds");
        recruit(this, alice, bob);
        menu(this, bob, "Leave Team");
        // Bob's leave confirmation is still open when he becomes leader, so answering 1 is refused
        // with "You are the leader" and he stays a member.
        menu(this, alice, "Players", "Bob - Member", "Transfer Leadership");
        assertSaid(answer(this, alice, "1"), "Transferred leadership to Bob");
        assertSaid(answer(this, bob, "1"), "You are the leader");
        assertTrue(reds.isMember(bob.getUniqueId()));

        menu(this, bob, "Settings");
        // Leadership moves back while Bob's settings form is open. The check made when the answer
        // arrives refuses it and leaves name, tag and friendly fire as they were.
        plugin.getTeamManager().transferLeadership(reds, alice.getUniqueId());
        assertSaid(answer(this, bob, "Hacked|X|true"), "Only the team leader can do that");
        assertEquals("Reds", reds.getName());
        assertTrue(reds.getTag() == null && !reds.isFriendlyFireEnabled());
    }

    @Test
    void settingsChangeOnlyWhatDiffersAndEachFieldStandsAlone() {
        StandInPlayer alice = bedrock(this, "Alice"), bob = bedrock(this, "Bob");
        Team reds = team(this, alice, "Reds");
        team(this, bob, "Blues");
        menu(this, alice, "Settings");
        // An answer that repeats the current values reports nothing.
        assertTrue(answer(this, alice, "Reds||false").isEmpty());
        menu(this, alice, "Settings");
        List<String> said = answer(this, alice, "bad-name|RD|true");
        // A bad name is refused while the tag and friendly fire in the same answer still apply.
        assertSaid(said, "Invalid team name");
        assertSaid(said, "tag is now RD");
        assertTrue(reds.getName().equals("Reds") && reds.isFriendlyFireEnabled());
        menu(this, alice, "Settings");
        said = answer(this, alice, "blues||true");
        // An empty tag clears it. Blues already exists, and the clash is found whatever the case.
        assertSaid(said, "A team named blues already exists");
        assertSaid(said, "tag is now (cleared)");
        assertTrue(reds.getName().equals("Reds") && reds.getTag() == null);
    }

    @Test
    void invitesThatNoLongerFit() {
        StandInPlayer alice = bedrock(this, "Alice"), carol = bedrock(this, "Carol");
        team(this, alice, "Reds");
        menu(this, alice, "Players", "Invite Player", "Carol");
        menu(this, carol, "View Invite");
        // Answering 2 sends nothing and keeps the invite pending.
        assertTrue(answer(this, carol, "2").isEmpty());
        assertEquals(1, plugin.getTeamManager().getPendingInviteTeamIds(carol.getUniqueId()).size());
        menu(this, carol, "View Invite");
        // Reds is disbanded while Carol's invite form is open, so accepting it fails.
        menu(this, alice, "Disband Team");
        answer(this, alice, "1");
        assertSaid(answer(this, carol, "1"), "Could not join that team");

        StandInPlayer dave = bedrock(this, "Dave");
        team(this, alice, "Greens");
        menu(this, alice, "Players", "Invite Player");
        // Dave founds Blues while Alice's invite list is open, so choosing him is refused and no
        // invite is recorded.
        team(this, dave, "Blues");
        assertSaid(choose(this, alice, "Dave"), "Dave is already in a team");
        assertTrue(plugin.getTeamManager().getPendingInviteTeamIds(dave.getUniqueId()).isEmpty());
    }

    @Test
    void memberFormsOfferOnlyWhatFitsTheTarget() {
        StandInPlayer alice = bedrock(this, "Alice"), bob = bedrock(this, "Bob");
        Team reds = team(this, alice, "Reds");
        recruit(this, alice, bob);
        menu(this, alice, "Players", "Alice - Leader");
        // The leader's own entry offers only a way back to the list.
        assertTrue(form(alice).contains("0: Back to Members") && !form(alice).contains("1:"), form(alice));
        choose(this, alice, "Back to Members");
        choose(this, alice, "Bob - Member");
        choose(this, alice, "Change Role");
        // Choosing the role Bob already has is refused.
        assertSaid(choose(this, alice, "Member"), "already has the Member role");
        choose(this, alice, "Bob - Member");
        choose(this, alice, "Change Role");
        // Back returns to Bob's member form without changing his role.
        choose(this, alice, "Back");
        assertTrue(form(alice).contains("Remove from Team"));
        assertEquals(TeamRole.MEMBER, reds.getRole(bob.getUniqueId()));
    }

    @Test
    void allyRequestsCrossCloseAndGoStale() {
        StandInPlayer alice = bedrock(this, "Alice"), bob = bedrock(this, "Bob"), carol = bedrock(this, "Carol");
        Team reds = team(this, alice, "Reds");
        Team blues = team(this, bob, "Blues");
        Team greens = team(this, carol, "Greens");
        menu(this, alice, "Allies", "Send Ally Request");
        // Closing the request picker falls back to the Allies form.
        answer(this, alice, "close");
        assertTrue(form(alice).contains("Allies — Reds"), form(alice));
        menu(this, bob, "Allies", "Send Ally Request", "Reds");
        // Once Blues has asked Reds, a Reds request to Blues forms the alliance at once.
        assertSaid(menu(this, alice, "Allies", "Send Ally Request", "Blues"), "Now allied with Blues");
        assertTrue(reds.isAllied(blues.getId()));

        menu(this, carol, "Allies", "Send Ally Request", "Reds");
        menu(this, alice, "Allies");
        // Greens is disbanded while its request is listed on Alice's open form, so accepting it
        // sends nothing and forms no alliance.
        menu(this, carol, "Disband Team");
        answer(this, carol, "1");
        assertTrue(choose(this, alice, "Accept: Greens").isEmpty());
        assertFalse(reds.isAllied(greens.getId()));
    }

    @Test
    void landButtonsOutsideTheTeamsClaim() {
        StandInPlayer alice = bedrock(this, "Alice");
        Team reds = team(this, alice, "Reds");
        // Outside its own claim a team can neither go home, set a home nor unclaim, and the
        // refusals leave no home set.
        assertSaid(menu(this, alice, "Team & Land", "Go to Team Home"), "Your team home is not set");
        assertSaid(menu(this, alice, "Team & Land", "Set Team Home Here"), "only set team home inside your own claimed");
        assertSaid(menu(this, alice, "Team & Land", "Unclaim This Chunk"), "This is not your team's land");
        assertFalse(reds.hasHome());
    }
}
