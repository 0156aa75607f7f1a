/*
 * Runs one server call about another user per start command and mirrors its result into the local
 * users table. Callers build the start intent with createIntent, which packs a launch mode and the
 * user's server id; onStartCommand checks both, creates a fresh MFHttpLocalRequestsManager,
 * records it and dispatches on the mode to one helper. Each helper attaches a completion listener
 * to that manager and then starts one request on the short-request queue. The listener reacts only
 * to its own request class and either updates the user's row through UsersTableHelper or calls the
 * inherited error methods. Every manager is kept until onDestroy, which releases their observers.
 */
package com.dorbetor.megafleet.content.services;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;

import com.dorbetor.megafleet.content.database.UsersTableHelper;
import com.dorbetor.megafleet.java.models.User;
import com.dorbetor.megafleet.mfhttp.MFHttpLocalRequestsManager;
import com.dorbetor.megafleet.mfhttp.MFHttpRequestResult;
import com.dorbetor.megafleet.mfhttp.MFHttpUtils;
import com.dorbetor.megafleet.mfhttp.webapi.AcceptFriendshipMFHttpRequest;
import com.dorbetor.megafleet.mfhttp.webapi.DeclineFriendshipMFHttpRequest;
import com.dorbetor.megafleet.mfhttp.webapi.DeleteFriendshipMFHttpRequest;
import com.dorbetor.megafleet.mfhttp.webapi.GetUserByIdMFHttpRequest;
import com.dorbetor.megafleet.mfhttp.webapi.SendFriendshipMFHttpRequest;
import com.dorbetor.megafleet.mfhttp.webapi.ToggleBlockUserMFHttpRequest;
import com.dorbetor.megafleet.mfhttp.webapi.UserParser;

import java.net.ConnectException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.HttpResponseException;

public class UserInfoUdateService extends MegaFleetService {

    private static final String TAG = "MegaFleet - " + UserInfoUdateService.class.getName();
    /**
     * Extra keys shared by createIntent and onStartCommand; both sides must use the same constants
     * or the command is silently ignored.
     */
    private static final String LAUNCH_MODE_KEY = "launch_mode_key";
    private static final String USER_ID_ON_SERVER = "user_id_on_server";

    /**
     * The enum goes in as a Serializable extra, since Java enums are Serializable, and is read
     * back with getSerializable and a cast. A null or empty id makes onStartCommand skip the
     * command.
     */
    public static Intent createIntent(Context context, UserInfoUpdateLaunchMode operationMode,
                                      String userIdOnServer) {
        Intent intent = new Intent(context, UserInfoUdateService.class);
        intent.putExtra(LAUNCH_MODE_KEY, operationMode);
        intent.putExtra(USER_ID_ON_SERVER, userIdOnServer);
        return intent;
    }

    public enum UserInfoUpdateLaunchMode {
        UpdateUserInfo, SendFrienship, AcceptFriendship, DeclineFriendship, DeleteFriendship, ToggleBlockUser
    }

    /**
     * Manager of the most recently accepted command; the helper methods read it synchronously
     * inside onStartCommand, so it always refers to the manager just created for their own
     * command.
     */
    private MFHttpLocalRequestsManager requestManager_;
    /**
     * Holds every manager created during this service's life so onDestroy can release all of them,
     * not only the latest one. The list is not trimmed when a request finishes.
     */
    private List<MFHttpLocalRequestsManager> requestManagers_;

    @Override
    public void onCreate() {
        super.onCreate();
        requestManagers_ = new ArrayList<>();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Bundle extras = intent.getExtras();
        // Missing extras, a missing mode or a null or empty id all fall through with no manager
        // created and no request sent.
        if (extras != null) {
            final UserInfoUpdateLaunchMode operationMode =
                    (UserInfoUpdateLaunchMode) extras.getSerializable(LAUNCH_MODE_KEY);
            final String userIdOnServer = extras.getString(USER_ID_ON_SERVER);

            if (operationMode != null && !TextUtils.isEmpty(userIdOnServer)) {
                // Each command's request has its own manager, so a later command does not take
                // over the listener (and the user) of one still waiting for its answer.
                requestManager_ = new MFHttpLocalRequestsManager(this);
                requestManagers_.add(requestManager_);
                switch (operationMode) {
                    case UpdateUserInfo:
                        udateUserInfo(userIdOnServer);
                        break;
                    case SendFrienship:
                        sendFriendshipRequest(userIdOnServer);
                        break;
                    case AcceptFriendship:
                        acceptFriendshipRequest(userIdOnServer);
                        break;
                    case DeclineFriendship:
                        declineFriendshipRequest(userIdOnServer);
                        break;
                    case DeleteFriendship:
                        deleteFriendshipRequest(userIdOnServer);
                        break;
                    case ToggleBlockUser:
                        toggleBlockUserStatus(userIdOnServer);
                        break;
                    // Every current enum value has a case, so this branch is reached only if a
                    // value is added to the enum without a matching case here.
                    default:
                        throw new IllegalArgumentException("Unsupported action: " +
                                operationMode.name());
                }
            }
        }
        // With START_NOT_STICKY, Android does not recreate the service after its process is killed
        // unless start intents are still pending, so a command lost that way is not retried.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Releases the observers of every manager ever created, including ones whose requests may
        // still be running.
        for (MFHttpLocalRequestsManager requestManager : requestManagers_) {
            requestManager.releaseObservers();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is refused; the service is used only through startService with createIntent.
        return null;
    }

    private void udateUserInfo(final String userIdOnServer) {
        // The listener is set before startRequest on the same manager, and it ignores completions
        // whose class name is not GetUserByIdMFHttpRequest.
        requestManager_.setMFHttpRequestListener(new MFHttpLocalRequestsManager.MFHttpRequestListener() {
            @Override
            public void onRequestCompleted(String requestClassName, MFHttpRequestResult result) {
                if (requestClassName.equals(GetUserByIdMFHttpRequest.class.getName())) {
                    UserParser userParser = new UserParser();
                    try {
                        // The parser reports a failed request by throwing ConnectException or
                        // HttpResponseException, which are mapped to the two inherited error
                        // methods below; on success the table is untouched until the parse
                        // returns.
                        User user = userParser.parse(result);
                        // The single parsed user is wrapped in a one-element list because the
                        // table helper takes a list of users.
                        List<User> usersList = new ArrayList<>();
                        usersList.add(user);
                        UsersTableHelper.insertOrUpdateUsersInfoIntoDataBase(UserInfoUdateService.this,
                                usersList);
                    } catch (ConnectException e) {
                        sendConnectExceptionError();
                    } catch (HttpResponseException e) {
                        sendHttpResponseExceptionError();
                    }
                }
            }
        });
        GetUserByIdMFHttpRequest getUserByIdMFHttpRequest =
                new GetUserByIdMFHttpRequest(MFHttpUtils.getMegafleetToken(this),
                        userIdOnServer);
        requestManager_.startRequest(getUserByIdMFHttpRequest, MFHttpUtils.HttpRequestsQueueType.ShortRequests);
    }

    private void sendFriendshipRequest(final String userIdOnServer) {
        requestManager_.setMFHttpRequestListener(new MFHttpLocalRequestsManager.MFHttpRequestListener() {
            @Override
            public void onRequestCompleted(String requestClassName, MFHttpRequestResult result) {
                if (requestClassName.equals(SendFriendshipMFHttpRequest.class.getName())) {
                    // Success marks the user as WaitingForAcceptance. Any outcome other than the
                    // three listed leaves the table unchanged and reports nothing.
                    switch (result.getOutcome()) {
                        case Success: {
                            UsersTableHelper.changeUserFriendshipStatus(UserInfoUdateService.this, userIdOnServer,
                                    User.FriendshipStatus.WaitingForAcceptance);
                            break;
                        }
                        case ConnectException: {
                            sendConnectExceptionError();
                            break;
                        }
                        case HttpResponseException: {
                            sendHttpResponseExceptionError();
                            break;
                        }
                    }
                }
            }
        });
        SendFriendshipMFHttpRequest sendFriendshipMFHttpRequest =
                new SendFriendshipMFHttpRequest(MFHttpUtils.getMegafleetToken(this),
                        userIdOnServer);
        requestManager_.startRequest(sendFriendshipMFHttpRequest, MFHttpUtils.HttpRequestsQueueType.ShortRequests);
    }

    private void acceptFriendshipRequest(final String userIdOnServer) {
        requestManager_.setMFHttpRequestListener(new MFHttpLocalRequestsManager.MFHttpRequestListener() {
            @Override
            public void onRequestCompleted(String requestClassName, MFHttpRequestResult result) {
                if (requestClassName.equals(AcceptFriendshipMFHttpRequest.class.getName())) {
                    switch (result.getOutcome()) {
                        // Accepting moves the user straight to Friend in the local table.
                        case Success: {
                            UsersTableHelper.changeUserFriendshipStatus(UserInfoUdateService.this, userIdOnServer,
                                    User.FriendshipStatus.Friend);
                            break;
                        }
                        case ConnectException: {
                            sendConnectExceptionError();
                            break;
                        }
                        case HttpResponseException: {
                            sendHttpResponseExceptionError();
                            break;
                        }
                    }
                }
            }
        });
        AcceptFriendshipMFHttpRequest acceptFriendshipMFHttpRequest =
                new AcceptFriendshipMFHttpRequest(MFHttpUtils.getMegafleetToken(this),
                        userIdOnServer);
        requestManager_.startRequest(acceptFriendshipMFHttpRequest, MFHttpUtils.HttpRequestsQueueType.ShortRequests);
    }

    private void declineFriendshipRequest(final String userIdOnServer) {
        requestManager_.setMFHttpRequestListener(new MFHttpLocalRequestsManager.MFHttpRequestListener() {
            @Override
            public void onRequestCompleted(String requestClassName, MFHttpRequestResult result) {
                if (requestClassName.equals(DeclineFriendshipMFHttpRequest.class.getName())) {
                    switch (result.getOutcome()) {
                        // Declining resets the stored status to Unknown, the same value
                        // deleteFriendshipRequest writes.
                        case Success: {
                            UsersTableHelper.changeUserFriendshipStatus(UserInfoUdateService.this, userIdOnServer,
                                    User.FriendshipStatus.Unknown);
                            break;
                        }
                        case ConnectException: {
                            sendConnectExceptionError();
                            break;
                        }
                        case HttpResponseException: {
                            sendHttpResponseExceptionError();
                            break;
                        }
                    }
                }
            }
        });
        DeclineFriendshipMFHttpRequest declineFriendshipMFHttpRequest =
                new DeclineFriendshipMFHttpRequest(MFHttpUtils.getMegafleetToken(this),
                        userIdOnServer);
        requestManager_.startRequest(declineFriendshipMFHttpRequest, MFHttpUtils.HttpRequestsQueueType.ShortRequests);
    }

    private void deleteFriendshipRequest(final String userIdOnServer) {
        requestManager_.setMFHttpRequestListener(new MFHttpLocalRequestsManager.MFHttpRequestListener() {
            @Override
            public void onRequestCompleted(String requestClassName, MFHttpRequestResult result) {
                if (requestClassName.equals(DeleteFriendshipMFHttpRequest.class.getName())) {
                    switch (result.getOutcome()) {
                        // Deleting also stores Unknown, so locally a removed friend looks like a
                        // user with no relation.
                        case Success: {
                            UsersTableHelper.changeUserFriendshipStatus(UserInfoUdateService.this, userIdOnServer,
                                    User.FriendshipStatus.Unknown);
                            break;
                        }
                        case ConnectException: {
                            sendConnectExceptionError();
                            break;
                        }
                        case HttpResponseException: {
                            sendHttpResponseExceptionError();
                            break;
                        }
                    }
                }
            }
        });
        DeleteFriendshipMFHttpRequest deleteFriendshipMFHttpRequest =
                new DeleteFriendshipMFHttpRequest(MFHttpUtils.getMegafleetToken(this),
                        userIdOnServer);
        requestManager_.startRequest(deleteFriendshipMFHttpRequest, MFHttpUtils.HttpRequestsQueueType.ShortRequests);
    }

    private void toggleBlockUserStatus(final String userIdOnServer) {
        requestManager_.setMFHttpRequestListener(new MFHttpLocalRequestsManager.MFHttpRequestListener() {
            @Override
            public void onRequestCompleted(String requestClassName, MFHttpRequestResult result) {
                if (requestClassName.equals(ToggleBlockUserMFHttpRequest.class.getName())) {
                    // Unlike the friendship helpers, this branch parses the body, because the
                    // server's answer gives the resulting block state rather than just success or
                    // failure.
                    ToggleBlockUserMFHttpRequest.ToggleBlockUserParser toggleBlockUserParser =
                            new ToggleBlockUserMFHttpRequest.ToggleBlockUserParser();
                    Boolean isBlockedUser = false;
                    try {
                        isBlockedUser = toggleBlockUserParser.parse(result);
                        // A null parse result counts as not blocked, so the unboxing in the checks
                        // below cannot throw.
                        if (isBlockedUser == null) {
                            isBlockedUser = false;
                        }
                        // isFriend is read before any status change, since the write below would
                        // alter what it returns. Example: a friend with answer true becomes
                        // Invited and blocked; a non-friend with answer true becomes Unknown and
                        // blocked; answer false keeps the friendship status as it was.
                        if (UsersTableHelper.isFriend(UserInfoUdateService.this, userIdOnServer)
                                && isBlockedUser) {
                            UsersTableHelper.changeUserFriendshipStatus(UserInfoUdateService.this, userIdOnServer,
                                    User.FriendshipStatus.Invited);
                        } else if (isBlockedUser) {
                            UsersTableHelper.changeUserFriendshipStatus(UserInfoUdateService.this, userIdOnServer,
                                    User.FriendshipStatus.Unknown);
                        }
                        // The block flag is written for every parsed answer, including false, so
                        // unblocking clears the stored flag without touching friendship.
                        UsersTableHelper.changeUserBlockState(UserInfoUdateService.this, userIdOnServer, isBlockedUser);
                    } catch (ConnectException e) {
                        sendConnectExceptionError();
                    } catch (HttpResponseException e) {
                        sendHttpResponseExceptionError();
                    }
                }
            }
        });
        ToggleBlockUserMFHttpRequest toggleBlockUserMFHttpRequest =
                new ToggleBlockUserMFHttpRequest(MFHttpUtils.getMegafleetToken(this),
                        userIdOnServer);
        // Like the other helpers, this runs on the ShortRequests queue with the stored token and
        // the target user's server id.
        requestManager_.startRequest(toggleBlockUserMFHttpRequest, MFHttpUtils.HttpRequestsQueueType.ShortRequests);
    }
}
