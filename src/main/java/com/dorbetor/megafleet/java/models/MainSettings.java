/*
 * Read-only bundle of user settings: map visibility, friends-only viewing, the traffic and
 * satellite layers, whether sleep is disabled, and the device token with its device type code.
 * Values are set only in the constructor and exposed through getters, with no checks on them.
 */
package com.dorbetor.megafleet.java.models;

public class MainSettings {
	private boolean isVisibleOnMap_;
	private boolean isSeeOnlyFriends_;
	private boolean isTrafficVisible_;
	private boolean  isSatteliteMapEnabled_;
	private boolean isSleepDisabled_;
	private String deviceToken_;
	private String deviceTypeShortCode_;

	/**
	 * Five booleans come in a row here, so swapped arguments still compile; keep callers in this
	 * exact order.
	 */
	public MainSettings(boolean isVisibleOnMap, boolean isSeeOnlyFriends,boolean isTrafficVisable,boolean isSatteliteMapEnabled, boolean isSleepDisabled, String deviceToken, String deviceTypeShortCode) {
		this.isVisibleOnMap_ = isVisibleOnMap;
		this.isSeeOnlyFriends_ = isSeeOnlyFriends;
		this.isTrafficVisible_ = isTrafficVisable;
		this.isSatteliteMapEnabled_ = isSatteliteMapEnabled;
		this.isSleepDisabled_ = isSleepDisabled;
		this.deviceToken_ = deviceToken;
		this.deviceTypeShortCode_ = deviceTypeShortCode;
	}

	public boolean getIsVisibleOnMap() {
		return isVisibleOnMap_;
	}

	public boolean getIsSeeOnlyFriends() {
		return isSeeOnlyFriends_;
	}

	public boolean getIsTrafficVisible() {
		return  isTrafficVisible_;
	}

	public boolean getIsSatteliteMapEnabled() {
		return isSatteliteMapEnabled_;
	}

	public boolean getIsSleepDisabled() {
		return isSleepDisabled_;
	}

	public String getDeviceToken() {
		return deviceToken_;
	}

	public String getDeviceTypeShortCode() {
		return deviceTypeShortCode_;
	}
}
