/*
 * Holds one voice chat's id, starter id, opponent User, last update time and new and unread
 * message counts, all set once in the constructor and only read through getters afterwards.
 */
package com.dorbetor.megafleet.java.models;

/**
 * Models VoiceChat info
 */
public class VoiceChat {

    private String id_;
    private String starterId_;
    private User chatOpponent_;
    private long lastUpdate_;
    private int newMessagesCount_;
    private int unreadMessagesCount_;

    /**
     * Arguments are stored as given, without checks, so null ids or opponent pass straight through
     * to the getters.
     */
    public VoiceChat(String id, String starterId, User chatOpponent, long lastUpdate,
                     int newCount, int unreadCount) {
        id_ = id;
        starterId_ = starterId;
        chatOpponent_ = chatOpponent;
        lastUpdate_ = lastUpdate;
        newMessagesCount_ = newCount;
        unreadMessagesCount_ = unreadCount;

    }

    public String getId() {
        return  id_;
    }

    public String getStarterId() {
        return starterId_;
    }

    public User getChatOpponent() {
        return chatOpponent_;
    }

    public long getLastUpdate() {
        return  lastUpdate_;
    }

    public int getNewMessagesCount() {
        return newMessagesCount_;
    }

    public int getUnreadMessagesCount() {
        return  unreadMessagesCount_;
    }
}
