/*
 * Feedback form that sends a subject and a message to the server. A TextWatcher on both fields
 * enables the send button only while each trimmed text is longer than one character. Sending shows
 * a non-cancelable loading dialog and starts the request through MFHttpLocalRequestsManager. The
 * listener set in onCreate dismisses that dialog and shows either a success dialog, whose OK
 * button closes the screen, or an error dialog chosen by the outcome. The manager's pending state
 * is saved and restored so that a request started before recreation still reports to the new
 * instance.
 */
package com.dorbetor.megafleet.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dorbetor.megafleet.ErrorDialogsManager;
import com.dorbetor.megafleet.R;
import com.dorbetor.megafleet.java.models.MegafleetDialog;
import com.dorbetor.megafleet.mfhttp.MFHttpLocalRequestsManager;
import com.dorbetor.megafleet.mfhttp.MFHttpRequestResult;
import com.dorbetor.megafleet.mfhttp.MFHttpUtils;
import com.dorbetor.megafleet.mfhttp.webapi.CreateSuggestionMFHttpRequest;

public class SuggestionsActivity extends MegaFleetActivity {

    /**
     * Bundle key under which the request manager's state is saved and restored.
     */
    private static final String REQUEST_MANAGER_STATE_KEY = "request_manager_state";
    private MFHttpLocalRequestsManager requestManager_;

    private EditText subjectEditText_;
    private EditText messageEditText_;
    private Button sendButton_;

    /**
     * Assigned each time a send starts, so it stays null in an instance that never sent.
     */
    private MegafleetDialog loadingDialog_;


    public static Intent createIntent(final Context context) {
        return new Intent(context, SuggestionsActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_suggestions);

        subjectEditText_ = (EditText) findViewById(R.id.suggestions_subject);
        messageEditText_ = (EditText) findViewById(R.id.suggestions_message);
        sendButton_ = (Button) findViewById(R.id.suggestions_send);

        subjectEditText_.addTextChangedListener(textWatcher_);
        messageEditText_.addTextChangedListener(textWatcher_);

        requestManager_ = new MFHttpLocalRequestsManager(this);
        requestManager_.setMFHttpRequestListener(new MFHttpLocalRequestsManager.MFHttpRequestListener() {
            @Override
            public void onRequestCompleted(String className, MFHttpRequestResult requestResult) {
                // After a restore the loading dialog was never created in this instance
                if (loadingDialog_ != null) {
                    loadingDialog_.dismiss();
                }
                if (className.equals(CreateSuggestionMFHttpRequest.class.getName())) {
                    // Outcomes without a case here show no dialog; the loading dialog has already
                    // been dismissed above.
                    switch (requestResult.getOutcome()) {
                        case Success:
                            showSuccessDialog();
                            break;
                        case ConnectException:
                            ErrorDialogsManager.getInstance().showErrorDialog(SuggestionsActivity.this, getString(R.string.no_internet_connection));
                            break;
                        case HttpResponseException:
                            ErrorDialogsManager.getInstance().showErrorDialog(SuggestionsActivity.this, getString(R.string.server_not_available));
                            break;
                    }
                }
            }
        });

        // Only on recreation: restoring the state lets a request started before recreation report
        // to the listener above.
        if (savedInstanceState != null) {
            requestManager_.restoreSavedState(savedInstanceState.getString(REQUEST_MANAGER_STATE_KEY));
        }
    }

    @Override
    protected void onPause() {
        // The listener is cleared and observers are released only when the screen is finishing; a
        // screen that is merely paused keeps both.
        if (isFinishing()) {
            requestManager_.setMFHttpRequestListener(null);
            requestManager_.releaseObservers();
        }
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The request manager state is written so onCreate can restore it.
        outState.putString(REQUEST_MANAGER_STATE_KEY, requestManager_.onSaveInstanceState().toString());
    }

    @Override
    protected void onDestroy() {
        // Observers are released only when this instance goes: one that is merely stopped still
        // gets its result, and a recreated one restores it from the saved state.
        requestManager_.releaseObservers();
        super.onDestroy();
    }

    public void onBackClick(View view) {
        finish();
    }

    public void onSendSuggestionsClicked(View view) {
        // With no network, an error dialog is shown and no loading dialog or request is started.
        if (!MFHttpUtils.isNetworkConnected(this)) {
            ErrorDialogsManager.getInstance().showErrorDialog(this, getString(R.string.no_internet_connection));
        } else {
            // Non-cancelable, so the user can neither send again nor leave until the listener
            // dismisses it.
            loadingDialog_ = MegafleetDialog.createDialog(this, R.layout.dlg_loading);
            loadingDialog_.setCancelable(false);
            loadingDialog_.show();

            // The stored app token goes with the trimmed subject and message, the same trimmed
            // values the watcher checked.
            final CreateSuggestionMFHttpRequest createSuggestionMFHttpRequest = new CreateSuggestionMFHttpRequest(
                    MFHttpUtils.getMegafleetToken(this),
                    subjectEditText_.getText().toString().trim(),
                    messageEditText_.getText().toString().trim());
            requestManager_.startRequest(createSuggestionMFHttpRequest, MFHttpUtils.HttpRequestsQueueType.ShortRequests);
        }
    }

    /**
     * Shared by both fields, so an edit in either rechecks both: clearing one field disables
     * sending even when the other is filled.
     */
    private TextWatcher textWatcher_ = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            String subjectText = subjectEditText_.getText().toString().trim();
            String messageText = messageEditText_.getText().toString().trim();

            // Both trimmed lengths must be at least 2. For example, subject "Hi" and message " a "
            // give lengths 2 and 1, so the button stays disabled; "ok" in both fields enables it.
            if (subjectText.length() > 1 && messageText.length() > 1) {
                sendButton_.setEnabled(true);
                sendButton_.setBackgroundResource(R.drawable.bg_button);
            } else {
                sendButton_.setEnabled(false);
                sendButton_.setBackgroundResource(R.drawable.bg_button_pressed_);
            }
        }
    };

    /**
     * Non-cancelable, so OK is the only way out; it closes the dialog and then finishes this
     * screen.
     */
    private void showSuccessDialog() {
        final MegafleetDialog messageDialog = MegafleetDialog.createDialog(this, R.layout.dlg_message);
        messageDialog.setCancelable(false);
        messageDialog.show();

        TextView message = (TextView) messageDialog.findViewById(R.id.message_message);
        message.setText(getString(R.string.suggestions_email_was_sent));

        Button okButton = (Button) messageDialog.findViewById(R.id.message_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                messageDialog.cancel();
                SuggestionsActivity.this.finish();
            }
        });
    }
}
