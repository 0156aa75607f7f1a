/*
 * Gets a GCM registration id in the background and sends it, with the user's secret token, to the
 * server. Once the server accepts it, the id is stored in AuthorizedUserManager and the settings
 * and notification-settings loads are started. A failure at either step shows an error dialog
 * through ErrorDialogsManager. unregister asks GCM to drop the registration, also off the main
 * thread.
 */
package com.dorbetor.megafleet;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.dorbetor.megafleet.mfhttp.MFHttpLocalRequestsManager;
import com.dorbetor.megafleet.mfhttp.MFHttpRequestResult;
import com.dorbetor.megafleet.mfhttp.MFHttpUtils;
import com.dorbetor.megafleet.mfhttp.webapi.SetPushNotificationIdMFHttpRequest;

import java.io.IOException;

public class GCMRegistrationHelper {

    private static String TAG = "MegaFleet - " + GCMRegistrationHelper.class.getName();
    /**
     * Created on each sendRegistrationId call and kept in a field so the success callback can
     * release its observers.
     */
    private MFHttpLocalRequestsManager requestManager_;
    private Context context_;

    public GCMRegistrationHelper(Context context) {
        this.context_ = context;
    }

    /**
     * A null context makes this a no-op. The GCM call runs in doInBackground, and onPostExecute
     * receives the result on the main thread, where a dialog can be shown.
     */
    public void register() {
        if (context_ != null) {
            new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... params) {
                    // Starts empty, so an IOException yields an empty id, which onPostExecute
                    // treats as a failure.
                    String GCMRegistartionId = "";
                    try {
                        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context_);
                        GCMRegistartionId = gcm.register(Constants.SENDER_ID);
                    } catch (IOException e) {
                        Log.e(TAG, e.getMessage());
                    }
                    return GCMRegistartionId;
                }

                @Override
                protected void onPostExecute(String GCMRegistartionId) {
                    if (GCMRegistartionId.isEmpty()) {
                        ErrorDialogsManager.getInstance().showErrorDialog(context_, context_.getString(R.string.alert_dialog_server_not_available));
                    } else {
                        sendRegistrationId(GCMRegistartionId);
                    }
                }
            }.execute();
        }
    }

    /**
     * An IOException from gcm.unregister is only logged; the caller gets no result.
     */
    public void unregister() {
        new AsyncTask<Void, Void, Void>(){
            @Override
            protected Void doInBackground(Void... params) {
                GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context_);
                try {
                    gcm.unregister();
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage());
                }
                return null;
            }
        }.execute();
    }

    private void sendRegistrationId(final String GCMRegistartionId){
        requestManager_ = new MFHttpLocalRequestsManager(context_);
        requestManager_.setMFHttpRequestListener(new MFHttpLocalRequestsManager.MFHttpRequestListener() {
            @Override
            public void onRequestCompleted(String requestClassName, MFHttpRequestResult requestResult) {
                if (requestClassName.equals(SetPushNotificationIdMFHttpRequest.class.getName())){
                    // Only these three outcomes are handled; any other outcome is ignored.
                    switch (requestResult.getOutcome()){
                        case Success:
                            // The id is stored before the two load calls, because both return
                            // false and start nothing unless the GCM id and the secret token are
                            // non-empty.
                            AuthorizedUserManager.getInstance(context_).setGCMId(GCMRegistartionId);
                            AuthorizedUserManager.getInstance(context_).startLoadUserSettings();
                            AuthorizedUserManager.getInstance(context_).startLoadNotificationSettings();
                            // Observers are released only on success; after an error the listener
                            // stays attached to this manager.
                            requestManager_.releaseObservers();
                            break;
                        case HttpResponseException:
                            ErrorDialogsManager.getInstance().showErrorDialog(context_,context_.getString(R.string.server_not_available));
                            break;
                        case ConnectException:
                            ErrorDialogsManager.getInstance().showErrorDialog(context_,context_.getString(R.string.no_internet_connection));
                            break;
                    }

                }

            }
        });

        // Uses the token stored by AuthorizedUserManager.authorizeUser; getSecretToken returns
        // null if none is stored.
        SetPushNotificationIdMFHttpRequest request = new SetPushNotificationIdMFHttpRequest(AuthorizedUserManager.getInstance(context_).getSecretToken(),GCMRegistartionId);
        requestManager_.startRequest(request, MFHttpUtils.HttpRequestsQueueType.ShortRequests);

    }

    public interface GCMServerErrorListener{
        void onReceiveGCMServerError();
    }
}
