/*
 * Defines the three team ranks, each pairing a message key with a fallback label, and orders them
 * for authority checks through atLeast.
 */
package com.dorrenex.team;

public enum Role {

    /**
     * Declaration order sets rank, since atLeast compares ordinals: OWNER.atLeast(OFFICER) is 2 >=
     * 1, so true. Reordering these constants changes every check.
     */
    MEMBER("team.role-member", "Member"),
    OFFICER("team.role-officer", "Officer"),
    OWNER("team.role-owner", "Owner");

    private final String messageKey;
    private final String fallback;

    Role(String messageKey, String fallback) {
        this.messageKey = messageKey;
        this.fallback = fallback;
    }

    public String messageKey() {
        return messageKey;
    }

    public String fallback() {
        return fallback;
    }

    /** Authority ladder: OWNER > OFFICER > MEMBER. */
    public boolean atLeast(Role other) {
        return this.ordinal() >= other.ordinal();
    }
}
