/*
 * Splash screen that waits one second on a background AsyncTask and then decides which screen
 * comes next. A logged user has their data refreshed and goes to the map, which is told whether
 * the app was opened from a link. A user who is not logged in goes to the reset-password login
 * when the link carries an accessToken query parameter, and to the plain login otherwise.
 */
package com.dorbetor.megafleet.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.dorbetor.megafleet.AuthorizedUserManager;
import com.dorbetor.megafleet.R;

public class SplashActivity extends Activity {
    private String changePasswordAccessToken_;
    private Boolean isErrorResetPassword_ = false;
    private TimerTimeTask timerTask_;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_splash);

        Uri resetPasswordUri = getIntent().getData();
        if (resetPasswordUri != null) {
            // Any data URI marks the launch as a reset-password link, even one without the token;
            // the map reads this flag when the user is already logged.
            isErrorResetPassword_ = true;
            changePasswordAccessToken_ = resetPasswordUri.getQueryParameter("accessToken");
        }

        timerTask_ = new TimerTimeTask();
        timerTask_.execute();
    }

    @Override
    protected void onDestroy() {
        // A screen recreated on rotation runs its own timer, so this one's must not start the next
        // screen as well.
        timerTask_.cancel(false);
        super.onDestroy();
    }

    public class TimerTimeTask extends AsyncTask<Void, Void, Void> {
        public final static int TIMER_TIME = 1000;

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // The wait runs off the main thread; an interruption is only logged, and the task
                // still reaches onPostExecute.
                Thread.sleep(TIMER_TIME);
            } catch (InterruptedException e) {
                Log.e(getClass().getName(), e.toString());
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            Intent timeIntent;
            AuthorizedUserManager authorizedUserManager = AuthorizedUserManager.getInstance(SplashActivity.this);
            Boolean isLoggedUser = authorizedUserManager.isUserLogged();
            if (isLoggedUser) {
                authorizedUserManager.updateAuthorizedData();
                timeIntent = MapActivity.createIntentToShowResetPasswordErrorDialog(SplashActivity.this, isErrorResetPassword_);
            } else if (!TextUtils.isEmpty(changePasswordAccessToken_)) {
                timeIntent = LoginActivity.createIntentToResetPassword(SplashActivity.this, changePasswordAccessToken_);
            } else {
                timeIntent = LoginActivity.createIntent(SplashActivity.this);
            }
            startActivity(timeIntent);
            // Finishing removes the splash from the back stack, so Back from the next screen does
            // not return here.
            finish();
        }
    }
}
