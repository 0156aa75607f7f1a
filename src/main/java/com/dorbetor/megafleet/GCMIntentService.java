/*
 * Handles each incoming push intent on the IntentService worker thread. Send-error and
 * deleted-message types are only logged. Data messages carry a JSON payload whose Type picks what
 * to refresh and which notification to post. Chat pushes refresh chat info and link to
 * notifications; friend pushes reload friends, requests and blocked users and link to the friends
 * list; pin pushes only update the pin notification state. Each return path calls
 * GCMBroadcastReceiver.completeWakefulIntent, so the wakeful start of this intent is released.
 */
package com.dorbetor.megafleet;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.dorbetor.megafleet.activities.NotificationsActivity;
import com.dorbetor.megafleet.activities.UserListActivity;
import com.dorbetor.megafleet.content.services.ChatsInfoUpdateService;
import com.dorbetor.megafleet.content.services.UsersSearchService;

import org.json.JSONException;
import org.json.JSONObject;

public class GCMIntentService extends IntentService {

    /**
     * Separate ids mean a chat notification replaces only the previous chat notification, and a
     * friend notification only the previous friend one.
     */
    private static final int MESSAGE_NOTIFICATION_ID = 1;
    private static final int FRIENDSHIP_NOTIFICATION_ID = 2;

    private static final String TAG = GCMIntentService.class.getName();

    private static final int PENDING_INTENT_REQUEST_CODE = 1;

    /**
     * Values of the integer Type field inside the JSON held by the Data extra.
     */
    private static final int PUSH_DTATA_TYPE_CHAT = 0;
    private static final int PUSH_DTATA_TYPE_FRIEND = 1;
    private static final int PUSH_DTATA_TYPE_PIN = 2;

    public GCMIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        String messageType = gcm.getMessageType(intent);

        // An empty bundle skips all handling and goes straight to completing the intent.
        if (!extras.isEmpty()) {
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                Log.e(Constants.TAG, "Received: " + extras.toString());
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                Log.d(Constants.TAG, "Deleted messages on server: " + extras.toString());
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                Log.i(Constants.TAG, "Received: " + extras.toString());

                String data = extras.getString("Data");
                // A missing Data extra, or JSON without a usable Type, ends handling early but
                // still completes the wakeful intent.
                if (data == null) {
                    GCMBroadcastReceiver.completeWakefulIntent(intent);
                    return;
                }

                int dataType;
                try {
                    JSONObject json = new JSONObject(data);
                    // Example: Data of {"Type":1} selects the friend branch. getInt throws
                    // JSONException when Type is absent or cannot be read as a number.
                    dataType = json.getInt("Type");
                } catch (JSONException e) {
                    GCMBroadcastReceiver.completeWakefulIntent(intent);
                    return;
                }

                switch (dataType) {
                    case PUSH_DTATA_TYPE_CHAT: {
                        startService(ChatsInfoUpdateService.createUpdateAllChatsInfoIntent(this));
                        showNotification(extras.getString("Alert", ""),NotificationsActivity.createIntent(this), MESSAGE_NOTIFICATION_ID);
                        break;
                    }
                    case PUSH_DTATA_TYPE_FRIEND: {
                        startService(UsersSearchService.creatLoadFriendsFriendshipRequestsAndBlockedUsersIntent(this));
                        showNotification(extras.getString("Alert", ""), UserListActivity.createIntent(this,UserListActivity.LaunchMode.Friends), FRIENDSHIP_NOTIFICATION_ID);
                        break;
                    }
                    // Pin pushes post no notification here; the state update is left to
                    // PinNotificationManager.
                    case PUSH_DTATA_TYPE_PIN: {
                        PinNotificationManager.getInstance(this).updateState();
                        break;
                    }
                    // An unknown type is logged and the intent completed with no refresh and no
                    // notification.
                    default:{
                        Log.e(TAG,"Unknown Push Data Type : " + dataType);
                        GCMBroadcastReceiver.completeWakefulIntent(intent);
                        return;
                    }
                }

            }
        }
        GCMBroadcastReceiver.completeWakefulIntent(intent);
    }

    private void showNotification(String text, Intent intent, int notificationId) {
        // Every notification uses the same request code. With FLAG_UPDATE_CURRENT, intents that
        // match under Intent.filterEquals share one PendingIntent whose extras are replaced by the
        // newest.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, PENDING_INTENT_REQUEST_CODE,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.img_notification)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setAutoCancel(true);

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        String messageSoundUri = sharedPrefs.getString(getString(R.string.key_message_sound), "horn");
        if (!messageSoundUri.equals("none")) {
            Uri defaultSoundUri = Uri.parse("android.resource://"
                    + getPackageName() + "/raw/" + messageSoundUri);
            notificationBuilder.setSound(defaultSoundUri);
        }
        notificationBuilder.setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(notificationId, notificationBuilder.build());
    }
}
