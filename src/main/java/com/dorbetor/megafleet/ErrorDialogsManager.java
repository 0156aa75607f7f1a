/*
 * Shows at most one error dialog at a time, reusing a single dialog and rebuilding it when the
 * caller's context differs from the one it was made with. It also suppresses repeats of the same
 * message from the same screen class until the periodic-error state is reset.
 */
package com.dorbetor.megafleet;

import android.content.Context;
import android.text.TextUtils;
import android.widget.TextView;

import com.dorbetor.megafleet.java.models.MegafleetDialog;

public class ErrorDialogsManager {

    private MegafleetDialog errorDialog_ = null;
    private static ErrorDialogsManager instance_ = null;
    private boolean isPeriodicErrorShown_ = false;
    private String lastShownPeriodicErrorMessage_;
    private String lastShownErrorContext_;

    public static synchronized ErrorDialogsManager getInstance() {
        if (instance_ == null) {
            instance_ = new ErrorDialogsManager();
        }
        return instance_;
    }

    /**
     * Does nothing while the dialog is visible. A hidden dialog with the same context keeps its
     * view and only has its message text replaced.
     */
    private void showDialog(Context context, String message) {
        if (errorDialog_ == null) {
            errorDialog_ = MegafleetDialog.createErrorDialog(context, message);
            errorDialog_.show();
        } else if (!errorDialog_.isShowing()) {
            if (!context.equals(errorDialog_.getContext())) {
                errorDialog_ = MegafleetDialog.createErrorDialog(context, message);
            } else {
                TextView messageTextView = (TextView) errorDialog_.findViewById(R.id.message);
                if (!message.equals(messageTextView.getText())) {
                    messageTextView.setText(message);
                }
            }
            errorDialog_.show();
        }
    }

    public void showErrorDialog(Context context, String message) {
        // Example: message A from activity X shows and sets the flag. A from X again stays hidden
        // until resetPeriodicRequestErrorState is called, while B from X, or A from another
        // activity class, is shown.
        if ((errorDialog_ == null || !errorDialog_.isShowing())
                && (!isPeriodicErrorShown_ || (!TextUtils.equals(message, lastShownPeriodicErrorMessage_)
                || !TextUtils.equals(context.getClass().getName(), lastShownErrorContext_)))) {
            showDialog(context, message);
            lastShownPeriodicErrorMessage_ = message;
            lastShownErrorContext_ = context.getClass().getName();
            isPeriodicErrorShown_ = true;
        }
    }

    /**
     * Clearing the flag lets the next error show even if it repeats the last message and screen.
     */
    public void resetPeriodicRequestErrorState() {
        if (isPeriodicErrorShown_) {
            isPeriodicErrorShown_ = false;
        }
    }
}
