/*
 * Signs a user in through Facebook or Twitter and exchanges the social login for the app's own
 * secret token. A Facebook login runs through the SDK's LoginManager, whose result is fed to a
 * CallbackManager from onActivityResult. A Twitter login runs in TwitterSignInActivity, and its
 * token and secret come back the same way. Either path starts a sign-in request on one
 * MFHttpLocalRequestsManager, whose listener from onCreate authorizes the user and opens the map,
 * or turns the error status into a dialog or an email prompt that repeats the sign-in. The
 * manager's pending state and the Twitter token are kept across recreation in the saved Bundle.
 */
package com.dorbetor.megafleet.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.dorbetor.megafleet.AuthorizedUserManager;
import com.dorbetor.megafleet.R;
import com.dorbetor.megafleet.android.view.ExtraTextView;
import com.dorbetor.megafleet.java.models.MegafleetDialog;
import com.dorbetor.megafleet.java.validators.BaseValidatorConditionChecker;
import com.dorbetor.megafleet.java.validators.RegexpChecker;
import com.dorbetor.megafleet.mfhttp.MFHttpLocalRequestsManager;
import com.dorbetor.megafleet.mfhttp.MFHttpRequestResult;
import com.dorbetor.megafleet.mfhttp.MFHttpUtils;
import com.dorbetor.megafleet.mfhttp.webapi.FacebookSignInMFHttpRequest;
import com.dorbetor.megafleet.mfhttp.webapi.SecretTokenParser;
import com.dorbetor.megafleet.mfhttp.webapi.TwitterSignInMFHttpRequest;

import java.net.ConnectException;
import java.util.Arrays;

import org.apache.http.client.HttpResponseException;

import twitter4j.auth.AccessToken;

public class SocialSignInActivity extends MegaFleetActivity {

    /**
     * Log tag used only when showDialogForEnterEmail meets a sign-in type it has no case for.
     */
    private static final String LOG = "MegaFleet - SocialSignInActivity";

    /**
     * Tells showDialogForEnterEmail which title to show and which sign-in to repeat once a valid
     * email has been typed.
     */
    private enum SocialSignInType {
        Facebook,
        Twitter
    }

    /**
     * Lets onActivityResult tell the Twitter screen's result apart from every other result, which
     * is handed to the Facebook callback manager instead.
     */
    private static final int TWITTER_SIGN_IN_REQUEST_CODE = 32943;

    private static final String REQUEST_MANAGER_STATE_KEY = "request_manager_state";
    private static final String TWITTER_ACCESS_TOKEN_KEY = "twitter_access_token";
    /**
     * Created in onCreate; it runs both sign-in requests and reports each one to the listener set
     * there, which tells them apart by request class name.
     */
    private MFHttpLocalRequestsManager requestManager_;

    //connect twitter callback
    private AccessToken accessToken_;

    //connect facebook callback
    CallbackManager facebookCallbackManager_ = CallbackManager.Factory.create();

    //Social auth data and concrete action
    private String emailForSocialSignUp_;

    public static Intent createIntent(final Context context) {
        return new Intent(context, SocialSignInActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses the same animation pair as onBackPressed and the close button.
        overridePendingTransition(R.anim.slide_out_top, R.anim.slide_in_top);
        setContentView(R.layout.ac_social_sign_in);

        requestManager_ = new MFHttpLocalRequestsManager(this);
        // Only the two sign-in request classes are handled; other class names are ignored. The
        // parser either returns the token, returns null for a response without one, or throws the
        // connection or HTTP error that selects a dialog below.
        requestManager_.setMFHttpRequestListener(new MFHttpLocalRequestsManager.MFHttpRequestListener() {
            public void onRequestCompleted(String className, MFHttpRequestResult requestResult) {
                if (className.equals(FacebookSignInMFHttpRequest.class.getName())
                        || className.equals(TwitterSignInMFHttpRequest.class.getName())) {
                    SecretTokenParser secretTokenParser = new SecretTokenParser();

                    try {
                        final String secretToken = secretTokenParser.parse(requestResult);
                        if (secretToken == null) {
                            Toast.makeText(SocialSignInActivity.this,
                                    R.string.login_failed_response,
                                    Toast.LENGTH_LONG).show();
                            return;
                        }

                        // The token is stored before MapActivity starts, so the map opens for an
                        // authorized user. RESULT_OK reports success to the screen that started
                        // this one, and finish removes this screen from the back stack.
                        AuthorizedUserManager.getInstance(SocialSignInActivity.this).authorizeUser(secretToken);
                        Intent intent = MapActivity.createIntent(SocialSignInActivity.this);
                        startActivity(intent);
                        setResult(RESULT_OK);
                        finish();
                    } catch (ConnectException connectException) {
                        MegafleetDialog.createErrorDialog(SocialSignInActivity.this, getString(R.string.no_internet_connection)).show();
                    } catch (HttpResponseException httpResponseException) {
                        // The status picks the reaction: 400 is a failed login, 409 an email
                        // already in use, 403 asks for an email and repeats the Twitter sign-in,
                        // and 418 asks for an email for Facebook and also shows the hidden-email
                        // message. The default case is listed first but matches only codes without
                        // a case, such as 500, which reads as server unavailable.
                        switch (httpResponseException.getStatusCode()) {
                            default:
                                MegafleetDialog.createErrorDialog(SocialSignInActivity.this, getString(R.string.server_not_available)).show();
                                break;
                            case 400:
                                MegafleetDialog.createErrorDialog(SocialSignInActivity.this, getString(R.string.login_failed_response)).show();
                                break;
                            case 403:
                                showDialogForEnterEmail(SocialSignInType.Twitter);
                                break;
                            case 409:
                                MegafleetDialog.createErrorDialog(SocialSignInActivity.this, getString(R.string.social_email_is_already_exists)).show();
                                break;
                            case 418:
                                showDialogForEnterEmail(SocialSignInType.Facebook);
                                MegafleetDialog.createErrorDialog(SocialSignInActivity.this, getString(R.string.social_hidden_email)).show();
                                break;
                        }
                    }
                }
            }
        });

        // Only on recreation: the restored Twitter token lets an email prompt repeat
        // signUpWithTwitter, and the restored manager state lets a request started before
        // recreation report to the listener above.
        if (savedInstanceState != null) {
            accessToken_ = (AccessToken) savedInstanceState.getSerializable(TWITTER_ACCESS_TOKEN_KEY);
            requestManager_.restoreSavedState(savedInstanceState.getString(REQUEST_MANAGER_STATE_KEY));
        }
    }

    @Override
    protected void onPause() {
        // The listener is cleared and observers are released only when the screen is finishing; a
        // screen that is merely paused keeps both, so results still reach it.
        if (isFinishing()) {
            requestManager_.setMFHttpRequestListener(null);
            requestManager_.releaseObservers();
        }
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The state is saved so pending requests can be reattached in onCreate.
        outState.putString(REQUEST_MANAGER_STATE_KEY, requestManager_.onSaveInstanceState().toString());
        // A Twitter request answered with 403 after recreation is sent again with this token.
        outState.putSerializable(TWITTER_ACCESS_TOKEN_KEY, accessToken_);
    }

    @Override
    protected void onDestroy() {
        // Observers are released only when this instance goes: one that is merely stopped still
        // gets its result, and a recreated one restores it from the saved state.
        requestManager_.releaseObservers();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_OK carries the token and secret extras; any other result code is logged and
        // starts no request. The pair is kept in accessToken_ so that a later 403 email prompt can
        // send the request again.
        if (requestCode == TWITTER_SIGN_IN_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                String token = data.getStringExtra("twitterToken");
                String secret = data.getStringExtra("twitterSecret");
                accessToken_ = new AccessToken(token, secret);
                signUpWithTwitter();
            } else {
                Log.e("MegaFleet", "Twitter login failed");
            }
        } else {
            // facebookCallbackManager_ has a handler only after signUpWithFacebook has run in this
            // instance; a screen recreated meanwhile ignores the login result. It is only fed results
            // that returned RESULT_OK.
            if (resultCode == RESULT_OK) {
                facebookCallbackManager_.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Closes with the same slide animation pair used on entry.
        finish();
        overridePendingTransition(R.anim.slide_out_top, R.anim.slide_in_top);
    }

    /**
     * Same close path as the back button, wired from the layout.
     */
    public void onCloseSocialNetworksClicked(View v) {
        finish();
        overridePendingTransition(R.anim.slide_out_top, R.anim.slide_in_top);
    }

    public void onFacebookSignInClicked(View v) {
        if (!MFHttpUtils.isNetworkConnected(this)) {
            MegafleetDialog.createErrorDialog(this, getString(R.string.no_internet_connection)).show();
        } else {
            // Clearing the email makes the first Facebook attempt go without one; the email prompt
            // sets it before it calls signUpWithFacebook again.
            emailForSocialSignUp_ = null;
            signUpWithFacebook();
        }
    }

    public void onTwitterSignInClicked(View v) {
        if (!MFHttpUtils.isNetworkConnected(this)) {
            MegafleetDialog.createErrorDialog(this, getString(R.string.no_internet_connection)).show();
        } else {
            // The Twitter login itself happens in TwitterSignInActivity; its answer returns to
            // onActivityResult under TWITTER_SIGN_IN_REQUEST_CODE.
            startActivityForResult(TwitterSignInActivity.createIntent(this), TWITTER_SIGN_IN_REQUEST_CODE);
        }
    }

    /**
     * Builds a borderless, cancelable dialog that asks for an email after the server answered 403
     * or 418, titled for the network whose sign-in is repeated.
     */
    private void showDialogForEnterEmail(final SocialSignInType socialSignInType) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dlg_sign_up_social);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(true);

        ExtraTextView titleExtraTextView = (ExtraTextView) dialog.findViewById(R.id.sign_up_social_title);

        switch (socialSignInType) {
            case Facebook:
                titleExtraTextView.setText(R.string.sign_up_social_facebook_title);
                break;
            case Twitter:
                titleExtraTextView.setText(R.string.sign_up_social_twitter_title);
                break;
            default:
                Log.e(LOG, getString(R.string.social_sign_in_type_undefined));
                break;
        }

        Button signUpButton = (Button) dialog.findViewById(R.id.sign_up_button);
        signUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText emailEditText = (EditText) dialog.findViewById(R.id.sign_up_social_email);
                // The trimmed email is stored in the field before it is validated, because the
                // repeated sign-in reads it from there rather than from the dialog.
                emailForSocialSignUp_ = emailEditText.getText().toString().trim();

                final String incorrectEmailMessage = getString(R.string.incorrect_edit_text, getString(R.string.sign_up_social_email));
                RegexpChecker regexpEmailChecker = RegexpChecker.createEmailRegexpChecker(incorrectEmailMessage);

                // The pattern check runs first and the length limit second. Either failure shows a
                // toast and leaves the dialog open for correction.
                if (!regexpEmailChecker.checkCondition(emailForSocialSignUp_)) {
                    Toast.makeText(SocialSignInActivity.this, incorrectEmailMessage, Toast.LENGTH_LONG).show();
                } else {
                    if (emailForSocialSignUp_.length() > BaseValidatorConditionChecker.MAX_EMAIL_LENGHT) {
                        Toast.makeText(SocialSignInActivity.this, getString(R.string.incorrect_email_size), Toast.LENGTH_SHORT).show();
                    } else {
                        switch (socialSignInType) {
                            case Facebook:
                                signUpWithFacebook();
                                break;
                            case Twitter:
                                signUpWithTwitter();
                                break;
                            default:
                                Log.e(LOG, getString(R.string.social_sign_in_type_undefined));
                        }
                        // The dialog closes only after a valid email has started a new attempt.
                        dialog.cancel();
                    }
                }
            }
        });

        // The close button dismisses the prompt without repeating the sign-in.
        ImageButton closeDialogButton = (ImageButton) dialog.findViewById(R.id.sign_up_twitter_close);
        closeDialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        dialog.show();
    }

    private void signUpWithTwitter() {
        if (!MFHttpUtils.isNetworkConnected(this)) {
            MegafleetDialog.createErrorDialog(this, getString(R.string.no_internet_connection)).show();
        } else {
            // This relies on accessToken_ having been set by onActivityResult, or restored with a
            // recreated screen's state. The request takes the secret first and the token second.
            TwitterSignInMFHttpRequest twitterSignInMFHttpRequest = new TwitterSignInMFHttpRequest(accessToken_.getTokenSecret(), accessToken_.getToken(),
                    emailForSocialSignUp_, "DeviceToken");
            requestManager_.startRequest(twitterSignInMFHttpRequest, MFHttpUtils.HttpRequestsQueueType.ShortRequests);
        }
    }

    private void signUpWithFacebook() {
        if (!MFHttpUtils.isNetworkConnected(this)) {
            MegafleetDialog.createErrorDialog(this, getString(R.string.no_internet_connection)).show();
        } else {
            // A new CallbackManager is created and registered on every attempt; onActivityResult
            // passes the Facebook result to whichever manager the field holds at that moment.
            facebookCallbackManager_ = CallbackManager.Factory.create();
            LoginManager.getInstance().registerCallback(facebookCallbackManager_,
                    new FacebookCallback<LoginResult>() {
                        @Override
                        public void onSuccess(LoginResult loginResult) {
                            // The Facebook access token and the current email, null on a first
                            // attempt, go to the server; the answer arrives at the listener set in
                            // onCreate.
                            FacebookSignInMFHttpRequest facebookSignInMFHttpRequest = new FacebookSignInMFHttpRequest(loginResult.getAccessToken().getToken(),
                                    "DeviceToken", emailForSocialSignUp_);
                            requestManager_.startRequest(facebookSignInMFHttpRequest, MFHttpUtils.HttpRequestsQueueType.ShortRequests);
                        }

                        // A cancelled or failed Facebook login starts no request.
                        @Override
                        public void onCancel() {
                        }

                        @Override
                        public void onError(FacebookException error) {
                        }
                    });
            // Asks for profile, friends and email read permissions; the login result comes back
            // through onActivityResult.
            LoginManager.getInstance().logInWithReadPermissions(this,
                    Arrays.asList("public_profile", "user_friends", "email"));
        }
    }
}
