package com.dorbetor.megafleet.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dorbetor.megafleet.R;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

/**
 * Twitter OAuth sign in activity.
 */
public class TwitterSignInActivity extends Activity {

	/**
	 * Constants that correspond to keys of the data, that are in the activity result Intent.
	 */
	public static final String KEY_TWITTER_TOKEN = "twitterToken";
	/**
	 * Both keys also name the default SharedPreferences entries written on success, so the token
	 * pair outlives the activity result.
	 */
	public static final String KEY_TWITTER_SECRET = "twitterSecret";

	private static final String LOG = TwitterSignInActivity.class.getName();

	/**
	 * Created on the main thread before the request-token task runs, then used by both background
	 * steps.
	 */
	private Twitter twitter_;
	private RequestToken requestToken_;
	/**
	 * Stays null unless the exchange succeeds; onPostExecute relies on that to decide whether to
	 * return RESULT_OK.
	 */
	private AccessToken accessToken_;

	private WebView webView_;
	private ProgressDialog spinner_;


	public static Intent createIntent(Context context) {
		return new Intent(context, TwitterSignInActivity.class);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_twitter_sign_in);

		spinner_ = new ProgressDialog(this);
		spinner_.setCanceledOnTouchOutside(false);
		spinner_.setCancelable(true);

		// Inject our custom web view client.
		webView_ = (WebView) findViewById(R.id.twitter_web_view);
		webView_.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true for the callback stops the WebView from trying to load the
				// custom-scheme URL itself.
				boolean overrideResult = true;

				if (url.startsWith("oauth://megafleet")) {
					new AsyncTask<String, Void, Void>() {

						@Override
						protected void onPreExecute() {
						}

						@Override
						protected Void doInBackground(String... urls) {
							String oauthVerifier = Uri.parse(urls[0]).
									getQueryParameter("oauth_verifier");

                            try {
                                accessToken_ = twitter_.getOAuthAccessToken(requestToken_, oauthVerifier);
                            } catch (TwitterException e) {
                                // The activity still finishes in onPostExecute, so the caller gets
                                // this canceled result.
                                setResult(Activity.RESULT_CANCELED);
                                Log.e("MegaFleet", e.getMessage());
							} catch (NullPointerException e) {
                                setResult(Activity.RESULT_CANCELED);
                                Log.e("MegaFleet", "Twitter authorization was canceled");
                            }
							return null;
						}

						@Override
						protected void onPostExecute(Void result) {
							if (accessToken_ != null) {
								SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(TwitterSignInActivity.this);
								SharedPreferences.Editor editor = sp.edit();
								editor.putString(KEY_TWITTER_TOKEN, accessToken_.getToken());
								editor.putString(KEY_TWITTER_SECRET, accessToken_.getTokenSecret());
								editor.commit();

								Intent resultIntent = new Intent();
								resultIntent.putExtra(KEY_TWITTER_TOKEN, accessToken_.getToken());
								resultIntent.putExtra(KEY_TWITTER_SECRET, accessToken_.getTokenSecret());
								setResult(Activity.RESULT_OK, resultIntent);
							}
							// Blanks and hides the page before finishing so the callback redirect
							// is not shown.
							webView_.loadUrl("about:blank");
							webView_.setVisibility(View.INVISIBLE);
							if (spinner_ != null && spinner_.isShowing()) {
								spinner_.dismiss();
							}
							finish();
						}
					}.execute(url);
				}
				else {
					overrideResult = super.shouldOverrideUrlLoading(view, url);
				}
				return overrideResult;
			}
		});

		new AsyncTask<Void, Void, Void>() {

			@Override
			protected void onPreExecute() {
				// Runs before doInBackground, so the client exists when the background
				// request-token call uses it.
				twitter_ = new TwitterFactory().getInstance();
				twitter_.setOAuthConsumer("YOUR_TWITTER_CONSUMER_KEY", "YOUR_TWITTER_CONSUMER_SECRET");
			}

			@Override
			protected Void doInBackground(Void... params) {
				try {
					// The callback must start with the prefix checked in shouldOverrideUrlLoading,
					// or the redirect would not be caught.
					requestToken_ = twitter_.getOAuthRequestToken("oauth://megafleet");
				} catch (TwitterException e) {
					Log.e(LOG, e.getMessage());
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				// On failure the screen finishes without a result, which the caller takes as a
				// failed sign-in.
				if (requestToken_ != null) {
					webView_.setVisibility(View.VISIBLE);
					// The user signs in on this page; its redirect comes back through the
					// WebViewClient set above.
					webView_.loadUrl(requestToken_.getAuthorizationURL());
				} else {
					finish();
				}
			}
		}.execute();
	}
}
