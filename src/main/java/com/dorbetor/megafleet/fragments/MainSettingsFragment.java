/*
 * Builds the main settings screen from an XML resource and wires listeners onto the preferences
 * that already have stored values. Sound preferences are accepted at once, get their summary from
 * a value-to-name map and play the chosen raw sound. Every other listened preference is treated as
 * a checkbox: its change is vetoed and handed to MainSettingsUpdateService while a non-cancelable
 * loading dialog is shown. A local broadcast receiver, registered in onCreate and unregistered in
 * onDestroy, closes the dialog when the service reports completion and flips the checkbox for the
 * key it returns, while the two screen entries request a screen switch by local broadcast.
 */
package com.dorbetor.megafleet.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.dorbetor.megafleet.R;
import com.dorbetor.megafleet.activities.SettingsActivity;
import com.dorbetor.megafleet.content.services.MainSettingsUpdateService;
import com.dorbetor.megafleet.java.models.MegafleetDialog;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class MainSettingsFragment extends PreferenceFragment  {
	private Map<String, String> notificationSounds_ = new HashMap<String, String>();
	private BroadcastReceiver settingsActionReciver_;
	private MegafleetDialog loadingDialog_;
	public static final String NO_SOUND_VALUE = "none";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		addPreferencesFromResource(R.xml.main_settings);
		
		// The dialog ignores the back key, so it stays up until hideLoadingAnimation dismisses it
		// after the service's completion broadcast.
		loadingDialog_ = MegafleetDialog.createDialog(getActivity(), R.layout.dlg_loading);
		loadingDialog_.setCancelable(false);
		
		settingsActionReciver_ = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getAction().equals(MainSettingsUpdateService.CHANGE_SETTINGS_COMPLETED_ACTION)) {
					hideLoadingAnimation();
					
					// The listener returned false when it started the service, so the box still
					// shows its old state and toggling it here is what applies the change; a null
					// key leaves the box as it is.
					String preferenceKey = MainSettingsUpdateService.getMessage(intent);
					if (preferenceKey != null) {
						//"Restore" to the previous state
						CheckBoxPreference preference = (CheckBoxPreference) findPreference(preferenceKey);
						preference.setChecked(!preference.isChecked());
					}
				}
			}
		};
		// Registered for the fragment's whole life, so a completion broadcast that arrives while
		// the screen is paused still closes the dialog and applies the change.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
				settingsActionReciver_, 
				new IntentFilter(MainSettingsUpdateService.CHANGE_SETTINGS_COMPLETED_ACTION));
		
		// Only keys already stored in the shared preferences get a change listener, so a
		// preference with no saved value is not wired here.
		Set<String> preferenceNames = getPreferenceManager().getSharedPreferences().getAll().keySet(); 
		for (String prefName : preferenceNames) {
			if (prefName != getString(R.string.key_notify_me_for)) {
				Preference preference = findPreference(prefName);
				if (preference != null) {
					preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
						@Override
						public boolean onPreferenceChange(Preference preference, Object newValue) {
							// Sound keys are resolved from resources on each call; any other key
							// that reaches this listener is cast to CheckBoxPreference.
							boolean result = true;
							String alertSoundKey = getActivity().getString(R.string.key_alert_sound);
							String messagesSoundKey = getActivity().getString(R.string.key_message_sound);
							String preferenceKey = preference.getKey();
							if (preferenceKey.equals(alertSoundKey) || preferenceKey.equals(messagesSoundKey)) {
								String newSound = (String)newValue;
								// The map is filled by fillSoundsMap right after the first
								// listener is attached, before any change can fire.
								String name = notificationSounds_.get(newSound);
								preference.setSummary(name);
								
								if (!newSound.equals(NO_SOUND_VALUE)) {
									try {
										// The preference value is used as the name of a raw
										// resource in this package; a failure to play is only
										// logged and the new value is still accepted.
										int soundId = getResources().getIdentifier(newSound, "raw", getActivity().getPackageName());
										MediaPlayer mediaPlayer = MediaPlayer.create(getActivity(), soundId);
										mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
										mediaPlayer.start();
									}
									catch (IllegalArgumentException e) {
										Log.e("MegaFleet", "Failed to play a sound: " + e.getMessage());
									}
									catch (IllegalStateException e) {
										Log.e("MegaFleet", "Failed to play a sound: " + e.getMessage());
									}
								}
							}
							else {							
								loadingDialog_.show();

								// Sends the negation of the current checked state, which is the
								// value the user asked for, because the checkbox has not changed
								// yet.
								getActivity().startService(MainSettingsUpdateService.createChangeSettingIntent(
									getActivity(), preferenceKey, ((CheckBoxPreference)preference).isChecked() == false));
								
								// Returning false stops the preference framework from saving or
								// showing the new value; the receiver applies it once the service
								// reports completion.
								result = false;
							}
							
							return result;
						}
					});
					
					fillSoundsMap();
				}
			}
		}
		
		PreferenceScreen notifyMeFor = (PreferenceScreen) findPreference(getString(R.string.key_notify_me_for));
		notifyMeFor.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {	
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// The screen switch is requested by local broadcast with a prefType extra instead
				// of being done here; returning true marks the click as handled.
				Intent request = new Intent(SettingsActivity.ACTION_SWITCH_SCREEN);
				request.putExtra("prefType", SettingsActivity.PreferencesType.NOTIFY_ME_FOR);
				LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(request);
				
				return true;
			}
		});

		PreferenceScreen about = (PreferenceScreen) findPreference(getString(R.string.key_about));
		about.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {	
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent request = new Intent(SettingsActivity.ACTION_SWITCH_SCREEN);
				request.putExtra("prefType", SettingsActivity.PreferencesType.ABOUT);
				LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(request);
				
				return true;
			}
		});
	}

	private void fillSoundsMap() {
		Resources res = getResources();
		// Pairs the two arrays by index, so the names array needs at least as many entries as the
		// values array; repeated calls only overwrite the same entries.
		String[] soundValues = res.getStringArray(R.array.notification_sound_values);
		String[] soundNames = res.getStringArray(R.array.notification_sound_names);
		for (int i = 0; i < soundValues.length; i++) {
			notificationSounds_.put(soundValues[i], soundNames[i]);
		}
	}
	
	@Override
	public void onDestroy() {
		// Undoes the registration made in onCreate, and does so before super.onDestroy while
		// getActivity still returns the activity.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(settingsActionReciver_);
		
		super.onDestroy();
	}

	public void hideLoadingAnimation() {
		// The null check covers a call made before onCreate has created the dialog.
		if (loadingDialog_ != null) {
			loadingDialog_.dismiss();
		}
	}
}
