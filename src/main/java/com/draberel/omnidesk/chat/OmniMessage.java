package com.draberel.omnidesk.chat;

/**
 * One message of a support chat: its HTML text and whether the current user wrote it.
 */
public class OmniMessage {

    private final String text;
    private final boolean belongsToCurrentUser;

    public OmniMessage(String text, boolean belongsToCurrentUser) {
        this.text = text;
        this.belongsToCurrentUser = belongsToCurrentUser;
    }

    public String getText() {
        return text;
    }

    public boolean isBelongsToCurrentUser() {
        return belongsToCurrentUser;
    }
}
