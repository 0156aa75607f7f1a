/*
 * A sign-in screen: it checks the typed email or nickname and password, sends a sign-in request
 * through an MFHttpLocalRequestsManager, and on a returned secret token authorizes the user and
 * opens MapActivity. It also runs a forgot-password dialog that requests a recovery link, and a
 * change-password dialog that opens at once when the launch intent carries a change-password
 * access token. The three flows share one request manager, which holds a single listener. Each
 * dialog swaps in its own listener before starting its request and puts the sign-in listener back
 * once its own request reports. The manager's pending state is saved and restored with the
 * activity.
 */
package com.dorbetor.megafleet.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.dorbetor.megafleet.AuthorizedUserManager;
import com.dorbetor.megafleet.R;
import com.dorbetor.megafleet.java.models.MegafleetDialog;
import com.dorbetor.megafleet.java.validators.BaseValidatorConditionChecker;
import com.dorbetor.megafleet.java.validators.RegexpChecker;
import com.dorbetor.megafleet.mfhttp.MFHttpLocalRequestsManager;
import com.dorbetor.megafleet.mfhttp.MFHttpRequestResult;
import com.dorbetor.megafleet.mfhttp.MFHttpUtils;
import com.dorbetor.megafleet.mfhttp.webapi.ChangePasswordMFHttpRequest;
import com.dorbetor.megafleet.mfhttp.webapi.GetRecoverLinkMFHttpRequest;
import com.dorbetor.megafleet.mfhttp.webapi.SecretTokenParser;
import com.dorbetor.megafleet.mfhttp.webapi.SignInMFHttpRequest;

import java.net.ConnectException;

import org.apache.http.client.HttpResponseException;

public class LoginActivity extends MegaFleetActivity {

    /**
     * Request codes for the registration and social sign-in screens; onActivityResult closes this
     * screen when either returns RESULT_OK.
     */
    private static final int REQUEST_SIGN_UP = 100;
    private static final int REQUEST_SOCIAL_SIGN_IN = 101;

    public static final int START_ACTIVITY_REQUEST_CODE = 1;

    /**
     * Bundle key for the request manager's state, saved as a string in onSaveInstanceState and
     * read back in onCreate.
     */
    private static final String REQUEST_MANAGER_STATE_KEY = "request_manager_state";
    /**
     * Intent extra key; onCreate opens the change-password dialog only when a non-null value is
     * stored under it.
     */
    private static final String CHANGE_PASSWORD_ACCESS_TOKEN_KEY = "change_password_access_token";

    private EditText emailOrNicknameEditText_;
    private EditText passwordEditText_;
    /**
     * Holds the trimmed text last sent from the forgot-password dialog.
     */
    private String emailOrNickname_;
    /**
     * A non-cancellable loading dialog; each sign-in tap replaces it with a new one, and the
     * forgot-password flow shows whichever instance is current.
     */
    private MegafleetDialog loadingDialog_;
    private MFHttpLocalRequestsManager requestManager_;
    /**
     * The manager's default listener; the forgot-password and change-password flows set it back
     * after their own request completes.
     */
    private MFHttpLocalRequestsManager.MFHttpRequestListener singInListener_;

    /**
     * NEW_TASK with CLEAR_TASK makes the login screen start in a fresh task, so the activities
     * that were beneath it are removed from the back stack.
     */
    public static Intent createIntent(Activity owner) {
        Intent intent = new Intent(owner, LoginActivity.class);

        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

        return intent;
    }
    /**
     * Uses the same flags as createIntent and adds the token that onCreate needs to open the
     * change-password dialog straight away.
     */
    public static Intent createIntentToResetPassword(Activity owner, String changePasswordAccessToken){
        Intent intent = createIntent(owner);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra(CHANGE_PASSWORD_ACCESS_TOKEN_KEY, changePasswordAccessToken);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_login);

        // A plain createIntent launch has no extras, so this branch is skipped and no dialog
        // opens.
        if(getIntent().getExtras() != null) {
            String changePasswordAccessToken = getIntent().getExtras().getString(CHANGE_PASSWORD_ACCESS_TOKEN_KEY);
            if(changePasswordAccessToken != null) {
                showPasswordDialog(changePasswordAccessToken);
            }
        }

        emailOrNicknameEditText_ = (EditText) findViewById(R.id.login_email);
        passwordEditText_ = (EditText) findViewById(R.id.login_password);
        loadingDialog_ = MegafleetDialog.createDialog(this, R.layout.dlg_loading);
        loadingDialog_.setCancelable(false);
        // The manager reports every request to one listener, so each listener here first checks
        // the request's class name and ignores other requests.
        singInListener_ = new MFHttpLocalRequestsManager.MFHttpRequestListener() {
            @Override
            public void onRequestCompleted(String requestClassName, MFHttpRequestResult result) {
                if (requestClassName.equals(SignInMFHttpRequest.class.getName())) {
                    loadingDialog_.dismiss();
                    SecretTokenParser secretTokenParser = new SecretTokenParser();
                    try {
                        // The parser either returns a token, returns null, or throws; a null token
                        // gets a toast, while the two exceptions get error dialogs.
                        String secretToken = secretTokenParser.parse(result);
                        if(secretToken == null){
                            Toast.makeText(LoginActivity.this, R.string.login_failed_response, Toast.LENGTH_LONG).show();
                        }else {
                            // The token is stored before MapActivity starts, and finish removes
                            // the login screen so Back does not lead to it.
                            AuthorizedUserManager.getInstance(LoginActivity.this).authorizeUser(secretToken);
                            Intent mapIntent = MapActivity.createIntent(LoginActivity.this);
                            startActivity(mapIntent);
                            finish();
                        }
                    } catch (ConnectException e) {
                        MegafleetDialog.createErrorDialog(LoginActivity.this, getString(R.string.no_internet_connection)).show();
                    } catch (HttpResponseException e) {
                        // Status 404 and 401 both mean wrong credentials to the user; any other
                        // HTTP status shows the server-not-available message.
                        if (result.getStatusCode() == 404 || result.getStatusCode() == 401) {
                            MegafleetDialog.createErrorDialog(LoginActivity.this, getString(R.string.login_failed_response)).show();
                        } else {
                            MegafleetDialog.createErrorDialog(LoginActivity.this, getString(R.string.server_not_available)).show();
                        }
                    }
                }
            }
        };
        // The listener is attached before the saved state is restored, so anything the restored
        // manager reports goes to singInListener_.
        requestManager_ = new MFHttpLocalRequestsManager(this);
        requestManager_.setMFHttpRequestListener(singInListener_);
        if(savedInstanceState != null) {
            requestManager_.restoreSavedState(savedInstanceState.getString(REQUEST_MANAGER_STATE_KEY));
        }
    }

    @Override
    protected void onPause() {
        // Only a finishing activity drops its listener and observers here; a pause while the
        // activity stays alive keeps them.
        if (isFinishing()) {
            requestManager_.setMFHttpRequestListener(null);
            requestManager_.releaseObservers();
        }
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The restored manager in onCreate picks the pending request up again.
        outState.putString(REQUEST_MANAGER_STATE_KEY, requestManager_.onSaveInstanceState().toString());
    }

    @Override
    protected void onDestroy() {
        // Observers are released only when this instance goes: one that is merely stopped still
        // gets its result, and a recreated one restores it from the saved state.
        requestManager_.releaseObservers();
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a RESULT_OK from one of the two child screens closes login; a cancelled return
        // leaves the user here.
        if (resultCode == RESULT_OK && (requestCode == REQUEST_SOCIAL_SIGN_IN ||
                                        requestCode == REQUEST_SIGN_UP)) {
            finish();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }



    public void onSignInClicked(View view) {
        // The connectivity check comes first, so no request is built while offline and the fields
        // are not validated.
        if (!MFHttpUtils.isNetworkConnected(this)) {
            MegafleetDialog.createErrorDialog(this, getString(R.string.no_internet_connection)).show();
        }else if (isFieldsValid()) {
            // It cannot be cancelled, so the user cannot dismiss it while the request runs;
            // singInListener_ dismisses it when the sign-in result arrives.
            loadingDialog_ = MegafleetDialog.createDialog(this, R.layout.dlg_loading);
            loadingDialog_.setCancelable(false);
            loadingDialog_.show();
            // The trimmed field text is sent, as validation checked it.
            SignInMFHttpRequest signInMFHttpRequest = new SignInMFHttpRequest(emailOrNicknameEditText_.getText().toString().trim(), passwordEditText_.getText().toString().trim());
            requestManager_.startRequest(signInMFHttpRequest, MFHttpUtils.HttpRequestsQueueType.ShortRequests);
        }
    }

    /**
     * Opens the forgot-password dialog; Send validates the input and asks the server to send a
     * recovery link, and the close button only cancels the dialog.
     */
    public void onOpenForgotPasswordDialogClicked(View view) {
        final MegafleetDialog forgotPasswordDialog = MegafleetDialog.createDialog(this, R.layout.dlg_forgot_password);
        forgotPasswordDialog.show();
        ImageButton closeImageButton = (ImageButton) forgotPasswordDialog.findViewById(R.id.forgot_password_close);
        final EditText emailOrNicknameEditText = (EditText) forgotPasswordDialog.findViewById(R.id.forgot_password_email_or_nickname);
        final Button sendButton = (Button) forgotPasswordDialog.findViewById(R.id.forgot_password_send);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                emailOrNickname_ = emailOrNicknameEditText.getText().toString().trim();
                String incorrectNicknameMessage = getString(R.string.incorrect_nickname);
                RegexpChecker regexpNicknameChecker = RegexpChecker.createNicknameRegexpChecker(incorrectNicknameMessage);
                final String incorrectEmailMessage = getString(R.string.incorrect_edit_text, getString(R.string.forgot_password_dialog_email));
                RegexpChecker regexpEmailChecker = RegexpChecker.createEmailRegexpChecker(incorrectEmailMessage);
                // Checks run in order: empty, longer than MAX_EMAIL_LENGHT, then matching neither
                // the email nor the nickname pattern; input passes when either pattern accepts it,
                // and a mismatch always shows the email message.
                if (emailOrNickname_.isEmpty()) {
                    MegafleetDialog.createErrorDialog(LoginActivity.this, getString(R.string.forgot_password_dialog_empty_email_or_nickname)).show();
                }else if (emailOrNickname_.length() > BaseValidatorConditionChecker.MAX_EMAIL_LENGHT) {
                    MegafleetDialog.createErrorDialog(LoginActivity.this, getString(R.string.incorrect_email_size)).show();
                }else if (!regexpEmailChecker.checkCondition(emailOrNickname_) && !regexpNicknameChecker.checkCondition(emailOrNickname_)) {
                    MegafleetDialog.createErrorDialog(LoginActivity.this, incorrectEmailMessage).show();
                }else{
                    loadingDialog_.show();
                        // This listener replaces singInListener_ only until the recovery-link
                        // request reports, then restores it.
                        requestManager_.setMFHttpRequestListener(new MFHttpLocalRequestsManager.MFHttpRequestListener() {
                            @Override
                            public void onRequestCompleted(String requestClassName, MFHttpRequestResult result) {
                                // Dismissed on any reported request, before the class-name check
                                // below.
                                loadingDialog_.dismiss();
                                if (requestClassName.equals(GetRecoverLinkMFHttpRequest.class.getName())) {
                                    requestManager_.setMFHttpRequestListener(singInListener_);
                                    sendButton.setEnabled(true);
                                    switch (result.getOutcome()) {
                                        case Success:
                                            forgotPasswordDialog.cancel();
                                            showLinkSentDialog();
                                            break;
                                        case ConnectException:
                                            MegafleetDialog.createErrorDialog(LoginActivity.this, getString(R.string.no_internet_connection)).show();
                                            break;
                                        case HttpResponseException:
                                            // A 404 is read as "no such email or nickname"; other
                                            // HTTP statuses show the server-not-available message.
                                            if (result.getStatusCode() == 404) {
                                                MegafleetDialog.createErrorDialog(LoginActivity.this, getString(R.string.forgot_password_dialog_wrong_email)).show();
                                            }else{
                                                MegafleetDialog.createErrorDialog(LoginActivity.this, getString(R.string.server_not_available)).show();
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                        });
                    requestManager_.startRequest(new GetRecoverLinkMFHttpRequest(emailOrNickname_), MFHttpUtils.HttpRequestsQueueType.ShortRequests);
                    // Send stays disabled until the listener re-enables it, whatever the outcome,
                    // so a second request cannot start while one is running.
                    sendButton.setEnabled(false);
                }
            }
        });
        closeImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                forgotPasswordDialog.cancel();
            }
        });
    }

    /**
     * Started for a result so onActivityResult can close this screen after a successful
     * registration.
     */
    public void onSignUpClicked(View view) {
        Intent registrationIntent = RegistrationActivity.createIntent(this);
        startActivityForResult(registrationIntent, REQUEST_SIGN_UP);
    }

    public void onOpenSocialNetworksClicked(View view) {
        Intent intent = SocialSignInActivity.createIntent(this);
        startActivityForResult(intent, REQUEST_SOCIAL_SIGN_IN);
    }

    /**
     * Returns true only when both trimmed fields are non-empty, the username is no longer than
     * MAX_EMAIL_LENGHT, the username matches the email or the nickname pattern, and the password
     * matches its pattern. Otherwise it shows the first failing check's dialog and returns false;
     * for example, a username of "  " trims to "" and gets the fill-out-fields message.
     */
    private boolean isFieldsValid() {
        boolean result = false;
        String username = emailOrNicknameEditText_.getText().toString().trim();
        String password = passwordEditText_.getText().toString().trim();
        String incorrectNicknameMessage = getString(R.string.incorrect_nickname);
        RegexpChecker regexpNicknameChecker = RegexpChecker.createNicknameRegexpChecker(incorrectNicknameMessage);
        String incorrectUsernameMessage = getString(R.string.incorrect_edit_text, getString(R.string.login_email));
        String incorrectPasswordMessage = getString(R.string.incorrect_password);
        RegexpChecker regexpEmailChecker = RegexpChecker.createEmailRegexpChecker(incorrectUsernameMessage);
        RegexpChecker regexpPasswordChecker = RegexpChecker.createPasswordRegexpChecker(incorrectPasswordMessage);
        if (username.length() == 0 || password.length() == 0) {
            MegafleetDialog.createErrorDialog(this, getString(R.string.login_alert_dialog_fill_out_fields)).show();
        } else {
            if (username.length() > BaseValidatorConditionChecker.MAX_EMAIL_LENGHT) {
                MegafleetDialog.createErrorDialog(LoginActivity.this,getString(R.string.incorrect_email_size)).show();
            }else if (!regexpEmailChecker.checkCondition(username) && !regexpNicknameChecker.checkCondition(username)) {
                MegafleetDialog.createErrorDialog(this, incorrectUsernameMessage).show();
            } else if (!regexpPasswordChecker.checkCondition(password)) {
                MegafleetDialog.createErrorDialog(this, incorrectPasswordMessage).show();
            } else {
                result = true;
            }
        }
        return result;
    }

    private void showLinkSentDialog(){
        final MegafleetDialog resettingLinkSentDialog = MegafleetDialog.createDialog(this, R.layout.dlg_message);
        resettingLinkSentDialog.show();
        TextView message = (TextView) resettingLinkSentDialog.findViewById(R.id.message_message);
        Spannable messageToSpan = new SpannableString(getString(R.string.link_message));
        // The span covers characters 3 to 7 of the message, five characters, since the end index 8
        // is exclusive.
        messageToSpan.setSpan(new ForegroundColorSpan(Color.parseColor(getString(R.color.orange))), 3, 8, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        message.setText(messageToSpan);
        Button okButton = (Button) resettingLinkSentDialog.findViewById(R.id.message_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resettingLinkSentDialog.cancel();
            }
        });
    }

    /**
     * Shows the change-password dialog for the given access token; the trimmed new password must
     * be non-empty and equal to the confirmation before it is sent with the token.
     */
    private void showPasswordDialog(final String accessToken){
        final MegafleetDialog changePasswordDialog = MegafleetDialog.createDialog(this, R.layout.dlg_change_password);
        changePasswordDialog.show();
        final EditText newPasswordEditText = (EditText) changePasswordDialog.findViewById(R.id.change_password_new_password);
        final EditText confirmPasswordEditText = (EditText) changePasswordDialog.findViewById(R.id.change_password_confirm_password);
        final Button changeButton = (Button) changePasswordDialog.findViewById(R.id.change_password_change);
        ImageButton closeImageButton = (ImageButton) changePasswordDialog.findViewById(R.id.change_password_close);
        changeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String newPassword = newPasswordEditText.getText().toString().trim();
                String confirmPassword = confirmPasswordEditText.getText().toString().trim();
                if (newPassword.isEmpty() || confirmPassword.isEmpty()){
                    MegafleetDialog.createErrorDialog(LoginActivity.this, getString(R.string.change_password_fill_out_fields)).show();
                }else if (!newPassword.equals(confirmPassword)) {
                    MegafleetDialog.createErrorDialog(LoginActivity.this, getString(R.string.change_password_passwords_not_equal)).show();
                }else{
                        // Same listener swap as in the forgot-password flow: singInListener_ comes
                        // back once the change-password request reports.
                        requestManager_.setMFHttpRequestListener(new MFHttpLocalRequestsManager.MFHttpRequestListener() {
                            @Override
                            public void onRequestCompleted(String requestClassName, MFHttpRequestResult result) {
                                if (requestClassName.equals(ChangePasswordMFHttpRequest.class.getName())) {
                                    requestManager_.setMFHttpRequestListener(singInListener_);
                                    changeButton.setEnabled(true);
                                    switch (result.getOutcome()) {
                                        case Success:
                                            changePasswordDialog.cancel();
                                            showChangePasswordSuccessfulDialog();
                                            break;
                                        case ConnectException:
                                            MegafleetDialog.createErrorDialog(LoginActivity.this, getString(R.string.no_internet_connection)).show();
                                            break;
                                        // Any HTTP error status, with no check of the code, is
                                        // shown as an expired change-password link.
                                        case HttpResponseException:
                                                MegafleetDialog.createErrorDialog(LoginActivity.this, getString(R.string.link_change_password_expired)).show();
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                        });
                    requestManager_.startRequest(new ChangePasswordMFHttpRequest(newPassword, accessToken), MFHttpUtils.HttpRequestsQueueType.ShortRequests);
                    // Change stays disabled until the listener re-enables it, so the request is
                    // not sent twice.
                    changeButton.setEnabled(false);
                }
            }
        });
        closeImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changePasswordDialog.cancel();
            }
        });
    }

    private void showChangePasswordSuccessfulDialog(){
        final MegafleetDialog newPasswordSentDialog = MegafleetDialog.createDialog(this, R.layout.dlg_message);
        newPasswordSentDialog.show();
        TextView message = (TextView) newPasswordSentDialog.findViewById(R.id.message_message);
        Spannable messageToSpan = new SpannableString(getString(R.string.password_message));
        // The span covers characters 5 to 12 of the message, eight characters, since the end index
        // 13 is exclusive.
        messageToSpan.setSpan(new ForegroundColorSpan(Color.parseColor(getString(R.color.orange))), 5, 13, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        message.setText(messageToSpan);
        Button okButton = (Button) newPasswordSentDialog.findViewById(R.id.message_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                newPasswordSentDialog.cancel();
            }
        });
    }
}
