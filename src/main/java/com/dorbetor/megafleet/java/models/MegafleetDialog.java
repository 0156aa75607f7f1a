/*
 * Dialog subclass that gives app dialogs a shared look: no title bar, a transparent window
 * background, and cancelable with back. createDialog inflates any layout, and createErrorDialog
 * fills an alert layout with a message and wires its OK and close buttons to cancel. A wasShown
 * flag is set on each show and cleared only by resetShowState, so callers can tell whether the
 * dialog was ever displayed.
 */
package com.dorbetor.megafleet.java.models;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dorbetor.megafleet.R;

public class MegafleetDialog extends Dialog {
	private boolean wasShown_;

	public static MegafleetDialog createDialog(Context context, int dialogLayout) {
		MegafleetDialog dialog = new MegafleetDialog(context);
		dialog.setContentView(dialogLayout);
		return dialog;
	}

	public static MegafleetDialog createErrorDialog(Context context, String message) {
		final MegafleetDialog dialog = new MegafleetDialog(context);
		dialog.setContentView(R.layout.dlg_alert);

		TextView messageTextView = (TextView) dialog.findViewById(R.id.message);
		Button okButton = (Button) dialog.findViewById(R.id.ok_button);
		ImageButton closeButton = (ImageButton) dialog.findViewById(R.id.dialog_error_close);
		messageTextView.setText(message);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});
		return dialog;
	}

	/**
	 * Private, so the static factories are the only way to create one. requestWindowFeature must
	 * run before setContentView, which the factories call afterwards.
	 */
	private MegafleetDialog(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Fully transparent, so only the layout's own background is visible.
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		wasShown_ = false;
		setCancelable(true);
	}

    @Override
    public void show() {
        wasShown_ = true;
        super.show();
    }

    public boolean wasShown() {
		return wasShown_;
	}

	public void resetShowState() {
		wasShown_ = false;
	}
}
