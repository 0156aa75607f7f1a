/*
 * Collects a nickname, e-mail and password, checks them locally, then sends a sign-up request
 * through a request manager owned by this screen, whose listener handles the reply. On success the
 * returned secret token authorizes the user, the map screen starts, and this screen finishes with
 * RESULT_OK. Connection and HTTP failures show error dialogs instead. The manager's state is
 * written to the instance bundle and handed back to it on recreation. Social sign-in runs as a
 * sub-screen, and its RESULT_OK also closes this screen with RESULT_OK.
 */
package com.dorbetor.megafleet.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;

import com.dorbetor.megafleet.AuthorizedUserManager;
import com.dorbetor.megafleet.R;
import com.dorbetor.megafleet.java.models.MegafleetDialog;
import com.dorbetor.megafleet.java.validators.BaseValidatorConditionChecker;
import com.dorbetor.megafleet.java.validators.RegexpChecker;
import com.dorbetor.megafleet.mfhttp.MFHttpLocalRequestsManager;
import com.dorbetor.megafleet.mfhttp.MFHttpRequestResult;
import com.dorbetor.megafleet.mfhttp.MFHttpUtils;
import com.dorbetor.megafleet.mfhttp.webapi.SecretTokenParser;
import com.dorbetor.megafleet.mfhttp.webapi.SignUpMFHttpRequest;

import java.net.ConnectException;

import org.apache.http.client.HttpResponseException;

public class RegistrationActivity extends MegaFleetActivity {

    /**
     * Bundle key under which the request manager's state string is saved in onSaveInstanceState
     * and read back in onCreate.
     */
    private static final String REQUEST_MANAGER_STATE_KEY = "request_manager_state";
    /**
     * Request code that onActivityResult matches to recognize a social sign-in screen returning.
     */
    private static final int REQUEST_SOCIAL_SIGN_IN = 103;

    private EditText nicknameEditText_;
    private EditText emailEditText_;
    private EditText passwordEditText_;
    private CheckBox agreeWithTermsCheckBox_;
    private MFHttpLocalRequestsManager requestsManager_;
    /**
     * Created on each accepted sign-up tap; stays null in an instance where sign-up was never
     * tapped.
     */
    private MegafleetDialog loadingDialog_;

    public RegistrationActivity() {
        super();
    }

    public static Intent createIntent (Context context) {
        return new Intent(context, RegistrationActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView, because Android rejects window
        // features once content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.ac_registration);

        nicknameEditText_ = (EditText) findViewById(R.id.registration_nickname);
        emailEditText_ = (EditText) findViewById(R.id.registration_email);
        passwordEditText_ = (EditText) findViewById(R.id.registration_password);
        agreeWithTermsCheckBox_ = (CheckBox) findViewById(R.id.registration_agree_with_terms);

        requestsManager_ = new MFHttpLocalRequestsManager(this);
        requestsManager_.setMFHttpRequestListener(new MFHttpLocalRequestsManager.MFHttpRequestListener() {
            @Override
            public void onRequestCompleted(String requestClassName, final MFHttpRequestResult result) {
                // Only replies to the sign-up request are handled; results for any other request
                // class pass through untouched.
                if (requestClassName.equals(SignUpMFHttpRequest.class.getName())) {
                    SecretTokenParser parser = new SecretTokenParser();
                    String secretToken;
                    try {
                        // Dismissed before parsing so the non-cancelable loading dialog closes on
                        // success and on both handled failures alike. A screen recreated while the
                        // request ran has shown none.
                        if (loadingDialog_ != null) {
                            loadingDialog_.dismiss();
                        }
                        // parse either returns the token or throws one of the two exceptions
                        // caught below, so the authorization and navigation steps run only on a
                        // successful reply.
                        secretToken = parser.parse(result);
                        AuthorizedUserManager authorizedUserManager = AuthorizedUserManager.getInstance(RegistrationActivity.this);
                        authorizedUserManager.authorizeUser(secretToken);
                        Intent mapIntent = MapActivity.createIntent(RegistrationActivity.this);
                        startActivity(mapIntent);
                        // The result is set before finish so that the screen that launched
                        // registration receives RESULT_OK.
                        setResult(RESULT_OK);
                        finish();
                    } catch (ConnectException e) {
                        MegafleetDialog.createErrorDialog(
                                RegistrationActivity.this, getString(R.string.no_internet_connection))
                                .show();
                    } catch (HttpResponseException e) {
                        // 409 Conflict: the e-mail or nickname is already taken
                        if (result.getStatusCode() == 409) {
                            // The fields are read again when the reply arrives rather than when
                            // the request was sent, and trimmed the same way as on sending.
                            String email = emailEditText_.getText().toString().trim();
                            String nickname = nicknameEditText_.getText().toString().trim();
                            String dialogMessage;
                            if (result.getReasonPhrase().contains(email)) {
                                dialogMessage = getString(R.string.registration_failed_response_email, email);
                            } else if (result.getReasonPhrase().contains(nickname)) {
                                dialogMessage = getString(R.string.registration_failed_response_nickname, nickname);
                            } else {
                                dialogMessage = getString(R.string.registration_failed_response);
                            }
                            MegafleetDialog.createErrorDialog(RegistrationActivity.this,
                                    dialogMessage).show();
                        } else {
                            // Any HTTP failure other than 409 is reported as the server being
                            // unavailable.
                            MegafleetDialog.createErrorDialog(RegistrationActivity.this,
                                    getString(R.string.server_not_available))
                                    .show();
                        }
                    }
                }
            }
        });
        // Only a recreated screen has saved state, and its string comes from onSaveInstanceState
        // below.
        if (savedInstanceState != null) {
            requestsManager_.restoreSavedState(savedInstanceState.getString(REQUEST_MANAGER_STATE_KEY));
        }
    }

    @Override
    protected void onPause() {
        // The listener is dropped only when the screen is leaving for good. A pause for another
        // screen or a configuration change keeps it attached.
        if (isFinishing()) {
            requestsManager_.setMFHttpRequestListener(null);
            requestsManager_.releaseObservers();
        }
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The manager's state is stored as its string form, which restoreSavedState takes back in
        // onCreate.
        outState.putString(REQUEST_MANAGER_STATE_KEY, requestsManager_.onSaveInstanceState().toString());
    }

    @Override
    protected void onDestroy() {
        // Observers are released only when this instance goes: one that is merely stopped still
        // gets its result, and a recreated one restores it from the saved state.
        requestsManager_.releaseObservers();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {
        // Both conditions must hold. A cancelled social sign-in, or any other request code, leaves
        // this screen open and only reaches the superclass.
        if (resultCode == RESULT_OK && requestCode == REQUEST_SOCIAL_SIGN_IN) {
            setResult(RESULT_OK);
            finish();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    public void onSignUpClicked(View view) {
        // The network check comes first, so with no connection the fields are not validated at
        // all.
        if (!MFHttpUtils.isNetworkConnected(this)) {
            MegafleetDialog.createErrorDialog(this, getString(R.string.no_internet_connection)).show();
        } else if (isFieldsValid()) {
            loadingDialog_ = MegafleetDialog.createDialog(this, R.layout.dlg_loading);
            // Non-cancelable, so the user cannot dismiss it while the request runs; the listener
            // dismisses it when a reply comes.
            loadingDialog_.setCancelable(false);
            loadingDialog_.show();
            SignUpMFHttpRequest request = new SignUpMFHttpRequest(
                    nicknameEditText_.getText().toString().trim(),
                    emailEditText_.getText().toString().trim(),
                    passwordEditText_.getText().toString().trim(),
                    "DeviceTokenStub"
            );
            // Sends the trimmed field text, as isFieldsValid checked it.
            requestsManager_.startRequest(request, MFHttpUtils.HttpRequestsQueueType.ShortRequests);
        }
    }

    /**
     * Open Social Networks authorization screen.
     *
     * @param view View from which this method is called
     */
    public void onOpenSocialNetworksClicked(View view) {
        Intent intent = SocialSignInActivity.createIntent(this);
        // The result comes back in onActivityResult under REQUEST_SOCIAL_SIGN_IN.
        startActivityForResult(intent, REQUEST_SOCIAL_SIGN_IN);
    }

    public void onBackClick(View view) {
        finish();
    }

    public void onAgreementClicked(View view) {
        // Flips the checkbox to the opposite of its current state.
        if (agreeWithTermsCheckBox_.isChecked()) {
            agreeWithTermsCheckBox_.setChecked(false);
        } else {
            agreeWithTermsCheckBox_.setChecked(true);
        }
    }

    public void onPrivacyPolicyClicked(View view) {
        Intent intent = TermsAndPolicyActivity.createIntent(this, TermsAndPolicyActivity.TermsAndPolicyLaunchMode.PrivacyPolicy);
        startActivity(intent);
    }

    public void onTermsOfUseClicked(View view) {
        Intent intent = TermsAndPolicyActivity.createIntent(this, TermsAndPolicyActivity.TermsAndPolicyLaunchMode.TermsOfUse);
        startActivity(intent);
    }

    /**
     * Checks run in a fixed order, and only the first failure shows its dialog before false is
     * returned. For example, with the terms box unchecked and every field empty, only the terms
     * message appears. Validators are built with their messages so the same text is shown when a
     * regex fails.
     */
    private boolean isFieldsValid() {
        boolean isValid = false;
        String nickname = nicknameEditText_.getText().toString().trim();
        String email = emailEditText_.getText().toString().trim();
        String password = passwordEditText_.getText().toString().trim();
        String incorrectNicknameMessage = getString(R.string.incorrect_nickname);
        RegexpChecker regexpNicknameChecker = RegexpChecker.createNicknameRegexpChecker(incorrectNicknameMessage);
        String incorrectEmailMessage = getString(R.string.incorrect_edit_text, getString(R.string.forgot_password_dialog_email));
        String incorrectPasswordMessage = getString(R.string.incorrect_password);
        RegexpChecker regexpEmailChecker = RegexpChecker.createEmailRegexpChecker(incorrectEmailMessage);
        RegexpChecker regexpPasswordChecker = RegexpChecker.createPasswordRegexpChecker(incorrectPasswordMessage);

        if (!agreeWithTermsCheckBox_.isChecked()) {
            MegafleetDialog.createErrorDialog(this, getString(R.string.registration_alert_dialog_agree_with_terms)).show();
        } else if (nickname.length() == 0 || email.length() == 0 || password.length() == 0) {
            MegafleetDialog.createErrorDialog(this, getString(R.string.registration_alert_dialog_fill_out_fields)).show();
        } else if (nickname.length() > BaseValidatorConditionChecker.MAX_NICKNAME_LENGHT || nickname.length() < BaseValidatorConditionChecker.MIN_NICKNAME_LENGHT) {
            MegafleetDialog.createErrorDialog(this, getString(R.string.incorrect_nickname_size)).show();
        } else if (email.length() > BaseValidatorConditionChecker.MAX_EMAIL_LENGHT) {
            MegafleetDialog.createErrorDialog(this, getString(R.string.incorrect_email_size)).show();
        } else if (!regexpNicknameChecker.checkCondition(nickname)) {
            MegafleetDialog.createErrorDialog(this, incorrectNicknameMessage).show();
        } else if (!regexpEmailChecker.checkCondition(email)) {
            MegafleetDialog.createErrorDialog(this, incorrectEmailMessage).show();
        } else if (!regexpPasswordChecker.checkCondition(password)) {
            MegafleetDialog.createErrorDialog(this, incorrectPasswordMessage).show();
        } else {
            isValid = true;
        }
        return isValid;
    }
}
