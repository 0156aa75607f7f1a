/*
 * Lets the user pick a notification range for one pin type, named by the "notificationType"
 * argument, from a list built out of the parallel settings_ranges and settings_range_names arrays.
 * The starting range is read from the notifications preferences file, with DEFAULT_VALUE when none
 * is stored. Tapping an entry sends a ChangeNotificationSettingsMFHttpRequest for that single type
 * code. On success the list is rebuilt, the new value saved and the screen left with a back press;
 * connection and server errors show an error dialog instead.
 */
package com.dorbetor.megafleet.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dorbetor.megafleet.ErrorDialogsManager;
import com.dorbetor.megafleet.R;
import com.dorbetor.megafleet.activities.adapters.PinsSettingsAdapter;
import com.dorbetor.megafleet.java.models.EventPin;
import com.dorbetor.megafleet.java.models.MegafleetDialog;
import com.dorbetor.megafleet.mfhttp.MFHttpLocalRequestsManager;
import com.dorbetor.megafleet.mfhttp.MFHttpRequestResult;
import com.dorbetor.megafleet.mfhttp.MFHttpUtils;
import com.dorbetor.megafleet.mfhttp.webapi.ChangeNotificationSettingsMFHttpRequest;

import java.util.HashMap;
import java.util.Map;

public class PinsSettingsFragment extends Fragment {
	private ListView settingsList_;
	private String[] rangeNames_;
	private String[] ranges_;
	/**
	 * The range used wherever a pin type has none stored; the other settings fragment reads the
	 * same constant.
	 */
	public static final String DEFAULT_VALUE = "1";
	private MegafleetDialog loadingDialog_;
	private MFHttpLocalRequestsManager requestManager_;
	/**
	 * Holds the stored range at start and the tapped range while a request is pending; it is
	 * written to preferences only on success.
	 */
	private String currentValue_;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.frag_pins_settings, null);
	
		requestManager_ = new MFHttpLocalRequestsManager(getActivity());
		loadingDialog_ = MegafleetDialog.createDialog(getActivity(), R.layout.dlg_loading);
		loadingDialog_.setCancelable(false);
		
		settingsList_ = (ListView)view.findViewById(R.id.settingsList);
		
		// The key must equal an EventPin.PinType constant name, because the click handler passes
		// it to valueOf.
		final String prefKey = getArguments().getString("notificationType");
		final SharedPreferences prefs = getActivity().getSharedPreferences(
				NotifyMeForSettingsFragment.NOTIFICATIONS_PREFERENCES_NAME, Activity.MODE_PRIVATE);
		currentValue_ = prefs.getString(prefKey, PinsSettingsFragment.DEFAULT_VALUE);

		requestManager_.setMFHttpRequestListener(new MFHttpLocalRequestsManager.MFHttpRequestListener() {
			@Override
			public void onRequestCompleted(String requestClassName, MFHttpRequestResult result) {
				loadingDialog_.cancel();

				if (requestClassName.equals(ChangeNotificationSettingsMFHttpRequest.class.getName())) {
					switch (result.getOutcome()) {
					case Success:
						setAdapter();
						
						// Saved before going back, so a screen that reads this file when it
						// resumes sees the new value.
						prefs.edit().putString(prefKey, currentValue_).commit();
						getActivity().onBackPressed();
						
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
				
		Resources res = getActivity().getResources();
		// The two arrays are parallel: a list position indexes both the range value and its
		// display name.
		ranges_ = res.getStringArray(R.array.settings_ranges);
		rangeNames_ = res.getStringArray(R.array.settings_range_names);
		
		setAdapter();
		
		settingsList_.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				loadingDialog_.show();
				
				EventPin.PinType pinType = EventPin.PinType.valueOf(prefKey);

				// The tapped position picks the range string, which is parsed into the integer
				// sent for this type code, so "5" is sent as 5.
				currentValue_ = ranges_[position];
				Map<String, Integer> settingsMap = new HashMap<String, Integer>();
				settingsMap.put(pinType.getTypeCode(), Integer.parseInt(currentValue_));
								
				ChangeNotificationSettingsMFHttpRequest request = new ChangeNotificationSettingsMFHttpRequest(
						MFHttpUtils.getMegafleetToken(getActivity()), settingsMap);
				requestManager_.startRequest(
						request, MFHttpUtils.HttpRequestsQueueType.ShortRequests);				
				
			}
		});
		
		return view;
	}
	
	@Override
	public void onDestroy() {
		// Detaches this fragment's listener before the manager releases its observers.
		requestManager_.setMFHttpRequestListener(null);
		requestManager_.releaseObservers();
		
		super.onDestroy();
	}
	
	private void setAdapter() {
		// A new adapter is built on each call so that it receives the current value of
		// currentValue_.
		PinsSettingsAdapter adapter = new PinsSettingsAdapter(getActivity(), rangeNames_, ranges_, currentValue_);
		settingsList_.setAdapter(adapter);		
	}
}
