package com.dorbetor.megafleet.java.models;

/**
 * One pin type's notification settings as the server sends them. The type code is the
 * EventPin.PinType code; only it and the radius are read by the app.
 */
public class NotificationSettingsItem {
    private String typeCode_;
    private int notificationRadius_;

    /**
     * typeId, typeDescription and the push flag are accepted but not stored, so no getter returns
     * them.
     */
    public NotificationSettingsItem(String typeId, String typeDescription, String typeCode, int notificationRadius, boolean isPushNotificationsEnabled) {
        typeCode_ = typeCode;
        notificationRadius_ = notificationRadius;
    }

    public String getTypeCode() {
        return typeCode_;
    }

    public int getNotificationRadius() {
        return notificationRadius_;
    }
}
