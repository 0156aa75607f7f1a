/*
 * Fetches lists of users in the background and stores them in the users table. A start command is
 * handled on a single executor thread: it first cancels and unregisters the observers left from
 * the previous command, then creates, observes and enqueues the HTTP requests for the new one. A
 * content observer for each request runs on a dedicated handler thread and waits for the request's
 * status to become Completed. It then parses the result into users, writes them, and resets
 * friendship or blocking state for the list kinds. The list of active observers, guarded by the
 * service's monitor, is the shared state: when it empties after a write, a completion broadcast
 * goes out, while connection and response failures send error broadcasts instead.
 */
package com.dorbetor.megafleet.content.services;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;

import com.dorbetor.megafleet.MegaFleetApplication;
import com.dorbetor.megafleet.content.database.UsersTableHelper;
import com.dorbetor.megafleet.java.models.User;
import com.dorbetor.megafleet.mfhttp.MFHttpBaseRequest;
import com.dorbetor.megafleet.mfhttp.MFHttpContentProvider;
import com.dorbetor.megafleet.mfhttp.MFHttpRequestResult;
import com.dorbetor.megafleet.mfhttp.MFHttpUtils;
import com.dorbetor.megafleet.mfhttp.webapi.GetBlockedUsersMFHttpRequest;
import com.dorbetor.megafleet.mfhttp.webapi.GetFriendsMFHttpRequest;
import com.dorbetor.megafleet.mfhttp.webapi.GetFriendshipRequestsMFHttpRequest;
import com.dorbetor.megafleet.mfhttp.webapi.GetUsersByKeywordMFHttpRequest;
import com.dorbetor.megafleet.mfhttp.webapi.UsersListParser;

import java.net.ConnectException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.http.client.HttpResponseException;

/**
 * A started service: commands arrive as intents built by the static factories below, and onBind
 * returns null, so clients cannot bind to it.
 */
public class UsersSearchService extends MegaFleetService {

    /**
     * Handler on the RequestsObservingThread created in onCreate; every observer is built with it,
     * so onChange runs on that thread rather than on the main thread or the executor thread.
     */
    private Handler requestsObservingHandler_;

    /**
     * Observers of the batch started by the latest command, read and written only under the
     * service's monitor. It shrinks as observers complete and is cleared when a new command
     * arrives; finding it empty after a write triggers the completion broadcast.
     */
    private List<UsersListRequestContentObserver> activeRequestContentObservers_;

    /**
     * Broadcast action sent when the last observer of a batch has written its users; the
     * package-name prefix ties the action to this app.
     */
    public static final String SEARCH_COMPLETED_ACTION = MegaFleetApplication.getAppPackageName() +
            ".SEARCH_COMPLETED_ACTION";

    /**
     * Holds the mode enum; enums are Serializable, so putExtra stores it and onStartCommand reads
     * it back with getSerializable.
     */
    private static final String LUNCH_MODE_KEY = "lunch_mode_key";
    private static final String KEYWORD_KEY = "keyword";

    /**
     * The keyword may be null, and the handler then searches with an empty string; surrounding
     * spaces are trimmed there, not here.
     */
    public static Intent creatUserSearchIntent(Context context, String keyword) {
        Intent result = new Intent(context, UsersSearchService.class);

        result.putExtra(LUNCH_MODE_KEY, UsersSearchServiceLunchMode.SearchUsers);
        result.putExtra(KEYWORD_KEY, keyword);

        return result;
    }

    /**
     * Carries no keyword: this mode starts the friends, friendship-request and blocked-users
     * requests as one batch, and the completion broadcast waits for all three.
     */
    public static Intent creatLoadFriendsFriendshipRequestsAndBlockedUsersIntent(Context context) {
        Intent result = new Intent(context, UsersSearchService.class);

        result.putExtra(LUNCH_MODE_KEY,
                UsersSearchServiceLunchMode.LoadFriendsFriendshipRequestsAndBlockedUsers);

        return result;
    }

    /**
     * Uses the LoadFriends mode with a keyword, so the friends request is built with the
     * two-argument constructor; the combined mode uses the one-argument form.
     */
    public static Intent creatSearchFriendsIntent(Context context, String keyword) {
        Intent result = new Intent(context, UsersSearchService.class);

        result.putExtra(LUNCH_MODE_KEY, UsersSearchServiceLunchMode.LoadFriends);
        result.putExtra(KEYWORD_KEY, keyword);

        return result;
    }

    public static Intent creatLoadBlockedUsersIntent(Context context) {
        Intent result = new Intent(context, UsersSearchService.class);

        result.putExtra(LUNCH_MODE_KEY, UsersSearchServiceLunchMode.LoadBlockedUsers);

        return result;
    }

    /**
     * Chooses which requests a command starts; each observer also keeps one, which decides the
     * reset applied after its users are written.
     */
    private enum UsersSearchServiceLunchMode {
        LoadFriendsFriendshipRequestsAndBlockedUsers,
        LoadFriends,
        LoadFriendshipRequest,
        SearchUsers,
        LoadBlockedUsers
    }

    /**
     * Single worker thread, so commands are processed one at a time in arrival order; a new
     * command cannot start until the previous one has set up its requests.
     */
    private ExecutorService intentProcessingSingleThreadExecutor_;

    @Override
    public void onCreate() {
        super.onCreate();

        intentProcessingSingleThreadExecutor_ = Executors.newSingleThreadExecutor();

        // The thread must be started before getLooper, which returns null for a thread that is not
        // alive.
        HandlerThread requestsObservingThread = new HandlerThread("RequestsObservingThread");
        requestsObservingThread.start();
        requestsObservingHandler_ = new Handler(requestsObservingThread.getLooper());

        activeRequestContentObservers_ = new ArrayList<UsersListRequestContentObserver>();
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // A start intent without extras is ignored and no work is queued.
        final Bundle extras = intent.getExtras();

        if (extras != null) {
            intentProcessingSingleThreadExecutor_.submit(new Runnable() {
                @Override
                public void run() {
                    // Cancels the previous batch first, so results that arrive for it are neither
                    // written nor counted toward this batch's completion.
                    deactivateAllActiveRequestContentObservers();

                    UsersSearchServiceLunchMode operationMode = (UsersSearchServiceLunchMode) extras.getSerializable(LUNCH_MODE_KEY);

                    switch (operationMode) {
                        case SearchUsers:
                            // A null keyword becomes empty; trim then turns "  abc " into "abc".
                            String keyword = extras.getString(KEYWORD_KEY);
                            if (keyword == null) {
                                keyword = "";
                            }
                            startSearchUsers(keyword.trim());
                            break;
                        case LoadFriends:
                            keyword = extras.getString(KEYWORD_KEY);
                            if (keyword == null) {
                                keyword = "";
                            }
                            startSearchFriends(keyword.trim());
                            break;
                        case LoadFriendshipRequest:
                            break;
                        case LoadBlockedUsers:
                            startLoadingBlockedUsers();
                            break;
                        case LoadFriendsFriendshipRequestsAndBlockedUsers:
                            // Both calls add their observers to the same list, under one lock, so
                            // no observer finds the list empty in between. The completion
                            // broadcast therefore waits for all three requests.
                            synchronized (UsersSearchService.this) {
                                startLoadFriendsAndFriendshipRequest();
                                startLoadingBlockedUsers();
                            }
                            break;
                        default:
                            throw new IllegalArgumentException("Unsupported action: " +
                                    operationMode.name());
                    }
                }
            });
        }

        // With START_NOT_STICKY, a killed service is not recreated unless start intents are still
        // pending.
        return START_NOT_STICKY;
    }

    /**
     * Starts two requests as one batch. For each, it creates the request to get an id, registers
     * the observer on that request's URI and adds it to the active list, and only then enqueues,
     * so a fast request cannot change status before anyone listens. Holding the service lock for
     * the whole method stops completing observers from removing themselves until both are in the
     * list.
     */
    private synchronized void startLoadFriendsAndFriendshipRequest() {
        GetFriendsMFHttpRequest friendsSearchMFHttpRequest = new GetFriendsMFHttpRequest(
                getMegafleetAccessToken());

        long friendsSearchRequestId = MFHttpUtils.createRequest(this, friendsSearchMFHttpRequest);

        UsersListRequestContentObserver loadFriendsObserver =
                new UsersListRequestContentObserver(requestsObservingHandler_, friendsSearchRequestId,
                        UsersSearchServiceLunchMode.LoadFriends);

        // withAppendedId appends the id as a path segment, e.g. id 42 gives the base URI followed
        // by /42; true also delivers changes for URIs below it.
        getContentResolver().registerContentObserver(
                ContentUris.withAppendedId(MFHttpContentProvider.CONTENT_URI_QUEUED_HTTP_REQUEST_BASE,
                        friendsSearchRequestId),
                true,
                loadFriendsObserver);

        activeRequestContentObservers_.add(loadFriendsObserver);

        MFHttpUtils.enqueueRequest(this, friendsSearchRequestId,
                MFHttpUtils.HttpRequestsQueueType.ShortRequests);

        GetFriendshipRequestsMFHttpRequest friendshipRequestsMFHttpRequest =
                new GetFriendshipRequestsMFHttpRequest(getMegafleetAccessToken());

        long friendshipRequestsRequestId = MFHttpUtils.createRequest(this,
                friendshipRequestsMFHttpRequest);

        UsersListRequestContentObserver loadfriendshipRequestsObserver =
                new UsersListRequestContentObserver(requestsObservingHandler_,
                        friendshipRequestsRequestId, UsersSearchServiceLunchMode.LoadFriendshipRequest);

        getContentResolver().registerContentObserver(
                ContentUris.withAppendedId(MFHttpContentProvider.CONTENT_URI_QUEUED_HTTP_REQUEST_BASE,
                        friendshipRequestsRequestId),
                true, loadfriendshipRequestsObserver);

        activeRequestContentObservers_.add(loadfriendshipRequestsObserver);

        MFHttpUtils.enqueueRequest(this, friendshipRequestsRequestId,
                MFHttpUtils.HttpRequestsQueueType.ShortRequests);
    }

    /**
     * Same create, register, add, enqueue order as above, for one keyword-filtered friends
     * request.
     */
    private synchronized void startSearchFriends(String keyword) {
        GetFriendsMFHttpRequest friendsSearchMFHttpRequest = new GetFriendsMFHttpRequest(
                getMegafleetAccessToken(), keyword);

        long friendsSearchRequestId = MFHttpUtils.createRequest(this, friendsSearchMFHttpRequest);

        UsersListRequestContentObserver loadFriendsObserver =
                new UsersListRequestContentObserver(requestsObservingHandler_, friendsSearchRequestId,
                        UsersSearchServiceLunchMode.LoadFriends);

        getContentResolver().registerContentObserver(
                ContentUris.withAppendedId(MFHttpContentProvider.CONTENT_URI_QUEUED_HTTP_REQUEST_BASE,
                        friendsSearchRequestId),
                true,
                loadFriendsObserver);

        activeRequestContentObservers_.add(loadFriendsObserver);

        MFHttpUtils.enqueueRequest(this, friendsSearchRequestId,
                MFHttpUtils.HttpRequestsQueueType.ShortRequests);
    }

    /**
     * Keyword search across users; its observer only inserts or updates rows and applies no reset.
     */
    private synchronized void startSearchUsers(String keyword) {
        GetUsersByKeywordMFHttpRequest usersSearchMFHttpRequest =
                new GetUsersByKeywordMFHttpRequest(getMegafleetAccessToken(), keyword);

        long requestId = MFHttpUtils.createRequest(this, usersSearchMFHttpRequest);

        UsersListRequestContentObserver loadStrangersRequestObserver =
                new UsersListRequestContentObserver(requestsObservingHandler_, requestId,
                        UsersSearchServiceLunchMode.SearchUsers);

        getContentResolver().registerContentObserver(
                ContentUris.withAppendedId(MFHttpContentProvider.CONTENT_URI_QUEUED_HTTP_REQUEST_BASE,
                        requestId),
                true,
                loadStrangersRequestObserver);

        activeRequestContentObservers_.add(loadStrangersRequestObserver);

        MFHttpUtils.enqueueRequest(this, requestId,
                MFHttpUtils.HttpRequestsQueueType.ShortRequests);
    }

    /**
     * Also called inside the combined case while that block already holds the service lock; Java
     * monitors are reentrant, so this synchronized method does not block there.
     */
    private synchronized void startLoadingBlockedUsers() {
        GetBlockedUsersMFHttpRequest blockedUsersMFHttpRequest = new GetBlockedUsersMFHttpRequest(
                getMegafleetAccessToken());

        long requestId = MFHttpUtils.createRequest(this, blockedUsersMFHttpRequest);

        UsersListRequestContentObserver loadBlockedUsersRequestObserver =
                new UsersListRequestContentObserver(requestsObservingHandler_, requestId,
                        UsersSearchServiceLunchMode.LoadBlockedUsers);

        getContentResolver().registerContentObserver(
                ContentUris.withAppendedId(MFHttpContentProvider.CONTENT_URI_QUEUED_HTTP_REQUEST_BASE,
                        requestId),
                true,
                loadBlockedUsersRequestObserver);

        activeRequestContentObservers_.add(loadBlockedUsersRequestObserver);

        MFHttpUtils.enqueueRequest(this, requestId,
                MFHttpUtils.HttpRequestsQueueType.ShortRequests);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // shutdownNow interrupts a running command and drops queued ones; the loop polls every 50
        // ms until the worker has stopped, ignoring interrupts, so no start method can add
        // observers after the cleanup below.
        intentProcessingSingleThreadExecutor_.shutdownNow();
        while (!intentProcessingSingleThreadExecutor_.isTerminated()) {

            try {
                intentProcessingSingleThreadExecutor_.awaitTermination(50, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                // Ignore
            }
        }

        // Quitting the looper stops onChange dispatch; messages still queued on it are discarded.
        requestsObservingHandler_.getLooper().quit();

        // Runs last, so every observer registered by the now-stopped executor is canceled and
        // unregistered.
        deactivateAllActiveRequestContentObservers();
    }

    /**
     * Callers are the executor thread and onDestroy, which runs after the executor has terminated.
     * The cancel flag is set here under the service's lock, under which onChange reads it before
     * writing anything.
     */
    private synchronized void deactivateAllActiveRequestContentObservers() {
        for (UsersListRequestContentObserver contentObserver : activeRequestContentObservers_) {
            contentObserver.cancel();
            getContentResolver().unregisterContentObserver(contentObserver);
        }

        activeRequestContentObservers_.clear();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * One per queued request: the request id is used to poll the status, the mode picks the reset,
     * and the cancel flag is set when a newer command replaces the batch.
     */
    private class UsersListRequestContentObserver extends ContentObserver {

        private UsersSearchServiceLunchMode lunchMode_;

        private long requestId_;

        private boolean isCanceled_;

        public UsersListRequestContentObserver(Handler handler, long requestId,
                                               UsersSearchServiceLunchMode operationMode) {
            super(handler);
            lunchMode_ = operationMode;
            requestId_ = requestId;
            isCanceled_ = false;
        }

        @Override
        public void onChange(boolean selfChange) {
            // Notifications carry no status, so it is read from the request store on each call;
            // any status other than Completed leaves the observer registered to wait for the next
            // change.
            MFHttpBaseRequest.HttpRequestStatus status = MFHttpUtils.getRequestStatus(UsersSearchService.this,
                    requestId_);
            if (status == MFHttpBaseRequest.HttpRequestStatus.Completed) {
                // Unregistered and removed before the result is consumed, so later notifications
                // for this request are not handled again, and the batch counts it as finished even
                // if parsing fails.
                getContentResolver().unregisterContentObserver(this);
                synchronized (UsersSearchService.this) {
                    activeRequestContentObservers_.remove(this);
                }

                MFHttpRequestResult requestResult =
                        MFHttpUtils.consumeRequestResult(UsersSearchService.this, getRequestId());

                // A null result is reported as an HTTP response error and nothing is written.
                if (requestResult == null) {
                    sendHttpResponseExceptionError();
                } else {
                    List<User> usersList = null;
                    // A ConnectException sends the connection error and an HttpResponseException
                    // sends the response error; either one returns before any write and without a
                    // completion broadcast.
                    try {
                        final UsersListParser usersListParser = new UsersListParser();
                        usersList = usersListParser.parse(requestResult);
                    } catch (ConnectException e) {
                        sendConnectExceptionError();
                        return;
                    } catch (HttpResponseException e) {
                        sendHttpResponseExceptionError();
                        return;
                    }

                    // Locks on the service, the same monitor the synchronized start methods use.
                    // Observers run on the observing thread, while start methods run on the
                    // executor thread. The lock keeps database writes and reset passes from
                    // interleaving with a new batch being set up. When a newer command has
                    // canceled this observer's batch, its results are stale and are not written.
                    synchronized (UsersSearchService.this) {
                        if (isCanceled()) {
                            return;
                        }
                        UsersTableHelper.insertOrUpdateUsersInfoIntoDataBase(UsersSearchService.this, usersList);

                        // Each list kind resets against the fetched list: LoadFriends passes
                        // Friend, LoadFriendshipRequest passes Invited and WaitingForAcceptance,
                        // and LoadBlockedUsers passes blocked=true. SearchUsers has no case, so
                        // keyword results are written without any reset.
                        switch (lunchMode_) {
                            case LoadFriends:
                                UsersTableHelper.resetUsersByFriendshipStatus(
                                        UsersSearchService.this, usersList,
                                        User.FriendshipStatus.Friend);
                                break;
                            case LoadFriendshipRequest:
                                UsersTableHelper.resetUsersByFriendshipStatus(
                                        UsersSearchService.this, usersList,
                                        User.FriendshipStatus.Invited,
                                        User.FriendshipStatus.WaitingForAcceptance);
                                break;
                            case LoadBlockedUsers:
                                UsersTableHelper.resetUsersByBlockingState(
                                        UsersSearchService.this, usersList,
                                        true);
                        }

                        // The list is empty only after every observer of the current batch has
                        // removed itself, so in the combined mode the broadcast can come only
                        // after all three requests have completed.
                        if (activeRequestContentObservers_.size() == 0) {
                            sendAction(SEARCH_COMPLETED_ACTION);
                        }
                    }
                }
            }
        }

        public long getRequestId() {
            return requestId_;
        }

        /**
         * Synchronized on the observer itself, so a flag set by cancel on the executor thread is
         * seen by onChange on the observing thread.
         */
        public synchronized boolean isCanceled() {
            return isCanceled_;
        }

        public synchronized void cancel() {
            isCanceled_ = true;
        }
    }
}
