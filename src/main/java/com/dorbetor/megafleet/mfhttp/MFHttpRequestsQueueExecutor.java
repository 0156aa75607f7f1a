/*
 * Runs HTTP requests stored in a content provider, one at a time, for one queue. A handler thread,
 * woken by an observer on the queued-requests URI and by one initial post, finds this queue's
 * lowest-ranked entry, loads that request's method, URI, headers and entity, and hands them to a
 * single-thread executor that calls the subclass's executeMFHttpRequest. The worker writes the
 * result as response JSON on the request row, marks the request Completed and deletes its queue
 * entry. While a request runs, a second observer watches its row and reports deletion through
 * onActiveRequestCanceled and the canceled flag. stop() releases the observer, the looper and the
 * executor.
 */
package com.dorbetor.megafleet.mfhttp;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.dorbetor.megafleet.mfhttp.MFHttpBaseRequest.HttpMethod;
import com.dorbetor.megafleet.mfhttp.MFHttpBaseRequest.HttpRequestStatus;
import com.dorbetor.megafleet.mfhttp.MFHttpEntity.HttpEntityType;
import com.dorbetor.megafleet.mfhttp.MFHttpRequestResult.Outcome;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class MFHttpRequestsQueueExecutor {

	private Context context_;

	/**
	 * Row id of this queue in the provider; it filters which queued entries this instance runs.
	 */
	private long queueId_;

	/**
	 * Having only one worker thread means at most one request of this queue executes at any
	 * moment.
	 */
	private ExecutorService mfHttpRequestsSingleThreadExecutor_;

	/**
	 * Observer callbacks, the queue scan and request launching all run on this handler's thread,
	 * so launches never overlap each other.
	 */
	private Handler queueManagementHandler_;
	private ContentObserver queuedRequestsObserver_;

	/**
	 * Null while idle. It is set just before the worker is submitted and cleared in the worker's
	 * finally block, and the cancel observer reads it under the instance lock.
	 */
	private Long activeRequestId_ = null;

	/**
	 * Set on the handler thread when the active request's row disappears, and reset at the start
	 * and end of each execution.
	 */
	private boolean isActiveRequestCanceled_ = false;

	public MFHttpRequestsQueueExecutor(Context context, long queueId) {
		context_ = context;
		queueId_ = queueId;

		mfHttpRequestsSingleThreadExecutor_ = Executors
				.newSingleThreadExecutor();

		// A dedicated thread named after the queue id gives the handler a looper of its own.
		HandlerThread queueManagementThread = new HandlerThread(
				"Queue Management Thread for queue: " + queueId_);
		queueManagementThread.start();
		queueManagementHandler_ = new Handler(queueManagementThread.getLooper());

		queuedRequestsObserver_ = new ContentObserver(queueManagementHandler_) {
			@Override
			public void onChange(boolean selfChange) {
				startNextRequestIfPossible();
			}
		};

		// Picks up entries that were already queued before this executor existed, since the
		// observer only reacts to later changes.
		queueManagementHandler_.post(new Runnable() {
			@Override
			public void run() {
				startNextRequestIfPossible();
			}
		});

		// notifyForDescendants is true, so changes under per-entry child URIs of the
		// queued-requests URI also wake the scan.
		context_.getContentResolver().registerContentObserver(
				MFHttpContentProvider.CONTENT_URI_QUEUED_HTTP_REQUESTS, true,
				queuedRequestsObserver_);
	}

	protected Context getContext() {
		return context_;
	}

	/**
	 * Only a request still in Created status is launched. While one is InProgress it stays the
	 * lowest-ranked entry until its queue row is deleted, so every notification in between
	 * launches nothing.
	 */
	private void startNextRequestIfPossible() {
		Long requestIdToExecute = findRequestToExecute();

		if (requestIdToExecute != null) {
			HttpRequestStatus requestStatus = MFHttpUtils.getRequestStatus(
					context_, requestIdToExecute);

			if (requestStatus == HttpRequestStatus.Created) {
				launchRequest(requestIdToExecute);
			}
		}
	}

	private Long findRequestToExecute() {
		// Reads request_id together with the aggregate min(rank_in_queue) over this queue, so the
		// single row names the lowest-ranked entry; for example, ranks 3 and 4 give the entry
		// ranked 3.
		String[] PROJECTION = new String[] {
				"request_id",
				"min(rank_in_queue)" };

		final String selection = "queue_id=?";
		final String[] selectionArgs = { String.valueOf(queueId_) };
		final String sortOrder = null;

		Cursor cursor = context_.getContentResolver().query(
				MFHttpContentProvider.CONTENT_URI_QUEUED_HTTP_REQUESTS,
				PROJECTION, selection, selectionArgs, sortOrder);

		Long requestIdToExecute = null;

		// An empty cursor leaves the id null, which means there is nothing to run.
		if (cursor.moveToFirst()) {
			requestIdToExecute = cursor
					.getLong(cursor
							.getColumnIndex("request_id"));
		}

		cursor.close();

		return requestIdToExecute;
	}

	/**
	 * Loads the request row by id and starts it. If the row is gone, the cursor is empty and
	 * nothing is started.
	 */
	private void launchRequest(long requestId) {
		final String[] projection = {
				"http_method",
				"uri",
				"headers_json",
				"entity_json" };

		final String selection = null;
		final String[] selectionArgs = null;
		final String sortOrder = null;

		Cursor cursor = context_.getContentResolver().query(
				ContentUris
						.withAppendedId(
								MFHttpContentProvider.CONTENT_URI_HTTP_REQUEST_BASE,
								requestId), projection, selection, selectionArgs,
				sortOrder);

		if (cursor.moveToFirst()) {
			HttpMethod httpMethod = HttpMethod
					.getHttpMethodById(cursor
							.getInt(cursor
									.getColumnIndex("http_method")));

			String uri = cursor
					.getString(cursor
							.getColumnIndex("uri"));

			Map<String, String> headers = new HashMap<String, String>();

			// Headers are a JSON array of name/value objects. On malformed JSON the error is
			// logged and the request goes ahead with the headers parsed before the failure.
			try {
				JSONArray headersJson = new JSONArray(cursor
						.getString(cursor
								.getColumnIndex("headers_json")));

				for (int i = 0; i < headersJson.length(); i++) {
					JSONObject headerJson = headersJson.getJSONObject(i);

					headers.put(headerJson.getString("name"),
							headerJson.getString("value"));
				}
			} catch (JSONException e) {
				Log.e("MegaFleet",
						"Wrong formatted json in http request description: " + e.getMessage());
			}

			MFHttpEntity<?> httpEntity = null;

			// An entity is read only for Post and Put; every other method is sent with a null
			// entity.
			if (httpMethod == HttpMethod.Post || httpMethod == HttpMethod.Put) {
				try {
					String entityJsonString = cursor
							.getString(cursor
									.getColumnIndex("entity_json"));

					JSONObject entityJson = new JSONObject(entityJsonString);

					HttpEntityType entityType = HttpEntityType
							.getHttpEntityTypeById(entityJson.getInt("type"));

					// A String type sends the content itself as the body, while a File type treats
					// the content as a path. Other types leave the entity null.
					switch (entityType) {
					case String:
						String entityContent = entityJson.getString("content");
						httpEntity = new MFHttpStringEntity(entityContent);
						break;

					case File:
						String filePath = entityJson.getString("content");
						File file = new File(filePath);
						
						httpEntity = new MFHttpFileEntity(file);
						
						break;

					default:
						break;
					}
				} catch (JSONException e) {
					// Unlike bad headers, a malformed entity stops the launch with a
					// RuntimeException on the handler thread.
					throw new RuntimeException(
							"Wrong formatted json in http request description",
							e);
				}
			}

			executeMFHttpRequestAsync(requestId, httpMethod, uri, headers,
					httpEntity);
		}

		cursor.close();
	}

	/**
	 * The order matters. The flag is reset, the active id is set, the deletion observer is
	 * registered and the status is set to InProgress, all before the worker is submitted, so a
	 * cancellation during execution can already be seen.
	 */
	private void executeMFHttpRequestAsync(final long requestId,
			final HttpMethod httpMethod, final String uri,
			final Map<String, String> headers, final MFHttpEntity<?> httpEntity) {
		isActiveRequestCanceled_ = false;

		setActiveRequestId(requestId);

		// Detects deletion (cancellation) of the request while it is executing
		final ContentObserver executingRequestObserver = new ContentObserver(
				queueManagementHandler_) {
			@Override
			public void onChange(boolean selfChange) {
				synchronized (MFHttpRequestsQueueExecutor.this) {
					if (activeRequestId_ != null) {
						final String[] projection = { "_id" };

						final String selection = null;
						final String[] selectionArgs = null;
						final String sortOrder = null;

						Cursor cursor = context_
								.getContentResolver()
								.query(ContentUris
										.withAppendedId(
												MFHttpContentProvider.CONTENT_URI_HTTP_REQUEST_BASE,
												activeRequestId_), projection,
										selection, selectionArgs, sortOrder);
						
						// A row count of zero means the request row was deleted, which is how
						// cancellation is signalled; see cancelRequest in the service.
						if (cursor.getCount() == 0) {
							isActiveRequestCanceled_ = true;
							
							onActiveRequestCanceled();

							// The observer removes itself once it has seen the deletion; other
							// changes (the status set to InProgress) leave it to the worker's end.
							context_.getContentResolver().unregisterContentObserver(
									this);
						}

						cursor.close();
					}
				}
			}
		};

		// The observer is registered on this request's own row URI, so only changes to that
		// request reach it.
		context_.getContentResolver().registerContentObserver(
				ContentUris.withAppendedId(
						MFHttpContentProvider.CONTENT_URI_HTTP_REQUEST_BASE,
						requestId), true, executingRequestObserver);

		final MFHttpRequestsQueueExecutor self = this;

		// Marked InProgress on the handler thread before the worker runs, so a later launch
		// attempt from the handler sees it as no longer Created.
		MFHttpUtils.updateRequestStatus(context_, requestId,
				HttpRequestStatus.InProgress);

		// Runs on the executor thread. Depending on how executeMFHttpRequest ends, it stores a
		// response or an outcome, then cleans up.
		mfHttpRequestsSingleThreadExecutor_.submit(new Runnable() {
			@Override
			public void run() {
				try {
					MFHttpResponse mfHttpResponse = executeMFHttpRequest(
							requestId, httpMethod, uri, headers, httpEntity);

					onRequestCompleted(requestId,
							mfHttpResponse.getStatusCode(),
							mfHttpResponse.getReasonPhrase(),
							mfHttpResponse.getEntity());
				} catch (AbortedException e) {
					self.getContext()
							.getContentResolver()
							.delete(ContentUris
									.withAppendedId(
											MFHttpContentProvider.CONTENT_URI_QUEUED_HTTP_REQUEST_BASE,
											requestId), null, null);

					self.getContext()
							.getContentResolver()
							.delete(ContentUris
									.withAppendedId(
											MFHttpContentProvider.CONTENT_URI_HTTP_REQUEST_BASE,
											requestId), null, null);
				} catch (ConnectException e) {
					// Only the outcome is stored, with no status code or reason, because no HTTP
					// exchange completed; this is outcome id 1.
					ContentValues values = new ContentValues();

					JSONObject responseJson = new JSONObject();

					try {
						responseJson.put("outcome",
								Outcome.ConnectException.getId());
					} catch (JSONException jsonException) {
						throw new RuntimeException("Wrong formatted json!",
								jsonException);
					}

					values.put("response_json",
							responseJson.toString());

					self.getContext()
							.getContentResolver()
							.update(ContentUris
									.withAppendedId(
											MFHttpContentProvider.CONTENT_URI_HTTP_REQUEST_BASE,
											requestId), values, null, null);
				} catch (NotEnoughFreeDiskSpaceException e) {
					ContentValues values = new ContentValues();

					JSONObject responseJson = new JSONObject();

					try {
						responseJson.put("outcome",
								Outcome.NotEnoughFreeDiskSpaceException.getId());
					} catch (JSONException jsonException) {
						throw new RuntimeException("Wrong formatted json!",
								jsonException);
					}

					values.put("response_json",
							responseJson.toString());

					self.getContext()
							.getContentResolver()
							.update(ContentUris
									.withAppendedId(
											MFHttpContentProvider.CONTENT_URI_HTTP_REQUEST_BASE,
											requestId), values, null, null);
				}

				finally {
					isActiveRequestCanceled_ = false;
					setActiveRequestId(null);
					context_.getContentResolver().unregisterContentObserver(
							executingRequestObserver);
				}

				// This also runs after AbortedException, when the request row is already deleted.
				// The queue deletion that follows frees the head of the queue for the next launch.
				MFHttpUtils.updateRequestStatus(context_, requestId,
						HttpRequestStatus.Completed);

				self.getContext()
						.getContentResolver()
						.delete(ContentUris
								.withAppendedId(
										MFHttpContentProvider.CONTENT_URI_QUEUED_HTTP_REQUEST_BASE,
										requestId), null, null);
			}
		});
	}

	protected abstract MFHttpResponse executeMFHttpRequest(long requestId,
			HttpMethod httpMethod, String uri, Map<String, String> headers,
			MFHttpEntity<?> httpEntity) throws ConnectException,
			AbortedException, NotEnoughFreeDiskSpaceException;

	/**
	 * Builds the response JSON stored on the request row, which holds the status code, the reason
	 * phrase, an outcome id and the entity type and content.
	 */
	private void onRequestCompleted(long requestId, int statusCode,
			String reasonPhrase, MFHttpEntity<?> responseHttpEntity) {
		JSONObject responseJson = new JSONObject();

		try {
			responseJson.put(
					"http_status_code", statusCode);
			
			responseJson.put(
					"http_reason_phrase", reasonPhrase);
			
			// Codes below 400 count as Success, so 302 gives outcome 0, while 404 gives
			// HttpResponseException (2).
			if (statusCode < 400) {
				responseJson.put("outcome", Outcome.Success.getId());
			} else {
				responseJson.put("outcome",
						Outcome.HttpResponseException.getId());

			}

			// A null entity is recorded as type Void and a string entity as type String with its
			// content. Other entity kinds get no type field at all.
			if (responseHttpEntity == null) {
				responseJson.put("response_entity_type",
						HttpEntityType.Void.getId());
			} else {
				if (responseHttpEntity instanceof MFHttpStringEntity) {
					responseJson
							.put("response_entity_type",
									HttpEntityType.String.getId());

					responseJson
							.put("response_entity_content",
									((MFHttpStringEntity) responseHttpEntity)
											.getContent());
				}
			}

			if (responseHttpEntity != null) {
				if (responseHttpEntity instanceof MFHttpStringEntity) {
					responseJson
							.put("response_entity_content",
									((MFHttpStringEntity) responseHttpEntity)
											.getContent());
				}
			}
		} catch (JSONException e) {
			throw new RuntimeException("Wrong formatted json!", e);
		}

		ContentValues values = new ContentValues();

		values.put("response_json",
				responseJson.toString());

		getContext()
				.getContentResolver()
				.update(ContentUris
						.withAppendedId(
								MFHttpContentProvider.CONTENT_URI_HTTP_REQUEST_BASE,
								requestId), values, null, null);
	}

	protected Long getActiveRequestId() {
		return activeRequestId_;
	}

	/**
	 * Synchronized so that the cancel observer, which checks the id under the same lock, never
	 * sees it change halfway through its check.
	 */
	protected synchronized void setActiveRequestId(Long id) {
		activeRequestId_ = id;
	}

	/**
	 * Called on the handler thread while the instance lock is held, after the canceled flag has
	 * been set.
	 */
	protected abstract void onActiveRequestCanceled();

	/**
	 * Lets the subclass's executeMFHttpRequest poll for cancellation, for example to throw
	 * AbortedException.
	 */
	protected boolean isActiveRequestCanceled() {
		return isActiveRequestCanceled_;
	}

	/**
	 * The queue observer is unregistered first so that no new scans are posted, then the looper
	 * quits and drops pending handler work. shutdownNow interrupts the running worker, and the
	 * loop blocks until the worker has fully ended.
	 */
	public final void stop() {
		context_.getContentResolver().unregisterContentObserver(
				queuedRequestsObserver_);

		queueManagementHandler_.getLooper().quit();

		mfHttpRequestsSingleThreadExecutor_.shutdownNow();

		while (!mfHttpRequestsSingleThreadExecutor_.isTerminated()) {
			try {
				mfHttpRequestsSingleThreadExecutor_.awaitTermination(50,
						TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {

			}
		}

	}

	/**
	 * Thrown by executeMFHttpRequest when a request is abandoned; the worker then deletes both the
	 * request row and its queue entry.
	 */
	public static class AbortedException extends IOException {

		private static final long serialVersionUID = -7172257650096523173L;

	}
}
