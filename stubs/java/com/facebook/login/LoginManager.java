// Stand-in for the Facebook SDK's LoginManager (sign-in is not rebuilt): logging in opens the
// stand-in login screen for a result; RESULT_OK hands the callback a LoginResult with this
// install's Facebook access token, any other result is a cancel. No e-mail is shared, as when a
// user hides it.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookActivity;
import com.facebook.FacebookCallback;

import java.util.Collection;
import java.util.UUID;

public class LoginManager {

    public static final int LOGIN_REQUEST_CODE = 0xFB01;

    private static final LoginManager instance_ = new LoginManager();

    private final String token_ = UUID.randomUUID().toString();

    public static LoginManager getInstance() {
        return instance_;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        callbackManager.registerHandler(LOGIN_REQUEST_CODE, new CallbackManager.ResultHandler() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                if (resultCode == Activity.RESULT_OK) {
                    callback.onSuccess(new LoginResult(new AccessToken(token_)));
                } else {
                    callback.onCancel();
                }
            }
        });
    }

    /**
     * The permissions are ignored, whereas the Facebook SDK asks the user to grant them.
     */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        activity.startActivityForResult(new Intent(activity, FacebookActivity.class), LOGIN_REQUEST_CODE);
    }
}
