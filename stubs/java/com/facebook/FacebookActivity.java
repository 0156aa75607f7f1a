// Stand-in for the Facebook login screen (sign-in is not rebuilt): the user is taken as signed in
// at once, and the screen returns RESULT_OK.
package com.facebook;

import android.app.Activity;
import android.os.Bundle;

public class FacebookActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_OK);
        finish();
    }
}
