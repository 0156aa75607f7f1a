/*
 * Hosts the settings screens in a single container. The main settings fragment is shown on first
 * launch, and the notification, pins or about fragments follow when a local broadcast with
 * ACTION_SWITCH_SCREEN and a PreferencesType extra arrives. Each switch replaces the container's
 * fragment and adds a back stack entry, so back returns to the previous screen, after which
 * onBackPressed resets the header title. The receiver is registered in onCreate and unregistered
 * in onDestroy. Network errors hide the main fragment's loading animation before the default
 * handling runs.
 */
package com.dorbetor.megafleet.activities;

import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.dorbetor.megafleet.MegaFleetApplication;
import com.dorbetor.megafleet.R;
import com.dorbetor.megafleet.content.services.MegaFleetService;
import com.dorbetor.megafleet.fragments.AboutFragment;
import com.dorbetor.megafleet.fragments.MainSettingsFragment;
import com.dorbetor.megafleet.fragments.NotifyMeForSettingsFragment;
import com.dorbetor.megafleet.fragments.PinsSettingsFragment;

public class SettingsActivity extends MegaFleetActivity {

    /**
     * Built from the app package name; senders must broadcast it through LocalBroadcastManager so
     * this receiver gets it.
     */
    public static final String ACTION_SWITCH_SCREEN = MegaFleetApplication.getAppPackageName() + ".ACTION_SWITCH_SCREEN";
    public static final String KEY_PREF_TYPE = "prefType";
    public static final String KEY_NOTIFICATION_TYPE = "notificationType";
    private static final String MAIN_SETTINGS_TAG = "main_settings";
    private static final String NOTIFY_ME_FOR_TAG = "notify_me_for";

    private TextView titleTextView_;
    /**
     * Each sub-fragment is created on its first request and reused on later switches.
     */
    private NotifyMeForSettingsFragment notifyFragment_;
    private PinsSettingsFragment pinsFragment_;
    private AboutFragment aboutFragment_;
    private MainSettingsFragment mainSettingsFragment_;

    private BroadcastReceiver switchScreenReceiver_ = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            // A switch on a null enum throws NullPointerException, so every sender must put a
            // PreferencesType under KEY_PREF_TYPE.
            PreferencesType prefType = (PreferencesType) intent.getSerializableExtra(KEY_PREF_TYPE);

            switch (prefType) {
                case NOTIFY_ME_FOR:
                    titleTextView_.setText(R.string.settings_notifications);
                    if (notifyFragment_ == null) {
                        notifyFragment_ = new NotifyMeForSettingsFragment();
                    }
                    // The tag lets onCreate find this fragment again after recreation.
                    fragmentTransaction.replace(R.id.container, notifyFragment_, NOTIFY_ME_FOR_TAG);
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();
                    break;

                case PINS:
                    if (pinsFragment_ == null) {
                        pinsFragment_ = new PinsSettingsFragment();
                    }
                    // The notification type from the broadcast is passed to the pins fragment
                    // through its arguments.
                    String notificationType = intent.getStringExtra(SettingsActivity.KEY_NOTIFICATION_TYPE);
                    Bundle bundle = new Bundle();
                    bundle.putString(SettingsActivity.KEY_NOTIFICATION_TYPE, notificationType);
                    pinsFragment_.setArguments(bundle);
                    fragmentTransaction.replace(R.id.container, pinsFragment_);
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();
                    break;

                case ABOUT:
                    titleTextView_.setText(R.string.settings_about);
                    if (aboutFragment_ == null) {
                        aboutFragment_ = new AboutFragment();
                    }
                    fragmentTransaction.replace(R.id.container, aboutFragment_);
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();
                    break;
            }

        }
    };

    /**
     * Selects which sub-screen a switch broadcast opens.
     */
    public enum PreferencesType {
        NOTIFY_ME_FOR, PINS, ABOUT;
    }

    public static Intent getIntent(Context context) {
        return new Intent(context, SettingsActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_settings);
        titleTextView_ = (TextView) findViewById(R.id.settings_header);
        LocalBroadcastManager.getInstance(this).registerReceiver(switchScreenReceiver_, new IntentFilter(ACTION_SWITCH_SCREEN));
        // A recreated screen gets its fragments and back stack back from the saved state; the
        // header keeps its title itself (freezesText).
        if (savedInstanceState != null) {
            // Only the tagged fragments are recovered. The pins and about fields stay null and are
            // created again on the next request.
            mainSettingsFragment_ = (MainSettingsFragment) getFragmentManager().findFragmentByTag(MAIN_SETTINGS_TAG);
            notifyFragment_ = (NotifyMeForSettingsFragment) getFragmentManager().findFragmentByTag(NOTIFY_ME_FOR_TAG);
            return;
        }

        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        mainSettingsFragment_ = new MainSettingsFragment();
        // No back stack entry is added here, so pressing back on the main settings leaves the
        // activity.
        fragmentTransaction.replace(R.id.container, mainSettingsFragment_, MAIN_SETTINGS_TAG);
        fragmentTransaction.commit();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(switchScreenReceiver_);
        super.onDestroy();
    }

    public void onBackClick(View view) {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // After popping, the generic title is restored unless the notification fragment is still
        // showing. For example, going back from About sets the header to the settings title.
        if (notifyFragment_ == null || !notifyFragment_.isVisible())
            titleTextView_.setText(R.string.settings);
    }

    @Override
    protected void onNetworkErrorReceived(MegaFleetService.NetworkErrorType networkErrorType) {
        // Null only if onCreate found no tagged main fragment after recreation.
        if (mainSettingsFragment_ != null) {
            mainSettingsFragment_.hideLoadingAnimation();
        }
        super.onNetworkErrorReceived(networkErrorType);
    }

}
