/*
 * Keeps the signed-in user's token, server id, nickname, avatar and push registration id in a
 * private SharedPreferences file, and hands them out through one instance per process.
 * authorizeUser stores the token, marks the user as logged in, attaches a response handler to the
 * request manager and fetches the user's profile. That handler writes back a changed id, nickname
 * and avatar and tells registered listeners. The nickname and avatar setters also notify
 * listeners, so server updates and local changes reach observers the same way. clearData wipes
 * every stored value and detaches the handler.
 */
package com.dorbetor.megafleet;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.dorbetor.megafleet.content.services.ChatsInfoUpdateService;
import com.dorbetor.megafleet.content.services.MainSettingsUpdateService;
import com.dorbetor.megafleet.content.services.NotificationSettingsUpdateService;
import com.dorbetor.megafleet.content.services.UsersSearchService;
import com.dorbetor.megafleet.java.models.User;
import com.dorbetor.megafleet.mfhttp.MFHttpLocalRequestsManager;
import com.dorbetor.megafleet.mfhttp.MFHttpRequestResult;
import com.dorbetor.megafleet.mfhttp.MFHttpUtils;
import com.dorbetor.megafleet.mfhttp.webapi.GetAuthorizedUserMFHttpRequest;

import java.net.ConnectException;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import org.apache.http.client.HttpResponseException;

public class AuthorizedUserManager {

    /**
     * Callbacks run on the thread that calls a setter or that delivers the profile request result.
     */
    public interface OnUserDataChangesListener {
        public void onNicknameChanged(String nickname);
        public void onAvatarChanged(String avatarUrl);
        public void onErrorHappens(String message);
    };

    private static final String USER_PREFERENCES_NAME = "USER_PREFERENCES";
    private static final String USER_PREF_IS_USER_LOGGED = "USER_PREF_IS_USER_LOGGED";
    private static final String USER_PREF_SECRET_TOKEN = "USER_PREF_SECRET_TOKEN";
    private static final String USER_PREF_ID = "USER_PREF_ID";
    private static final String USER_PREF_GCM_ID = "USER_PREF_GCM_ID";
    private static final String USER_PREF_NICKNAME = "USER_PREF_NICKNAME";
    private static final String USER_PREF_AVATAR_URI = "USER_PREF_AVATAR_URI";
    private static final String USER_PREF_AVATAR_ID = "USER_PREF_AVATAR_ID";

    /**
     * Created lazily by getInstance and kept in a static field, together with the Context passed
     * on that first call.
     */
    private static AuthorizedUserManager instance_ = null;

    private Context context_;
    private SharedPreferences preferences_;
    private MFHttpLocalRequestsManager requestsManager_;
    /**
     * Backed by a WeakHashMap, so each listener is held only weakly. A listener with no other
     * strong reference can drop out of the set and stop getting callbacks. Being a set, it keeps
     * one entry even if the same listener is added twice.
     */
    private Set<OnUserDataChangesListener> listeners_ = Collections.newSetFromMap(new WeakHashMap<OnUserDataChangesListener,Boolean>());

    private AuthorizedUserManager(Context context){
        context_= context;
        preferences_ = context_.getSharedPreferences(USER_PREFERENCES_NAME, Context.MODE_PRIVATE);
        requestsManager_ = new MFHttpLocalRequestsManager(context_);
        // Built once and reused for every registration. It parses the user and reports an error
        // when the server id is empty; otherwise it stores only the fields that differ from the
        // saved ones.
        getAuthorizedUserMFHttpRequestListener_ = new MFHttpLocalRequestsManager.MFHttpRequestListener() {
            @Override
            public void onRequestCompleted(String requestClassName, MFHttpRequestResult requestResult) {
                // The request manager can report other request types; only the authorized-user
                // request is handled here.
                if (requestClassName.equals(GetAuthorizedUserMFHttpRequest.class.getName())) {
                    GetAuthorizedUserMFHttpRequest.AuthorizedUserParser parser = new GetAuthorizedUserMFHttpRequest.AuthorizedUserParser();
                    try {
                        User user = parser.parse(requestResult);
                        String id = user.getIdOnServer();
                        // An empty server id counts as a failed update: every listener gets an
                        // error and nothing stored is touched.
                        if (user.getIdOnServer().isEmpty()) {
                            for (OnUserDataChangesListener listener : listeners_) {
                                listener.onErrorHappens(context_.getString(R.string.alert_dialog_user_info_update_failed));
                            }
                        } else {
                            String nickname = user.getNickname();
                            String avatarUrl = user.getPhotoUrl();
                            // The id is written straight to preferences because it has no setter
                            // and no listener callback.
                            if (!id.equals(getId())) {
                                preferences_.edit()
                                        .putString(USER_PREF_ID, id)
                                        .commit();
                            }
                            if (!nickname.equals(getNickName())) {
                                setNickName(nickname);
                            }
                            // getAvatarUrl returns null before any avatar is stored, so equals is
                            // false and a non-null first URL is saved and announced.
                            if (!avatarUrl.equals(getAvatarUrl())) {
                                setAvatarUrl(avatarUrl);
                            }
                        }
                    } catch (ConnectException e) {
                        for (OnUserDataChangesListener listener : listeners_) {
                            listener.onErrorHappens(context_.getString(R.string.no_internet_connection));
                        }
                    } catch (HttpResponseException e) {
                        for (OnUserDataChangesListener listener : listeners_) {
                            listener.onErrorHappens(context_.getString(R.string.server_not_available));
                        }
                    }
                }
            }

        };
        // A user still logged in from earlier data gets the handler at once; otherwise
        // authorizeUser attaches it later.
        if (isUserLogged()) {
            registerAuthorizedUserMFHttpRequestListener();
        }
    }

    /**
     * Only the context from the first call is used; contexts passed on later calls are ignored.
     */
    public static AuthorizedUserManager getInstance(Context context) {
        if (instance_ == null) {
            instance_ = new AuthorizedUserManager(context);
        }
        return instance_;
    }

    public boolean isUserLogged() {
        return preferences_.getBoolean(USER_PREF_IS_USER_LOGGED, false);
    }

    public String getSecretToken() {
        return preferences_.getString(USER_PREF_SECRET_TOKEN, null);
    }

    /**
     * The token and logged-in flag are committed before the handler is attached and the profile
     * request starts. That way isUserLogged and getSecretToken already reflect the new login when
     * the response is handled.
     */
    public void authorizeUser(String secretToken) {
        SharedPreferences.Editor editor = preferences_.edit();
        editor.putString(USER_PREF_SECRET_TOKEN, secretToken);
        editor.putBoolean(USER_PREF_IS_USER_LOGGED, true);
        editor.commit();
        registerAuthorizedUserMFHttpRequestListener();
        updateAuthorizedData();
    }

    public String getId() {
        return preferences_.getString(USER_PREF_ID, "");
    }

    public String getNickName() {
        return preferences_.getString(USER_PREF_NICKNAME, "");
    }

    /**
     * Stores the value and notifies each listener even if it is unchanged; the response handler
     * does the comparison itself before calling.
     */
    public void setNickName(String nickName) {
        preferences_.edit()
                .putString(USER_PREF_NICKNAME, nickName)
                .commit();
        for (OnUserDataChangesListener listener : listeners_) {
            listener.onNicknameChanged(nickName);
        }
    }

    public String getAvatarUrl() {
        return preferences_.getString(USER_PREF_AVATAR_URI, null);
    }

    /**
     * Like setNickName, stores first and then notifies every listener without comparing against
     * the old value.
     */
    public void setAvatarUrl(String avatarUrl) {
        preferences_.edit()
                .putString(USER_PREF_AVATAR_URI, avatarUrl)
                .commit();
        for (OnUserDataChangesListener listener : listeners_) {
            listener.onAvatarChanged(avatarUrl);
        }
    }

    /**
     * Returns -1 when no avatar id has been stored.
     */
    public int getAvatarId() {
        return preferences_.getInt(USER_PREF_AVATAR_ID, -1);
    }

    public void setAvatarId(int avatarId) {
        preferences_.edit()
                .putInt(USER_PREF_AVATAR_ID, avatarId)
                .commit();
    }

    public void setGCMId(String GCMId) {
        preferences_.edit()
                .putString(USER_PREF_GCM_ID, GCMId)
                .commit();
    }

    public String getGCMId() {
        return preferences_.getString(USER_PREF_GCM_ID, "");
    }

    /**
     * Clearing removes every key, including the push id and the logged-in flag. After this,
     * isUserLogged is false and the start methods below return false until new data is stored.
     */
    public void clearData() {
        preferences_.edit().clear().commit();
        unregisterAuthorizedUserMFHttpRequestListener();
    }

    /**
     * The token comes from MFHttpUtils.getMegafleetToken, not getSecretToken. The result is
     * handled by the listener attached through registerAuthorizedUserMFHttpRequestListener.
     */
    public void updateAuthorizedData() {
        GetAuthorizedUserMFHttpRequest getAuthorizedUserMFHttpRequest = new GetAuthorizedUserMFHttpRequest(MFHttpUtils.getMegafleetToken(context_));
        requestsManager_.startRequest(getAuthorizedUserMFHttpRequest, MFHttpUtils.HttpRequestsQueueType.ShortRequests);
    }

    /**
     * A null listener is ignored.
     */
    public void registerChangesListener(OnUserDataChangesListener listener) {
        if (listener != null) {
            listeners_.add(listener);
        }
    }

    public void unregisterChangesListener(OnUserDataChangesListener listener) {
        if (listener != null) {
            listeners_.remove(listener);
        }
    }

    /**
     * Returns false and starts nothing when no token is stored; after clearData the token is null,
     * so this returns false. Otherwise it starts the friends, requests and blocked-users load plus
     * the chats refresh, and returns true.
     */
    public boolean startLoadUserHistory() {
        if (TextUtils.isEmpty(getSecretToken())) {
            return false;
        } else {
            context_.startService(UsersSearchService.creatLoadFriendsFriendshipRequestsAndBlockedUsersIntent(context_));
            context_.startService(ChatsInfoUpdateService.createUpdateAllChatsInfoIntent(context_));
            return true;
        }
    }

    /**
     * Both the push id and the token must be non-empty; GCMRegistrationHelper stores the push id
     * just before calling this.
     */
    public boolean startLoadUserSettings() {
        if (TextUtils.isEmpty(getGCMId()) || TextUtils.isEmpty(getSecretToken())) {
            return false;
        } else {
            context_.startService(MainSettingsUpdateService.createLoadMainSettingsIntent(context_));
            return true;
        }
    }

    public boolean startLoadNotificationSettings() {
        if (TextUtils.isEmpty(getGCMId()) || TextUtils.isEmpty(getSecretToken())) {
            return false;
        } else {
            context_.startService(NotificationSettingsUpdateService.createLoadNotificationSettingsIntent(context_));
            return true;
        }
    }

    /**
     * Attached to the request manager only while the user is logged in; clearData replaces it with
     * null.
     */
    private MFHttpLocalRequestsManager.MFHttpRequestListener getAuthorizedUserMFHttpRequestListener_;

    private void registerAuthorizedUserMFHttpRequestListener() {
        requestsManager_.setMFHttpRequestListener(getAuthorizedUserMFHttpRequestListener_);
    }

    private void unregisterAuthorizedUserMFHttpRequestListener() {
        requestsManager_.setMFHttpRequestListener(null);
    }
}
