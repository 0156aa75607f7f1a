package com.dorbetor.megafleet.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The TextView that the app's layouts use for counters and titles; it draws as a plain TextView.
 */
public class ExtraTextView extends TextView {
	/**
	 * Only the two-argument constructor exists, the one layout inflation calls.
	 */
	public ExtraTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
