/*
 * An Android started service that owns one queue executor per HttpRequestsQueueType and turns
 * intents into provider writes. onCreate finds or creates each type's queue row and starts the
 * matching executor. Enqueue and cancel intents run in arrival order on a single-thread executor
 * and insert or delete the rows that the queue executors observe. onDestroy drains that executor
 * and then stops every queue executor.
 */
package com.dorbetor.megafleet.mfhttp;

import android.app.Service;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;

import com.dorbetor.megafleet.mfhttp.MFHttpUtils.HttpRequestsQueueType;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class MFHttpRequestsService extends Service {

	private static final String REQUEST_ID_KEY = "request_id_key";
	private static final String QUEUE_TYPE_KEY = "queue_type_key";

	private static final String ENQUEUE_REQUEST_ACTION = "enqueue_request";
	private static final String CANCEL_REQUEST_ACTION = "cancel_request";

	/**
	 * With a single thread, enqueue and cancel jobs apply in the order their intents arrived.
	 */
	private ExecutorService enqueuerSingleThreadExecutor_;

	private List<MFHttpRequestsQueueExecutor> httpRequestsQueueExecutors_;

	/**
	 * requestId must name an existing row under the HTTP request URI, because the queue executor
	 * later loads the method, URI, headers and entity from that row.
	 */
	public static Intent createEnqueRequestIntent(Context context,
			long requestId, HttpRequestsQueueType queueType) {

		Intent intent = new Intent(context, MFHttpRequestsService.class);
		intent.setAction(ENQUEUE_REQUEST_ACTION);

		intent.putExtra(REQUEST_ID_KEY, requestId);
		intent.putExtra(QUEUE_TYPE_KEY, queueType.getId());

		return intent;
	}

	/**
	 * Deleting the request row is what an executing request's observer treats as cancellation.
	 */
	public static Intent createCancelRequestIntent(Context context,
			long requestId) {
		Intent intent = new Intent(context, MFHttpRequestsService.class);
		intent.setAction(CANCEL_REQUEST_ACTION);
		
		intent.putExtra(REQUEST_ID_KEY, requestId);
		
		return intent;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Null means the service can only be started with intents, never bound.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		enqueuerSingleThreadExecutor_ = Executors.newSingleThreadExecutor();

		httpRequestsQueueExecutors_ = new ArrayList<MFHttpRequestsQueueExecutor>();

		// Runs once per queue type, so every type has a queue row and an executor before any
		// intent is handled.
		for (HttpRequestsQueueType httpRequetsQueueType : EnumSet
				.allOf(HttpRequestsQueueType.class)) {
			String[] PROJECTION = new String[] { "_id" };

			final String selection = "type=?";
			final String[] selectionArgs = { String
					.valueOf(httpRequetsQueueType.getId()) };
			final String sortOrder = null;

			Cursor cursor = getContentResolver().query(
					MFHttpContentProvider.CONTENT_URI_HTTP_REQUESTS_QUEUES,
					PROJECTION, selection, selectionArgs, sortOrder);

			long queueId;
			
			// An existing queue row is reused across service restarts. Otherwise one is inserted
			// with max_rank 0, so the first request enqueued there gets rank 1.
			if (cursor.moveToFirst()) {
				queueId = cursor
						.getLong(cursor
								.getColumnIndex("_id"));
			} else {
				ContentValues values = new ContentValues();
				
				values.put(
						"type",
						httpRequetsQueueType.getId());
				
				values.put(
						"max_rank", 0);
				
				Uri queueContenturi = getContentResolver().insert(
						MFHttpContentProvider.CONTENT_URI_HTTP_REQUESTS_QUEUES,
						values);
				
				queueId = ContentUris.parseId(queueContenturi);
			}

			cursor.close();

			// PinsRequests, ShortRequests and PeriodicRequests share the
			// ShortRequestsQueueExecutor class, but each gets its own instance and queue id and so
			// runs independently.
			switch (httpRequetsQueueType) {
			case PinsRequests:
				httpRequestsQueueExecutors_
						.add(new ShortRequestsQueueExecutor(this, queueId));
				break;

			case ShortRequests:
				httpRequestsQueueExecutors_
						.add(new ShortRequestsQueueExecutor(this, queueId));
				break;

			case PeriodicRequests:
				httpRequestsQueueExecutors_
						.add(new ShortRequestsQueueExecutor(this, queueId));
				break;

			case Download:
				httpRequestsQueueExecutors_
						.add(new DownloadRequestQueueExecutor(this, queueId));
				break;

			case Upload:
				httpRequestsQueueExecutors_
						.add(new UploadRequestsQueueExecutor(this, queueId));
				break;

			default:
				throw new RuntimeException("Unsupported queue type!");
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// With START_STICKY the system can restart the service with a null intent, and that case
		// does nothing here.
		if (intent != null) {
			if (intent.getAction().equals(ENQUEUE_REQUEST_ACTION)) {
				// A missing extra falls back to 0 for both the request id and the queue type id.
				final long requestId = intent.getLongExtra(REQUEST_ID_KEY, 0);

				final HttpRequestsQueueType queueType = HttpRequestsQueueType
						.getHttpRequetsQueueTypeById(intent.getIntExtra(
								QUEUE_TYPE_KEY,
								0));

				Runnable r = new Runnable() {
					@Override
					public void run() {
						enqueueRequest(requestId, queueType);
					}
				};

				enqueuerSingleThreadExecutor_.submit(r);
			} else if (intent.getAction().equals(CANCEL_REQUEST_ACTION)) {
				final long requestId = intent.getLongExtra(REQUEST_ID_KEY, 0);

				Runnable r = new Runnable() {
					@Override
					public void run() {
						cancelRequest(requestId);
					}
				};

				enqueuerSingleThreadExecutor_.submit(r);
			}
		}

		// START_STICKY asks the system to recreate the service after the process is killed.
		return START_STICKY;
	}

	/**
	 * Appends the request at the tail of its queue. It reads max_rank, inserts the queue entry
	 * with max_rank + 1 and writes that value back; for example, a max_rank of 4 gives rank 5 and
	 * stores 5. It relies on onCreate having created the queue row.
	 */
	private synchronized void enqueueRequest(long requestId,
			HttpRequestsQueueType queueType) {
		String[] PROJECTION = new String[] {
				"_id",
				"max_rank" };

		final String selection = "type=?";
		final String[] selectionArgs = { String.valueOf(queueType.getId()) };
		final String sortOrder = null;

		Cursor cursor = getContentResolver().query(
				MFHttpContentProvider.CONTENT_URI_HTTP_REQUESTS_QUEUES,
				PROJECTION, selection, selectionArgs, sortOrder);

		cursor.moveToFirst();

		long queueId = cursor
				.getLong(cursor
						.getColumnIndex("_id"));

		long maxRank = cursor
				.getLong(cursor
						.getColumnIndex("max_rank"));
		long requestRankInQueue = maxRank + 1;

		cursor.close();

		ContentValues values = new ContentValues();

		values.put("request_id", requestId);
		values.put("queue_id", queueId);
		values.put("rank_in_queue",
				requestRankInQueue);

		getContentResolver().insert(
				MFHttpContentProvider.CONTENT_URI_QUEUED_HTTP_REQUESTS, values);

		ContentValues maxRankValues = new ContentValues();

		maxRankValues.put("max_rank",
				maxRank + 1);

		final String where = null;
		final String[] whereArgs = null;

		getContentResolver().update(
				ContentUris
						.withAppendedId(
								MFHttpContentProvider.CONTENT_URI_HTTP_REQUESTS_QUEUE_BASE,
								queueId), maxRankValues, where, whereArgs);
	}

	/**
	 * The queue entry is deleted first so that the request cannot be picked up again. Deleting the
	 * request row afterwards signals cancellation to the request if it is already executing.
	 */
	private synchronized void cancelRequest(long requestId) {
		getContentResolver()
				.delete(ContentUris
						.withAppendedId(
								MFHttpContentProvider.CONTENT_URI_QUEUED_HTTP_REQUEST_BASE,
								requestId), null, null);

		getContentResolver()
				.delete(ContentUris
						.withAppendedId(
								MFHttpContentProvider.CONTENT_URI_HTTP_REQUEST_BASE,
								requestId), null, null);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// shutdownNow discards enqueue and cancel jobs that have not started yet, and the loop
		// waits until the running job has finished.
		enqueuerSingleThreadExecutor_.shutdownNow();

		while (!enqueuerSingleThreadExecutor_.isTerminated()) {
			try {
				enqueuerSingleThreadExecutor_.awaitTermination(50,
						TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {

			}
		}

		// Each stop() call blocks until that queue's worker has ended.
		for (MFHttpRequestsQueueExecutor queueExecutor : httpRequestsQueueExecutors_) {
			queueExecutor.stop();
		}
	}
}
