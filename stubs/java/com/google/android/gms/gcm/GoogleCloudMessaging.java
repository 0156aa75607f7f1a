// Stand-in for Play services' GoogleCloudMessaging (the push service is not rebuilt): register
// hands out this install's registration id, and a push reaches the app as the push service would
// send it, the broadcast com.google.android.c2dm.intent.RECEIVE with the push's extras (send one
// with Context.sendBroadcast).
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";

    private static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    private static final GoogleCloudMessaging instance_ = new GoogleCloudMessaging();

    private String registrationId_;

    public static GoogleCloudMessaging getInstance(Context context) {
        return instance_;
    }

    /**
     * The sender ids are ignored, so one id serves every sender until unregister clears it.
     */
    public synchronized String register(String... senderIds) throws IOException {
        if (registrationId_ == null) {
            registrationId_ = UUID.randomUUID().toString();
        }
        return registrationId_;
    }

    public synchronized void unregister() throws IOException {
        registrationId_ = null;
    }

    /** Null for an intent that is not a push; else its message_type extra, by default a message. */
    public String getMessageType(Intent intent) {
        if (!ACTION_RECEIVE.equals(intent.getAction())) {
            return null;
        }
        String type = intent.getStringExtra("message_type");
        return type != null ? type : MESSAGE_TYPE_MESSAGE;
    }
}
