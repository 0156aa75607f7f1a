/*
 * Shows one range entry per pin type plus a button that switches all notifications off or on
 * through the server. onCreate loads the preference XML and collects one PreferenceScreen per
 * EventPin.PinType, each opening the range picker by local broadcast. onCreateView, which the
 * framework calls after onCreate, applies the stored enabled flag to that list. The button sends a
 * ChangeNotificationSettingsMFHttpRequest built for the opposite state, and only a successful
 * result flips isEnabled_, updates the views and saves the flag. onResume refreshes each entry's
 * summary from its stored range value.
 */
package com.dorbetor.megafleet.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.dorbetor.megafleet.ErrorDialogsManager;
import com.dorbetor.megafleet.R;
import com.dorbetor.megafleet.activities.SettingsActivity;
import com.dorbetor.megafleet.java.models.EventPin;
import com.dorbetor.megafleet.java.models.MegafleetDialog;
import com.dorbetor.megafleet.mfhttp.MFHttpLocalRequestsManager;
import com.dorbetor.megafleet.mfhttp.MFHttpRequestResult;
import com.dorbetor.megafleet.mfhttp.MFHttpUtils;
import com.dorbetor.megafleet.mfhttp.webapi.ChangeNotificationSettingsMFHttpRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NotifyMeForSettingsFragment extends PreferenceFragment {
	private List<PreferenceScreen> pinRangePreferences_ = new ArrayList<PreferenceScreen>();
	private Map<String, String> rangeNames_ = new HashMap<String, String>();
	private SharedPreferences prefs_;
	private MegafleetDialog loadingDialog_;
	private View disableView_;
	private Button disableButton_;
	private MFHttpLocalRequestsManager requestManager_;
	/**
	 * Whether notifications are on; read from the private preferences file with a default of true,
	 * and flipped only when the server confirms a change.
	 */
	boolean isEnabled_;
	public static final String NOTIFICATIONS_PREFERENCES_NAME = "notifications_preferences";
	public static final String KEY_IS_NOTIFICATIONS_ENABLED = "isNotificationsEnabled";
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.frag_notifications_settings, null);
		
		requestManager_ = new MFHttpLocalRequestsManager(getActivity());
		loadingDialog_ = MegafleetDialog.createDialog(getActivity(), R.layout.dlg_loading);
		loadingDialog_.setCancelable(false);
		
		disableButton_ = (Button)view.findViewById(R.id.disableButton);
		disableView_ = view.findViewById(R.id.disableView);
		
		prefs_ = getActivity().getSharedPreferences(NOTIFICATIONS_PREFERENCES_NAME, Activity.MODE_PRIVATE);
		
		requestManager_.setMFHttpRequestListener(new MFHttpLocalRequestsManager.MFHttpRequestListener() {
			@Override
			public void onRequestCompleted(String requestClassName, MFHttpRequestResult result) {
				// The dialog closes for every result, including outcomes the switch does not list,
				// which otherwise do nothing.
				loadingDialog_.cancel();

				if (requestClassName.equals(ChangeNotificationSettingsMFHttpRequest.class.getName())) {
					switch (result.getOutcome()) {
					case Success:
						
						// The request was built for the opposite of the current state, so success
						// means that opposite state is now in effect.
						isEnabled_ = !isEnabled_;
						setNotificationsEnabled();
						
						//Save it in preferences
						SharedPreferences.Editor edit = prefs_.edit();
						edit.putBoolean(KEY_IS_NOTIFICATIONS_ENABLED, isEnabled_);
						// commit writes synchronously, so the stored flag matches isEnabled_
						// before the listener returns.
						edit.commit();
						
						break;

					case ConnectException:
						ErrorDialogsManager.getInstance().showErrorDialog(getActivity(), getString(R.string.no_internet_connection));
						break;
					case HttpResponseException:
						ErrorDialogsManager.getInstance().showErrorDialog(getActivity(), getString(R.string.server_not_available));
						break;
					}
				}
			}
		});
						
		isEnabled_ = prefs_.getBoolean(KEY_IS_NOTIFICATIONS_ENABLED, true);
		// Depends on onCreate having already filled pinRangePreferences_, so the entries are
		// enabled or disabled on first display.
		setNotificationsEnabled();
		
		disableButton_.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The flag is not touched here; the listener flips it only after the request
				// succeeds.
				loadingDialog_.show();
				
				Map<String, Integer> settings = getNotificationsSetting();
				ChangeNotificationSettingsMFHttpRequest request = new ChangeNotificationSettingsMFHttpRequest(
						MFHttpUtils.getMegafleetToken(getActivity()), settings);
				requestManager_.startRequest(
						request, MFHttpUtils.HttpRequestsQueueType.ShortRequests);	
			}
		});
		
		return view;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		addPreferencesFromResource(R.xml.notifications_settings);
		// Each pin type needs a PreferenceScreen under its key in the XML, and the list keeps the
		// order of PinType.values(), which updateSummaries relies on.
		for (EventPin.PinType pinType : EventPin.PinType.values()) {
			final PreferenceScreen pin = (PreferenceScreen) findPreference(pinType.getKey(getActivity()));
			pin.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					Intent request = new Intent(SettingsActivity.ACTION_SWITCH_SCREEN);
					request.putExtra("prefType", SettingsActivity.PreferencesType.PINS);
					// Passes this entry's key so the range picker knows which stored value it
					// edits.
					request.putExtra("notificationType", pin.getKey());
					LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(request);
					
					return true;
				}
			});
			pinRangePreferences_.add(pin);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		updateSummaries();
	}
	
	@Override
	public void onDestroy() {
		// Detaches this fragment's listener before the manager releases its observers.
		requestManager_.setMFHttpRequestListener(null);
		requestManager_.releaseObservers();
		
		pinRangePreferences_.clear();
		
		super.onDestroy();
	}

	public void setNotificationsEnabled() {
		// Disabled entries cannot be opened, and the covering view is shown only while
		// notifications are off.
		for (PreferenceScreen prefScreen : pinRangePreferences_) {
			prefScreen.setEnabled(isEnabled_);
		}
		
		if (isEnabled_) {
			disableButton_.setText(R.string.settings_disable_all);
			disableView_.setVisibility(View.GONE);
		}
		else {
			disableButton_.setText(R.string.settings_enable_all);
			disableView_.setVisibility(View.VISIBLE);
		}
	}
	
	// Builds the settings for the state the button switches to
	private Map<String, Integer> getNotificationsSetting() {
		// For the disable direction every type code maps to 0; for the enable direction each maps
		// to its saved range, so a stored "3" sends 3 and an unset one sends the default 1.
		// Preference keys must equal PinType constant names for valueOf to succeed.
		Map<String, Integer> notificationsSetting = new HashMap<String, Integer>();
		
		for (PreferenceScreen prefScreen : pinRangePreferences_) {
			EventPin.PinType pinType = EventPin.PinType.valueOf(prefScreen.getKey());
			
			Integer value = 0;
			if (!isEnabled_) {
				String savedValue = prefs_.getString(prefScreen.getKey(), PinsSettingsFragment.DEFAULT_VALUE);
				value = Integer.parseInt(savedValue);
			}
			
			notificationsSetting.put(pinType.getTypeCode(), value);
		}
		
		return notificationsSetting;
	}
	
	private void fillRangesMap() {
		// Pairs range values with display names by index, so the names array needs at least as
		// many entries as the values array.
		Resources res = getResources();
		String[] ranges = res.getStringArray(R.array.settings_ranges);
		String[] rangeNames = res.getStringArray(R.array.settings_range_names);
		for (int i = 0; i < ranges.length; i++) {
			rangeNames_.put(ranges[i], rangeNames[i]);
		}
	}
	
	private void updateSummaries() {
		// The map is filled on the first refresh and then kept for later ones.
		if (rangeNames_.size() == 0) {
			fillRangesMap();
		}
		
		int index = 0;
		// Index i of pinRangePreferences_ matches the i-th PinType because onCreate added the
		// screens in this same order.
		for (EventPin.PinType pin : EventPin.PinType.values()) {
			String pinValue = prefs_.getString(pin.getKey(getActivity()), PinsSettingsFragment.DEFAULT_VALUE);
			pinRangePreferences_.get(index).setSummary(rangeNames_.get(pinValue));
			index++;
		}
	}
}
