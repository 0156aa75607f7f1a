/*
 * Syncs five boolean map and device settings between default SharedPreferences and the server. A
 * load copies the server values into preferences and broadcasts completion. A change sends all
 * five values, four read from preferences and one taken from the intent, and broadcasts the
 * changed key. Each request gets its own manager, kept in requestManagers_ while it is in flight.
 * When the listener finishes, it removes its manager and, if none remain, stops the service with
 * the most recent start id. onDestroy releases the observers of any managers still listed.
 */
package com.dorbetor.megafleet.content.services;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.dorbetor.megafleet.AuthorizedUserManager;
import com.dorbetor.megafleet.MegaFleetApplication;
import com.dorbetor.megafleet.R;
import com.dorbetor.megafleet.java.models.MainSettings;
import com.dorbetor.megafleet.mfhttp.MFHttpLocalRequestsManager;
import com.dorbetor.megafleet.mfhttp.MFHttpRequestResult;
import com.dorbetor.megafleet.mfhttp.MFHttpUtils;
import com.dorbetor.megafleet.mfhttp.webapi.ChangeMainSettingsMFHttpRequest;
import com.dorbetor.megafleet.mfhttp.webapi.GetMainSettingsMFHttpRequest;

import java.net.ConnectException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.HttpResponseException;

public class MainSettingsUpdateService extends MegaFleetService {
	private static final String LAUNCH_MODE_KEY = "launch_mode_key";
	private static final String PREFERENCE_KEY = "preference_key";
	private static final String PREFERENCE_VALUE_KEY = "preference_value_key";
	/**
	 * Broadcast with no extra, after the loaded values have been committed to preferences.
	 */
	public static final String LOAD_SETTINGS_COMPLETED_ACTION = MegaFleetApplication
			.getAppPackageName() + ".LOAD_SETTINGS_COMPLETED_ACTION";
	/**
	 * Broadcast with the changed preference key as the MESSAGE extra.
	 */
	public static final String CHANGE_SETTINGS_COMPLETED_ACTION = MegaFleetApplication
			.getAppPackageName() + ".CHANGE_SETTINGS_COMPLETED_ACTION";
	/**
	 * Managers whose request has not been handled yet. Each is added before its request starts and
	 * removed in requestFinished.
	 */
	private List<MFHttpLocalRequestsManager> requestManagers_;
	/**
	 * Passed to stopSelf(int), which stops only if no later start has been delivered. For example,
	 * with starts 1 and 2 in flight, finishing 1 leaves 2's manager listed, so nothing stops.
	 * Finishing 2 empties the list and calls stopSelf(2).
	 */
	private int lastStartId_;

	public static Intent createLoadMainSettingsIntent(Context context) {
		Intent intent = new Intent(context, MainSettingsUpdateService.class);
		intent.putExtra(LAUNCH_MODE_KEY,
				MainSettingsUpdateServiceLaunchMode.LoadMainSettings);
		return intent;
	}

	/**
	 * Only boolean settings can be changed this way. The key must equal one of the five preference
	 * key strings, or the server receives the current values unchanged.
	 */
	public static Intent createChangeSettingIntent(Context context,
			String preferenceKey, boolean value) {
		Intent intent = new Intent(context, MainSettingsUpdateService.class);
		intent.putExtra(LAUNCH_MODE_KEY,
				MainSettingsUpdateServiceLaunchMode.ChangeSetting);
		intent.putExtra(PREFERENCE_KEY, preferenceKey);
		intent.putExtra(PREFERENCE_VALUE_KEY, value);
		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		requestManagers_ = new ArrayList<MFHttpLocalRequestsManager>();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Recorded before dispatch, even for intents that start no request.
		lastStartId_ = startId;
		Bundle extras = intent.getExtras();
		if (extras != null) {
			MainSettingsUpdateServiceLaunchMode launchMode = (MainSettingsUpdateServiceLaunchMode) extras
					.getSerializable(LAUNCH_MODE_KEY);
			if (launchMode != null) {
				switch (launchMode) {
				case LoadMainSettings:
					loadMainSettings();
					break;
				case ChangeSetting:
					String preferenceKey = extras.getString(PREFERENCE_KEY);
					// Only null is rejected. A key that matches none of the five settings still
					// sends a request, with all values read from preferences.
					if (preferenceKey != null) {
						// A missing value reads as false.
						boolean value = extras
								.getBoolean(PREFERENCE_VALUE_KEY);
						changeSetting(preferenceKey, value);
					}
					break;
				default:
					throw new IllegalArgumentException("Unsupported action: "
							+ launchMode.name());
				}
			}
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		for (MFHttpLocalRequestsManager requestManager : requestManagers_) {
			requestManager.releaseObservers();
		}

		super.onDestroy();
	}

	private void loadMainSettings() {
		// Each request has its own manager, so a later one does not take over its listener.
		final MFHttpLocalRequestsManager requestManager = new MFHttpLocalRequestsManager(this);
		// The manager is listed before the request starts, so requestFinished always finds it.
		requestManagers_.add(requestManager);
		requestManager.setMFHttpRequestListener(new MFHttpLocalRequestsManager.MFHttpRequestListener() {
			@Override
			public void onRequestCompleted(String requestClassName,
					MFHttpRequestResult result) {
				if (requestClassName.equals(GetMainSettingsMFHttpRequest.class
						.getName())) {
					GetMainSettingsMFHttpRequest.MainSettingsParser mainSettingsParser = new GetMainSettingsMFHttpRequest.MainSettingsParser();
					try {
						MainSettings mainSettings = mainSettingsParser
								.parse(result);
						// A null parse result is reported as an HTTP response error, and no
						// preference is touched.
						if (mainSettings == null) {
							sendHttpResponseExceptionError();
						} else {
							// Server values overwrite all five local preferences in one edit.
							SharedPreferences preferences = PreferenceManager
									.getDefaultSharedPreferences(MainSettingsUpdateService.this);
							SharedPreferences.Editor prefEditor = preferences.edit();
							prefEditor
									.putBoolean(
											getString(R.string.key_map_visibility),
											mainSettings.getIsVisibleOnMap());
							prefEditor
									.putBoolean(
											getString(R.string.key_see_only_friends),
											mainSettings.getIsSeeOnlyFriends());
							prefEditor
									.putBoolean(
											getString(R.string.key_see_traffic),
											mainSettings.getIsTrafficVisible());
							prefEditor
									.putBoolean(
											getString(R.string.key_satellite_map),
											mainSettings
													.getIsSatteliteMapEnabled());
							prefEditor
									.putBoolean(
											getString(R.string.key_disable_sleep),
											mainSettings.getIsSleepDisabled());
							// commit() writes synchronously on the callback's thread, before
							// LOAD_SETTINGS_COMPLETED_ACTION is broadcast.
							prefEditor.commit();
							sendAction(LOAD_SETTINGS_COMPLETED_ACTION);
						}
					} catch (ConnectException e) {
						sendConnectExceptionError();
					} catch (HttpResponseException e) {
						sendHttpResponseExceptionError();
					}
					// Runs after success and after either caught exception, but only for this
					// request class.
					requestFinished(requestManager);
				}
			}
		});

		GetMainSettingsMFHttpRequest getMainSettingsMFHttpRequest = new GetMainSettingsMFHttpRequest(
				getMegafleetAccessToken());
		requestManager.startRequest(getMainSettingsMFHttpRequest,
				MFHttpUtils.HttpRequestsQueueType.ShortRequests);
	}

	/**
	 * The key is final because the listener captures it for the success broadcast.
	 */
	private void changeSetting(final String preferenceKey,
			boolean preferenceValue) {
		final MFHttpLocalRequestsManager requestManager = new MFHttpLocalRequestsManager(this);
		requestManagers_.add(requestManager);
		requestManager.setMFHttpRequestListener(new MFHttpLocalRequestsManager.MFHttpRequestListener() {
			@Override
			public void onRequestCompleted(String requestClassName,
					MFHttpRequestResult result) {
				if (requestClassName
						.equals(ChangeMainSettingsMFHttpRequest.class.getName())) {
					// On success only the key is broadcast; this method writes nothing to
					// preferences.
					switch (result.getOutcome()) {
					case Success:
						sendMessage(CHANGE_SETTINGS_COMPLETED_ACTION,
								preferenceKey);
						break;
					case ConnectException:
						sendConnectExceptionError();
						break;
					case HttpResponseException:
						sendHttpResponseExceptionError();
						break;
					default:
						break;
					}
					requestFinished(requestManager);
				}
			}
		});

		// The listener is set first, then the request is built and started on the same manager.
		startSettingsChange(requestManager, preferenceKey, preferenceValue);
	}

	/**
	 * Drops the manager of a finished request; with none left the service stops, unless a start
	 * came after the last one it handled.
	 */
	private void requestFinished(MFHttpLocalRequestsManager requestManager) {
		requestManagers_.remove(requestManager);
		if (requestManagers_.isEmpty()) {
			stopSelf(lastStartId_);
		}
	}

	/**
	 * The server takes all five settings in one request. With key_see_traffic and false, traffic
	 * is sent as false and the other four are read from preferences, falling back to true, false,
	 * satellite false, and false if never stored.
	 */
	private void startSettingsChange(MFHttpLocalRequestsManager requestManager,
			String preferenceKey, boolean preferenceValue) {
		boolean isMapVisible = isMapVisible();
		boolean seeOnlyFriends = seeOnlyFriends();
		boolean isTrafficVisible = isTrafficVisible();
		boolean isSatteliteMapEnabled = isSatteliteMapEnabled();
		boolean isSleepDisabled = isSleepDisabled();

		// Keys are compared with the same string resources that loadMainSettings writes. Only the
		// first matching branch applies the new value.
		if (preferenceKey.equals(getString(R.string.key_map_visibility))) {
			isMapVisible = preferenceValue;
		} else if (preferenceKey.equals(getString(R.string.key_see_only_friends))) {
			seeOnlyFriends = preferenceValue;
		} else if (preferenceKey.equals(getString(R.string.key_see_traffic))) {
			isTrafficVisible = preferenceValue;
		} else if (preferenceKey.equals(getString(R.string.key_satellite_map))) {
			isSatteliteMapEnabled = preferenceValue;
		} else if (preferenceKey.equals(getString(R.string.key_disable_sleep))) {
			isSleepDisabled = preferenceValue;
		}

		// The GCM id from AuthorizedUserManager is sent along with the settings.
		ChangeMainSettingsMFHttpRequest changeMainSettingsMFHttpRequest = new ChangeMainSettingsMFHttpRequest(
				getMegafleetAccessToken(), isMapVisible, seeOnlyFriends,
				isTrafficVisible, isSatteliteMapEnabled, isSleepDisabled,
				AuthorizedUserManager.getInstance(this).getGCMId());
		requestManager.startRequest(changeMainSettingsMFHttpRequest,
				MFHttpUtils.HttpRequestsQueueType.ShortRequests);
	}

	/**
	 * Map visibility and traffic default to true when never stored, and the other three settings
	 * default to false.
	 */
	private boolean isMapVisible() {
		return PreferenceManager.getDefaultSharedPreferences(this).getBoolean(
				getString(R.string.key_map_visibility), true);
	}

	private boolean seeOnlyFriends() {
		return PreferenceManager.getDefaultSharedPreferences(this).getBoolean(
				getString(R.string.key_see_only_friends), false);
	}

	private boolean isTrafficVisible() {
		return PreferenceManager.getDefaultSharedPreferences(this).getBoolean(
				getString(R.string.key_see_traffic), true);
	}

	private boolean isSatteliteMapEnabled() {
		return PreferenceManager.getDefaultSharedPreferences(this).getBoolean(
				getString(R.string.key_satellite_map), false);
	}

	private boolean isSleepDisabled() {
		return PreferenceManager.getDefaultSharedPreferences(this).getBoolean(
				getString(R.string.key_disable_sleep), false);
	}

	private enum MainSettingsUpdateServiceLaunchMode {
		LoadMainSettings, ChangeSetting
	}
}
