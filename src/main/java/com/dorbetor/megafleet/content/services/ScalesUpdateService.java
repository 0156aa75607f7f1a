/*
 * Downloads the scale pins and replaces the local scales table with them. The listener is attached
 * once in onCreate, each ACTION_UPDATE_SCALES start sends one request on the PinsRequests queue,
 * and onDestroy releases the manager's observers.
 */
package com.dorbetor.megafleet.content.services;

import android.content.Context;
import android.content.Intent;

import com.dorbetor.megafleet.content.database.ScalesTableHelper;
import com.dorbetor.megafleet.java.models.Pin;
import com.dorbetor.megafleet.mfhttp.MFHttpLocalRequestsManager;
import com.dorbetor.megafleet.mfhttp.MFHttpRequestResult;
import com.dorbetor.megafleet.mfhttp.MFHttpUtils;
import com.dorbetor.megafleet.mfhttp.webapi.GetScalesMFHttpRequest;

import java.net.ConnectException;
import java.util.List;

import org.apache.http.client.HttpResponseException;

public class ScalesUpdateService extends MegaFleetService {

    /**
     * Used as the intent action rather than as an extra; onStartCommand ignores any intent with
     * another action.
     */
    private static final String ACTION_UPDATE_SCALES = "ACTION_UPDATE_SCALES";

    private MFHttpLocalRequestsManager requestsManager_;

    public static Intent createUpdateScalesIntent(Context context) {
        return new Intent(context, ScalesUpdateService.class).setAction(ACTION_UPDATE_SCALES);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        requestsManager_ = new MFHttpLocalRequestsManager(this);
        requestsManager_.setMFHttpRequestListener(new MFHttpLocalRequestsManager.MFHttpRequestListener() {
            @Override
            public void onRequestCompleted(String requestClassName, MFHttpRequestResult requestResult) {
                // Reacts to every completion on this manager without checking the request class;
                // any outcome other than Success is ignored.
                switch (requestResult.getOutcome()) {
                    case Success: {
                        GetScalesMFHttpRequest.ScalesListParser parser = new GetScalesMFHttpRequest.ScalesListParser();
                        try {
                            List<Pin> scales = parser.parse(requestResult);
                            // Deletion comes after a successful parse, so a failed parse leaves
                            // the old scales in place; the table is then rebuilt from the new list
                            // alone.
                            ScalesTableHelper.deleteAllScales(ScalesUpdateService.this);
                            ScalesTableHelper.insertOrUpdateScalesList(ScalesUpdateService.this, scales);
                        } catch (ConnectException e) {
                            // Parse errors are only printed; nothing is reported through the
                            // service's error senders.
                            e.printStackTrace();
                        } catch (HttpResponseException e) {
                            e.printStackTrace();
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        });
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (ACTION_UPDATE_SCALES.equals(intent.getAction())) {
            updateScalesPins();
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        requestsManager_.releaseObservers();
        super.onDestroy();
    }

    private void updateScalesPins() {
        // Takes the token from MFHttpUtils, not from the inherited getMegafleetAccessToken used by
        // the other two services.
        GetScalesMFHttpRequest request = new GetScalesMFHttpRequest(MFHttpUtils.getMegafleetToken(this));
        requestsManager_.startRequest(request, MFHttpUtils.HttpRequestsQueueType.PinsRequests);
    }

}
