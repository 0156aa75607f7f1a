/*
 * Base service that gives subclasses in-process broadcasting of results and errors. A
 * LocalBroadcastManager created in onCreate sends an action with an optional MESSAGE string, or a
 * network-error action carrying a NetworkErrorType. Receivers read these extras with the two
 * static getters. Subclasses must run super.onCreate before broadcasting, because broadcaster_ is
 * null until then. The inner ContentObserver keeps a request id and looks up that request's
 * status.
 */
package com.dorbetor.megafleet.content.services;

import android.app.Service;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.dorbetor.megafleet.MegaFleetApplication;
import com.dorbetor.megafleet.R;
import com.dorbetor.megafleet.mfhttp.MFHttpBaseRequest;
import com.dorbetor.megafleet.mfhttp.MFHttpUtils;

import org.apache.http.util.TextUtils;

public class MegaFleetService extends Service {
	/**
	 * Carries the error text in the MESSAGE extra.
	 */
	public static final String ERROR_RECEIVED_ACTION = MegaFleetApplication
			.getAppPackageName() + ".ERROR_RECEIVED_ACTION";
	/**
	 * Carries a NetworkErrorType in the NETWORK_ERROR_TYPE extra, not a message.
	 */
	public static final String NETWORK_ERROR_RECEIVED_ACTION = MegaFleetApplication
			.getAppPackageName() + ".NETWORK_ERROR_RECEIVED_ACTION";
	private static final String MESSAGE = "message";
	private static final String NETWORK_ERROR_TYPE = "network_error_type";
	private LocalBroadcastManager broadcaster_;

	/**
	 * Returns null for broadcasts sent without a message, such as those from sendAction.
	 */
	public static String getMessage(Intent intent) {
		return intent.getStringExtra(MESSAGE);
	}

	public static NetworkErrorType getNetworkErrorType(Intent intent) {
		return (NetworkErrorType) intent
				.getSerializableExtra(NETWORK_ERROR_TYPE);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Local broadcasts reach only receivers registered in this process.
		broadcaster_ = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// The service is only started, never bound.
		return null;
	}

	protected void sendMessage(String action, String message) {
		// Apache TextUtils.isEmpty treats null and "" alike. An empty action sends nothing, and an
		// empty message sends the action without the extra.
		if (!TextUtils.isEmpty(action)) {
			Intent intent = new Intent(action);
			if (!TextUtils.isEmpty(message)) {
				intent.putExtra(MESSAGE, message);
			}
			broadcaster_.sendBroadcast(intent);
		}
	}

	protected void sendAction(String action) {
		sendMessage(action, null);
	}

	protected void sendErrorMessage(String message) {
		sendMessage(ERROR_RECEIVED_ACTION, message);
	}

	protected void sendNotEnoughFreeDiskSpaceError() {
		sendMessage(ERROR_RECEIVED_ACTION,
				getString(R.string.alert_dialog_not_enough_free_disk_space));
	}

	protected void sendExternalStorageNotAvailableError() {
		sendMessage(ERROR_RECEIVED_ACTION,
				getString(R.string.alert_dialog_external_storage_not_available));
	}

	/**
	 * A null type sends nothing; the two protected wrappers always pass a constant.
	 */
	private void sendNetworkError(NetworkErrorType networkErrorType) {
		if (networkErrorType != null) {
			Intent intent = new Intent(NETWORK_ERROR_RECEIVED_ACTION);
			intent.putExtra(NETWORK_ERROR_TYPE, networkErrorType);
			broadcaster_.sendBroadcast(intent);
		}
	}

	protected void sendConnectExceptionError() {
		sendNetworkError(NetworkErrorType.ConnectionError);
	}

	protected void sendHttpResponseExceptionError() {
		sendNetworkError(NetworkErrorType.HttpResponseError);
	}

	protected String getMegafleetAccessToken() {
		return MFHttpUtils.getMegafleetToken(this);
	}

	public static enum NetworkErrorType {
		ConnectionError, HttpResponseError
	}

	/**
	 * An inner class, so it can use the enclosing service as the Context for the status lookup.
	 */
	protected abstract class BaseRequestContentObserver extends ContentObserver {
		private long requestId_;

		public BaseRequestContentObserver(Handler handler, long requestId) {
			super(handler);
			requestId_ = requestId;
		}

		/**
		 * Each call asks MFHttpUtils for the status of the stored id, using the service as the
		 * Context.
		 */
		public MFHttpBaseRequest.HttpRequestStatus getRequestStatus() {
			return MFHttpUtils
					.getRequestStatus(MegaFleetService.this, getRequestId());
		}

		public long getRequestId() {
			return requestId_;
		}
	}
}
