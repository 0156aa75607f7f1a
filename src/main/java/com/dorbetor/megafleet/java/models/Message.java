package com.dorbetor.megafleet.java.models;

/**
 * A voice message of a chat. fileUrl may be empty for a local message not uploaded yet; isNew
 * (not yet confirmed as delivered) is not stored, isRead (listened to) is.
 */
public class Message {
    /**
     * All fields except isRead_ are fixed once the message is built.
     */
    private String messageId_;
    private String chatId_;
    private String senderId_;
    private long creationTime_;
    private String fileUrl_;
    /**
     * Has no setter. A message's new state never changes after construction.
     */
    private boolean isNew_;
    private boolean isRead_;

    public Message(String messageId, String chatId, String senderId, long creationTime, String fileUrl, boolean isNew, boolean isRead) {
        messageId_ = messageId;
        chatId_ = chatId;
        senderId_ = senderId;
        creationTime_ = creationTime;
        fileUrl_ = fileUrl;
        isNew_ = isNew;
        isRead_ = isRead;
    }

    public String getMessageId() {
        return messageId_;
    }

    public String getChatId() {
        return chatId_;
    }

    public String getSenderId() {
        return senderId_;
    }

    public long getCreationTime() {
        return creationTime_;
    }

    public String getFileUrl() {
        return fileUrl_;
    }

    public boolean isNew() {
        return isNew_;
    }

    public boolean isRead() {
        return isRead_;
    }

    /**
     * Read state is the only field that can change, for example after the message is played.
     */
    public void setReadState(boolean isRead) {
        isRead_ = isRead;
    }
}
