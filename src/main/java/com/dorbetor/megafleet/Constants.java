/*
 * Shared string constants: the log tag, the GCM sender id used for registration, the Twitter OAuth
 * consumer credentials and callback URL, and the parameter names read from that callback.
 */
package com.dorbetor.megafleet;

public class Constants {

    public static final String TAG = "MegaFleet";

    public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

    public static final String TWITTER_CONSUMER_KEY = "YOUR_TWITTER_CONSUMER_KEY";
    public static final String TWITTER_CONSUMER_SECRET = "YOUR_TWITTER_CONSUMER_SECRET";
    public static final String TWITTER_CALLBACK_URL = "oauth://megafleet";

    public static final String TWITTER_OAUTH_TOKEN = "oauth_token";
    public static final String TWITTER_OAUTH_VERIFIER = "oauth_verifier";
}
