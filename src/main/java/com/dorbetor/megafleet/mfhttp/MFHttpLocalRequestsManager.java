/*
 * Starts stored HTTP requests and reports their completion to a single listener by watching each
 * request's provider row with a ContentObserver. startRequest stores the request, registers an
 * observer on its row URI, then enqueues it. When a change arrives and the status read back is
 * Completed, the observer unregisters, consumes the result and calls the listener. The list of
 * pending observers is the shared state: onSaveInstanceState writes it as JSON, restoreSavedState
 * rebuilds it, and releaseObservers unregisters and empties it.
 */
package com.dorbetor.megafleet.mfhttp;

import android.content.ContentUris;
import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MFHttpLocalRequestsManager {

    private Context context_;
    /**
     * Observers whose requests have not yet been delivered. onChange checks membership in this
     * list before acting, so being removed from it marks an observer as finished.
     */
    private List<MFHttpRequestObserver> requestObservers_;
    /**
     * Every observer passes this handler to ContentObserver, so onChange runs on its thread; the
     * one-argument constructor uses the main looper.
     */
    private Handler observerHandler_;
    private MFHttpRequestListener listener_;

    public interface MFHttpRequestListener {
        public void onRequestCompleted(String requestClassName, MFHttpRequestResult result);
    }

    public MFHttpLocalRequestsManager(Context context) {
        this(context, new Handler(Looper.getMainLooper()));
    }

    public MFHttpLocalRequestsManager(Context context, Handler handler) {
        context_ = context;
        observerHandler_ = handler;
        requestObservers_ = new ArrayList<MFHttpRequestObserver>();
    }

    public void setMFHttpRequestListener(MFHttpRequestListener listener) {
        listener_ = listener;
    }


    /**
     * Restores the observed requests; completed ones are delivered to the listener right away.
     *
     * @param savedInstanceState JSON string produced by onSaveInstanceState()
     */
    public void restoreSavedState(String savedInstanceState) {
        // Status is read for each entry before deciding what to do, and a null result from
        // consumeRequestResult delivers nothing. A missing key or malformed input ends in a
        // RuntimeException that carries no cause.
        try {
            JSONObject savedState = new JSONObject(savedInstanceState);
            JSONArray requestObserversJsonArray = savedState.getJSONArray("observers");

            for (int i = 0; i < requestObserversJsonArray.length(); i++) {
                JSONObject requestObserverJson = requestObserversJsonArray.getJSONObject(i);
                long requestId = requestObserverJson.getLong("request_id");
                String requestClassName = requestObserverJson.getString("request_class_name");
                MFHttpBaseRequest.HttpRequestStatus requestStatus = MFHttpUtils.getRequestStatus(context_, requestId);

                if (requestStatus == MFHttpBaseRequest.HttpRequestStatus.Completed) {
                    MFHttpRequestResult result = MFHttpUtils.consumeRequestResult(context_, requestId);
                    if (listener_ != null && result != null) {
                        listener_.onRequestCompleted(requestClassName, result);
                    }
                } else {
                    MFHttpRequestObserver requestObserver = new MFHttpRequestObserver(requestId, requestClassName);
                    requestObservers_.add(requestObserver);
                    // Registered on the single-row URI with notifyForDescendants true, matching
                    // what the provider notifies when that row is updated or deleted through its
                    // row URI.
                    context_.getContentResolver().registerContentObserver(ContentUris.withAppendedId(
                            MFHttpContentProvider.CONTENT_URI_HTTP_REQUEST_BASE, requestId), true, requestObserver);
                }

            }

        } catch (JSONException e) {
            throw new RuntimeException("Wrong formatted JSON");
        }
    }

    /**
     * Writes {"observers":[{"request_id":…,"request_class_name":…}]}, the shape restoreSavedState
     * reads back from its string form; the observers themselves stay registered.
     */
    public JSONObject onSaveInstanceState() {
        JSONObject savedStateJson = new JSONObject();
        try {
            JSONArray requestObserversJsonArray = new JSONArray();
            for (int i = 0; i < requestObservers_.size(); i++) {
                JSONObject requestObserverJson = new JSONObject();
                requestObserverJson.put("request_id", requestObservers_.get(i).requestId_);
                requestObserverJson.put("request_class_name", requestObservers_.get(i).requestClassName_);
                requestObserversJsonArray.put(requestObserverJson);
            }
            savedStateJson.put("observers", requestObserversJsonArray);
        } catch (JSONException e) {
            throw new RuntimeException("Wrong formatted JSON");
        }

        return savedStateJson;
    }

    /**
     * Unregisters every pending observer and empties the list, so any onChange already posted
     * returns early at its contains check.
     */
    public void releaseObservers() {
        for (int i = 0; i < requestObservers_.size(); i++) {
            context_.getContentResolver().unregisterContentObserver(requestObservers_.get(i));
        }

        requestObservers_.clear();
    }

    public void startRequest(MFHttpBaseRequest request, MFHttpUtils.HttpRequestsQueueType queueType) {
        long requestId = MFHttpUtils.createRequest(context_, request);
        MFHttpRequestObserver requestObserver = new MFHttpRequestObserver(requestId, request.getClass().getName());
        requestObservers_.add(requestObserver);
        // The observer is registered before enqueueRequest, so any row change that follows queuing
        // already has an observer to reach.
        context_.getContentResolver().registerContentObserver(ContentUris.withAppendedId(
                MFHttpContentProvider.CONTENT_URI_HTTP_REQUEST_BASE, requestId), true, requestObserver);
        MFHttpUtils.enqueueRequest(context_, requestId, queueType);
    }

    private class MFHttpRequestObserver extends ContentObserver {

        public long requestId_;
        public String requestClassName_;

        public MFHttpRequestObserver(long requestId, String requestClassName) {
            super(observerHandler_);
            requestId_ = requestId;
            requestClassName_ = requestClassName;
        }

        @Override
        public void onChange(boolean selfChange) {
            // A change posted before this observer was done can still arrive, when its id may
            // already belong to a newer request.
            if (!requestObservers_.contains(this)) {
                return;
            }
            // Every change to the row calls this, so a status other than Completed is ignored and
            // the observer keeps waiting.
            MFHttpBaseRequest.HttpRequestStatus requestStatus = MFHttpUtils.getRequestStatus(context_, requestId_);

            if (requestStatus == MFHttpBaseRequest.HttpRequestStatus.Completed) {
                // Unregistering here stops further callbacks for this request before its result is
                // consumed. Removal from the list comes last, after the listener has run.
                context_.getContentResolver().unregisterContentObserver(this);
                MFHttpRequestResult result = MFHttpUtils.consumeRequestResult(context_, requestId_);
                if (listener_ != null && result != null) {
                    listener_.onRequestCompleted(requestClassName_, result);
                }

                requestObservers_.remove(this);
            }
        }
    }


}
