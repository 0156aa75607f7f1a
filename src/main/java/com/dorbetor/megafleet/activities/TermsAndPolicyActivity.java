package com.dorbetor.megafleet.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.dorbetor.megafleet.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class TermsAndPolicyActivity extends MegaFleetActivity {

    /**
     * createIntent serializes this into the intent under LAUNCH_MODE_KEY, and onCreate reads it
     * back.
     */
    public enum TermsAndPolicyLaunchMode {
        PrivacyPolicy,
        TermsOfUse,
    }

    private static final String LAUNCH_MODE_KEY = "launch_mode_key";

    private static final String TERMS_OF_USE_FILE_NAME = "terms_of_use.txt";
    private static final String PRIVACY_POLICY_FILE_NAME = "privacy_policy.txt";
    private static final String COPIRIGHT_TEXT = "Copyright \u00a9 2013 EXAMPLE CORP. All rights reserved.";

    private TextView titleTextView_;
    private TextView contentTitleTextView_;
    private TextView contentTextView_;

    private TermsAndPolicyLaunchMode launchMode_;

    public static Intent createIntent(final Context context, final TermsAndPolicyLaunchMode launchMode) {
        final Intent intent = new Intent(context, TermsAndPolicyActivity.class);
        intent.putExtra(LAUNCH_MODE_KEY, launchMode);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_terms_and_policy);

        titleTextView_ = (TextView) findViewById(R.id.terms_and_policy_title);
        contentTitleTextView_ = (TextView) findViewById(R.id.terms_and_policy_content_title);
        contentTextView_ = (TextView) findViewById(R.id.terms_and_policy_content);

        // The mode comes from createIntent; an intent without the extra reads as null, and
        // switching on null throws NullPointerException.
        launchMode_ = (TermsAndPolicyLaunchMode) getIntent().getSerializableExtra(LAUNCH_MODE_KEY);
        switch (launchMode_) {
            case PrivacyPolicy:
                titleTextView_.setText(R.string.terms_and_policy_privacy_policy);
                contentTitleTextView_.setText(R.string.terms_and_policy_privacy_policy);
                contentTextView_.setText(getContentFromAssets(PRIVACY_POLICY_FILE_NAME));
                break;
            case TermsOfUse:
                titleTextView_.setText(R.string.terms_and_policy_terms_of_use);
                contentTitleTextView_.setText(R.string.terms_and_policy_terms_of_use);
                contentTextView_.setText(getContentFromAssets(TERMS_OF_USE_FILE_NAME));
                break;
            default:
                // Reached only by an enum constant that has no case above.
                throw new IllegalArgumentException("Unsupported launch mode for actvity: " + launchMode_);
        }
    }

    private String getContentFromAssets(final String fileName) {
        String result = "";
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(getAssets().open(fileName)));
            String string;
            while ((string = reader.readLine()) != null) {
                if (!string.equals("")) {
                    result += (string + "\n\n");
                }
            }
            result += COPIRIGHT_TEXT;
            reader.close();
        } catch (IOException e) {
            Log.e("MegaFleet", "Unable to read assets file: " + e.getMessage());
        }
        return result;
    }

    /**
     * Wired from the layout's back control; it only finishes this screen.
     */
    public void onBackClick(View view) {
        finish();
    }
}
