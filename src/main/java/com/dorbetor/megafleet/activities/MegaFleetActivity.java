/*
 * Base activity that, while resumed, listens for local error broadcasts from MegaFleetService and
 * shows them through ErrorDialogsManager, and applies the keep-screen-on preference each time it
 * resumes. Subclasses can override the two hooks to handle errors differently.
 */
package com.dorbetor.megafleet.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.WindowManager;

import com.dorbetor.megafleet.ErrorDialogsManager;
import com.dorbetor.megafleet.R;
import com.dorbetor.megafleet.content.services.MegaFleetService;

public class MegaFleetActivity extends Activity {

    /**
     * Routes each broadcast by its action to one of the two hooks below.
     */
    private BroadcastReceiver errorsActionsResiver_ = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals(MegaFleetService.ERROR_RECEIVED_ACTION)) {
                String errorMessage = MegaFleetService.getMessage(intent);
                onErrorMessageReceived(errorMessage);
            }else
                if (intent.getAction().equals(MegaFleetService.NETWORK_ERROR_RECEIVED_ACTION)) {
                    MegaFleetService.NetworkErrorType type = MegaFleetService.getNetworkErrorType(intent);
                    onNetworkErrorReceived(type);
                }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // The receiver is registered twice, with one filter per action; the single unregister call
        // in onPause removes both registrations.
        LocalBroadcastManager.getInstance(this).registerReceiver(errorsActionsResiver_,
                new IntentFilter(MegaFleetService.ERROR_RECEIVED_ACTION));
        LocalBroadcastManager.getInstance(this).registerReceiver(errorsActionsResiver_,
                new IntentFilter(MegaFleetService.NETWORK_ERROR_RECEIVED_ACTION));
        // The preference is read on every resume, so a changed setting takes effect when the user
        // comes back to the screen.
        boolean disableSleep = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getString(R.string.key_disable_sleep), false);
        if(disableSleep) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }else{
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(errorsActionsResiver_);
        super.onPause();
    }

    protected void onErrorMessageReceived(String message) {
        ErrorDialogsManager.getInstance().showErrorDialog(this, message);
    }

    /**
     * Only the two listed network error types produce a dialog; any other type is ignored.
     */
    protected void onNetworkErrorReceived(MegaFleetService.NetworkErrorType type) {
        switch (type) {
            case ConnectionError:
                ErrorDialogsManager.getInstance().showErrorDialog(this, getString(R.string.no_internet_connection));
                break;
            case HttpResponseError:
                ErrorDialogsManager.getInstance().showErrorDialog(this, getString(R.string.server_not_available));
                break;
        }
    }
}
