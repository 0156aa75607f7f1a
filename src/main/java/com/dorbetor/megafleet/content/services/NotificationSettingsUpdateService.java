/*
 * Fetches notification settings from the server and stores each setting's radius in the
 * notifications_preferences SharedPreferences file. One MFHttpLocalRequestsManager is created in
 * onCreate and reused for every start. Each load sets a new listener on it and starts the request
 * on the ShortRequests queue, and onDestroy releases its observers.
 */
package com.dorbetor.megafleet.content.services;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.dorbetor.megafleet.java.models.EventPin;
import com.dorbetor.megafleet.java.models.NotificationSettingsItem;
import com.dorbetor.megafleet.mfhttp.MFHttpLocalRequestsManager;
import com.dorbetor.megafleet.mfhttp.MFHttpRequestResult;
import com.dorbetor.megafleet.mfhttp.MFHttpUtils;
import com.dorbetor.megafleet.mfhttp.webapi.GetNotificationSettingsMFHttpRequest;

import java.net.ConnectException;
import java.util.List;

import org.apache.http.client.HttpResponseException;

public class NotificationSettingsUpdateService extends MegaFleetService {

	private static final String LAUNCH_MODE_KEY = "launch_mode_key";
	
	/**
	 * Shared by all start commands for this service's lifetime; each load replaces its listener.
	 */
	private MFHttpLocalRequestsManager requestManager_;
	
	private enum NotificationSettingsUpdateServiceLaunchMode {
		LoadNotificationSettings
	}
	
	public static Intent createLoadNotificationSettingsIntent(Context context) {
		Intent intent = new Intent(context, NotificationSettingsUpdateService.class);
		intent.putExtra(LAUNCH_MODE_KEY, NotificationSettingsUpdateServiceLaunchMode.LoadNotificationSettings);
		return intent;
	}
	
	public void onCreate() {
		super.onCreate();
		requestManager_ = new MFHttpLocalRequestsManager(this);
	}
	
	/**
	 * Runs on the main thread and starts the request directly; an intent without extras or a mode
	 * is ignored.
	 */
	public int onStartCommand(Intent intent, int flags, int startId) {		
		Bundle extras = intent.getExtras();
		
		if (extras != null) {
			NotificationSettingsUpdateServiceLaunchMode mode = (NotificationSettingsUpdateServiceLaunchMode) extras.getSerializable(LAUNCH_MODE_KEY);
			if (mode != null) {
				switch (mode) {
					case LoadNotificationSettings: {
						loadNotificationSettings();
					} break;
					
					default: {
						throw new IllegalArgumentException("Unsupported action: " + mode.name());
					}
				}
			}
		}
		
		return START_NOT_STICKY;
	}
	
	@Override
	public void onDestroy() {
		requestManager_.releaseObservers();
		super.onDestroy();
	}
	
	private void loadNotificationSettings() {
		requestManager_.setMFHttpRequestListener(new MFHttpLocalRequestsManager.MFHttpRequestListener() {
			@Override
			public void onRequestCompleted(String requestClassName, MFHttpRequestResult requestResult) {
				// No outcome is checked here. Failures surface only as the two exceptions the
				// parser throws, each passed to an inherited error sender.
				if (requestClassName.equals(GetNotificationSettingsMFHttpRequest.class.getName())) {
					GetNotificationSettingsMFHttpRequest.NotificationSettingsListParser notificationSettingsListParser = new GetNotificationSettingsMFHttpRequest.NotificationSettingsListParser();
					
					try {						
						List<NotificationSettingsItem> notificationSettingsItems = notificationSettingsListParser.parse(requestResult);
						
						SharedPreferences preferences = getSharedPreferences("notifications_preferences", Context.MODE_PRIVATE);
						// Each item becomes one entry keyed by its pin type's enum name, with the
						// radius as a string; for example, a radius of 500 is stored as "500". A
						// type code seen twice keeps the last value, and commit writes
						// synchronously once per item.
						for (NotificationSettingsItem item : notificationSettingsItems) {
							preferences.edit().putString(EventPin.PinType.getPinTypeByTypeCode(item.getTypeCode()).name(),
														 String.valueOf(item.getNotificationRadius()))
											   .commit();							
						}						
					} catch (ConnectException e) { 
						sendConnectExceptionError();
					} catch (HttpResponseException e) {
						sendHttpResponseExceptionError();
					} 
				}
			}
		});
		
		GetNotificationSettingsMFHttpRequest getNotificationSettingsMFHttpRequest = new GetNotificationSettingsMFHttpRequest(getMegafleetAccessToken());
		requestManager_.startRequest(getNotificationSettingsMFHttpRequest, MFHttpUtils.HttpRequestsQueueType.ShortRequests);
	}

}
