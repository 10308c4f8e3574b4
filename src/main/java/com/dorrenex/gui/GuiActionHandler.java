/*
 * Routes a menu action string to the matching JavaGuiHandler screen or operation. Actions are
 * matched without regard to case. Any unknown action falls back to the feedback text configured in
 * gui.yml for the current menu, and a null or blank action does nothing.
 */
package com.dorrenex.gui;

import com.dorrenex.TeamX;

import java.util.Locale;

import org.bukkit.entity.Player;

public final class GuiActionHandler {

    private final TeamX plugin;

    public GuiActionHandler(TeamX plugin) {
        this.plugin = plugin;
    }

    public void handle(Player player, String menuId, String action) {
        if (action == null || action.isBlank()) {
            return;
        }
        JavaGuiHandler gui = plugin.getJavaGuiHandler();
        // The handler is looked up on each call instead of being cached in a field.
        switch (action.toUpperCase(Locale.ROOT)) {
            case "CREATE_TEAM" -> gui.promptCreateTeam(player);
            case "ACCEPT_INVITE" -> gui.openAcceptInviteMenu(player);
            case "INVITE_MENU" -> gui.openInviteMenu(player);
            case "MEMBER_MENU" -> gui.openMemberList(player);
            case "ALLY_MENU" -> gui.openAllyMenu(player);
            case "SETTINGS_MENU" -> gui.openSettings(player);
            case "TEAM_INFO" -> gui.openTeamInfo(player);
            case "TOGGLE_TEAM_CHAT" -> gui.toggleTeamChat(player);
            case "LEAVE_OR_DISBAND" -> gui.leaveOrDisband(player);
            // The original action text and menu id are passed on so GuiManager can find the
            // matching action-feedback entry.
            default -> plugin.getGuiManager().sendActionFeedback(player, menuId, action);
        }
    }
}
