/*
 * Drives the account screens as a user would against the server at API: splash routing, nickname
 * sign-in, password recovery and reset links, registration, the terms pages, Facebook and Twitter
 * sign-in, and the profile listeners. Screens are built with start; next waits until a screen has
 * launched another and takes that intent; child builds the launched screen, and returnResult feeds
 * a finished child's result back to its parent. Chained together in a user's order, these let one
 * test cross several activities. Dialog text is read through shown, and server state is checked
 * straight through Host.call with the stored token.
 */
package com.dorbetor.megafleet.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.dorbetor.megafleet.AuthorizedUserManager;
import com.dorbetor.megafleet.Host;
import com.dorbetor.megafleet.R;
import com.facebook.FacebookActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/** The account jobs as a user runs them, from the first screen to what is then seen. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    /**
     * Tests append the endpoint name, such as "Current", "SignIn" or "NickName?nickName=".
     */
    static final String API = "http://api-host.example/api/Users/";

    @Before
    public void setUp() throws Exception {
        // Runs before each test; the splash test's first check expects a signed-out start routed
        // to login.
        Host.reset();
    }

    // ---- shared by the account tests ----

    static <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup() drives the activity through create, start and resume, so its views are ready to
        // use.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Waits for the screen to start another, and returns that one's intent. */
    static Intent next(Activity from) {
        // Peeks first so the wait does not consume the intent, then takes it, so a later call sees
        // the following launch.
        Host.until(() -> shadowOf(from).peekNextStartedActivity() != null);
        return shadowOf(from).getNextStartedActivity();
    }

    /** Opens the screen that `from` started (it must be `type`). */
    static <T extends Activity> T child(Activity from, Class<T> type) {
        Intent intent = next(from);
        // Fails early when the screen launched something other than the expected class.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return start(type, intent);
    }

    /** Hands the finished child's result back to the screen that started it for one. */
    static void returnResult(Activity parent, Activity child) {
        // The child must have finished, or its result code and data are not final.
        assertTrue(child.isFinishing());
        // Passing the child's own launching intent lets the parent match the result to its
        // request.
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    static void type(Object screen, int id, String text) {
        // Accepts a Dialog or an Activity; any other object fails the cast.
        EditText field = screen instanceof Dialog ? ((Dialog) screen).findViewById(id) : ((Activity) screen).findViewById(id);
        field.setText(text);
    }

    /** The message of the dialog in front, if it shows one. */
    static String shown() {
        // Two message ids are tried because dialogs use either layout; gives null when no dialog
        // is shown or neither view exists.
        Dialog dialog = ShadowDialog.getLatestDialog();
        for (int id : new int[]{R.id.message, R.id.message_message}) {
            TextView message = dialog == null ? null : dialog.findViewById(id);
            if (message != null) {
                return message.getText().toString();
            }
        }
        return null;
    }

    static String text(int id) {
        return Host.app().getString(id);
    }

    static void assertMapOpened(Activity from) {
        assertEquals(MapActivity.class.getName(), next(from).getComponent().getClassName());
    }

    /** The signed-in user as the server knows the stored token. */
    static JSONObject signedInUser() throws Exception {
        // Uses the token the app stored, so this also proves the app kept a working token.
        return new JSONObject(Host.call("GET", API + "Current", AuthorizedUserManager.getInstance(Host.app()).getSecretToken(), null));
    }

    /** A user signed up on the server (nick@example.com, password secret1); returns the nickname. */
    static String member(String prefix) throws Exception {
        // A unique nickname keeps repeated runs from clashing with users already on the server.
        String nick = Host.unique(prefix);
        Host.signUp(nick, nick + "@example.com", "secret1");
        return nick;
    }

    static LoginActivity login() {
        return start(LoginActivity.class, new Intent(Host.app(), LoginActivity.class));
    }

    // ---- the jobs ----

    @Test
    public void splashRoutesNewUserToLoginAndSignedInUserToMapRefreshingTheProfile() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).setClass(Host.app(), SplashActivity.class);
        // With nobody signed in, the splash must route to login.
        assertEquals(LoginActivity.class.getName(), next(start(SplashActivity.class, launch)).getComponent().getClassName());

        String token = Host.signIn(Host.unique("splash"));
        AuthorizedUserManager user = AuthorizedUserManager.getInstance(Host.app());
        String renamed = Host.unique("renam");
        // Renames the user on the server only, so the app's stored nickname is stale.
        Host.call("PUT", API + "NickName?nickName=" + renamed, token, null);
        assertMapOpened(start(SplashActivity.class, launch));
        // The splash must fetch the profile again, not just route to the map.
        Host.until(() -> renamed.equals(user.getNickName()));
    }

    @Test
    public void signInWithNicknameStoresTheTokenAndOpensTheMap() throws Exception {
        String nick = member("login");
        LoginActivity login = login();
        // The e-mail field also accepts a nickname.
        type(login, R.id.login_email, nick);
        type(login, R.id.login_password, "secret1");
        login.onSignInClicked(null);
        assertMapOpened(login);
        assertEquals(nick, signedInUser().getString("NickName"));
        // Login closes itself once the map opens.
        assertTrue(login.isFinishing());
    }

    @Test
    public void forgotPasswordSendsTheLink() throws Exception {
        String nick = member("forgot");
        login().onOpenForgotPasswordDialogClicked(null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        type(dialog, R.id.forgot_password_email_or_nickname, nick + "@example.com");
        dialog.findViewById(R.id.forgot_password_send).performClick();
        // Waits for a dialog with the message view, which is the confirmation that replaces the
        // form.
        Host.until(() -> ShadowDialog.getLatestDialog().findViewById(R.id.message_message) != null);
        assertEquals(text(R.string.link_message), shown());
    }

    /** Opens the reset link as a signed-out user does: the splash routes to login, which shows the new-password dialog. */
    static Dialog resetDialog(String link) {
        // Built like the intent a browser sends when the link is tapped.
        Intent open = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        // Resolving through the package manager checks the app's declared link handling points at
        // the splash.
        assertEquals(SplashActivity.class.getName(), Host.app().getPackageManager().resolveActivity(open, 0).activityInfo.name);
        // The splash must forward the link to login, which then opens the new-password dialog.
        child(start(SplashActivity.class, open), LoginActivity.class);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog.findViewById(R.id.change_password_new_password));
        return dialog;
    }

    @Test
    public void resetLinkFromTheSplashSetsTheNewPassword() throws Exception {
        String nick = member("reset");
        Host.call("GET", API + "RecoverPassword?email=" + nick, "", null);
        // Reads from the server's stub/ResetLink endpoint the link the recovery request produced.
        String link = Host.call("GET", "http://api-host.example/stub/ResetLink?email=" + nick, null, null);
        Dialog dialog = resetDialog(link);
        type(dialog, R.id.change_password_new_password, "newsecret");
        type(dialog, R.id.change_password_confirm_password, "newsecret");
        dialog.findViewById(R.id.change_password_change).performClick();
        // Waits until another dialog replaces the form, which holds the success message.
        Host.until(() -> ShadowDialog.getLatestDialog() != dialog);
        assertEquals(text(R.string.password_message), shown());
        // Signing in on the server with the new password confirms the change reached it.
        Host.call("POST", API + "SignIn", null, new JSONObject().put("EmailOrNickName", nick).put("Password", "newsecret").toString());
    }

    @Test
    public void registrationSignsTheNewUserInAndClosesLogin() throws Exception {
        String nick = Host.unique("regis");
        LoginActivity login = login();
        login.onSignUpClicked(null);
        RegistrationActivity registration = child(login, RegistrationActivity.class);
        type(registration, R.id.registration_nickname, nick);
        type(registration, R.id.registration_email, nick + "@example.com");
        type(registration, R.id.registration_password, "secret1");
        registration.onAgreementClicked(null);
        registration.onSignUpClicked(null);
        assertMapOpened(registration);
        assertEquals(nick + "@example.com", signedInUser().getString("Email"));
        // Registration reports back to login, which must then close itself as well.
        returnResult(login, registration);
        assertTrue(login.isFinishing());
    }

    @Test
    public void termsOfUseAndPrivacyPolicyShowTheirTexts() throws Exception {
        RegistrationActivity registration = start(RegistrationActivity.class, new Intent(Host.app(), RegistrationActivity.class));
        registration.onTermsOfUseClicked(null);
        TermsAndPolicyActivity terms = child(registration, TermsAndPolicyActivity.class);
        // Both screens are launched from the same registration; child takes launches in order, so
        // terms must be opened first.
        registration.onPrivacyPolicyClicked(null);
        TermsAndPolicyActivity policy = child(registration, TermsAndPolicyActivity.class);
        assertTrue(((TextView) terms.findViewById(R.id.terms_and_policy_content)).getText().toString()
                .startsWith("By using MegaFleet you agree to these terms."));
        assertTrue(((TextView) policy.findViewById(R.id.terms_and_policy_content)).getText().toString()
                .startsWith("This policy says what MegaFleet keeps about you and why."));
        assertEquals(text(R.string.terms_and_policy_privacy_policy),
                ((TextView) policy.findViewById(R.id.terms_and_policy_title)).getText().toString());
    }

    /** From the login screen to the social one, which must close login once the user is in. */
    static SocialSignInActivity social(LoginActivity login) {
        login.onOpenSocialNetworksClicked(null);
        return child(login, SocialSignInActivity.class);
    }

    /** Answers the e-mail prompt (titled for the service) with a non-e-mail, which it refuses, then with the e-mail. */
    static void answerEmailPrompt(int title, String email) {
        // Other dialogs, such as the hidden-email message, have been shown too; reduce keeps the
        // last one holding the e-mail field.
        Dialog prompt = ShadowDialog.getShownDialogs().stream()
                .filter(d -> d.findViewById(R.id.sign_up_social_email) != null).reduce((a, b) -> b).get();
        assertEquals(text(title), ((TextView) prompt.findViewById(R.id.sign_up_social_title)).getText().toString());
        for (String answer : new String[]{"not an email", email}) {
            type(prompt, R.id.sign_up_social_email, answer);
            prompt.findViewById(R.id.sign_up_button).performClick();
            // The loop uses the same string objects, so == picks the e-mail: the bad answer leaves
            // the prompt open, the e-mail closes it.
            assertEquals(answer == email, !prompt.isShowing());
        }
        // The refused answer leaves a toast naming the e-mail field.
        assertEquals(Host.app().getString(R.string.incorrect_edit_text, text(R.string.sign_up_social_email)),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void facebookSignInAsksForTheHiddenEmailThenOpensTheMap() throws Exception {
        LoginActivity login = login();
        SocialSignInActivity social = social(login);
        social.onFacebookSignInClicked(null);
        // The first round with Facebook yields no e-mail, so the app shows the hidden-email
        // message before the prompt.
        returnResult(social, child(social, FacebookActivity.class));
        Host.until(() -> text(R.string.social_hidden_email).equals(shown()));
        String email = Host.unique("faceb") + "@example.com";
        answerEmailPrompt(R.string.sign_up_social_facebook_title, email);
        // A second Facebook round runs after the e-mail is given, and only then does the map open.
        returnResult(social, child(social, FacebookActivity.class));
        assertMapOpened(social);
        assertEquals(email, signedInUser().getString("Email"));
        // The social screen reports success to login, which closes.
        returnResult(login, social);
        assertTrue(login.isFinishing());
    }

    /** Signs in on Twitter's page from the social screen, which gets the result; gives the Twitter screen name. */
    static String twitterPage(SocialSignInActivity social) throws Exception {
        social.onTwitterSignInClicked(null);
        TwitterSignInActivity twitter = child(social, TwitterSignInActivity.class);
        WebView page = twitter.findViewById(R.id.twitter_web_view);
        // Waits until the page has loaded the sign-in address it will be called at.
        Host.until(() -> shadowOf(page).getLastLoadedUrl() != null);
        // The user signs in on Twitter's page, which sends the browser back to the app's callback.
        String screenName = Host.unique("tweet");
        // Calls the loaded address with a screen name; redirects are not followed, so the Location
        // header holds the app's callback.
        HttpURLConnection signIn = (HttpURLConnection) new URL(shadowOf(page).getLastLoadedUrl() + "&screen_name=" + screenName).openConnection();
        signIn.setInstanceFollowRedirects(false);
        // The callback must be caught by the page's client, which returns true, not loaded in the
        // page.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, signIn.getHeaderField("Location")));
        // The Twitter screen closes itself after handling the callback.
        Host.until(twitter::isFinishing);
        returnResult(social, twitter);
        return screenName;
    }

    @Test
    public void twitterSignInThroughItsPageAsksForTheEmailThenOpensTheMap() throws Exception {
        LoginActivity login = login();
        SocialSignInActivity social = social(login);
        String screenName = twitterPage(social);
        Host.until(() -> ShadowDialog.getLatestDialog() != null);
        String email = screenName + "@example.com";
        answerEmailPrompt(R.string.sign_up_social_twitter_title, email);
        assertMapOpened(social);
        // The new account's nickname is the Twitter screen name.
        assertEquals(screenName, signedInUser().getString("NickName"));
        returnResult(login, social);
        assertTrue(login.isFinishing());
    }

    @Test
    public void signedInProfileComesFromTheServerAndListenersHearOfIt() throws Exception {
        List<String> heard = new ArrayList<>();
        AuthorizedUserManager.OnUserDataChangesListener listener = new AuthorizedUserManager.OnUserDataChangesListener() {
            public void onNicknameChanged(String nickname) { heard.add(nickname); }
            public void onAvatarChanged(String avatarUrl) { heard.add(avatarUrl); }
            public void onErrorHappens(String message) { heard.add(message); }
        };
        AuthorizedUserManager user = AuthorizedUserManager.getInstance(Host.app());
        user.registerChangesListener(listener);
        String nick = Host.unique("profile");
        Host.signIn(nick);
        // Two events are expected, a nickname and an avatar; an error message would also count and
        // then fail the next check.
        Host.until(() -> heard.size() == 2);
        user.unregisterChangesListener(listener); // held weakly: kept until here
        JSONObject server = signedInUser();
        // Order matters: the nickname is heard before the photo, and no error is heard.
        assertEquals(List.of(nick, server.getString("PhotoUrl")), heard);
        // The manager's cached id, nickname and avatar all match the server.
        assertEquals(List.of(server.getString("Id"), nick, server.getString("PhotoUrl")),
                List.of(user.getId(), user.getNickName(), user.getAvatarUrl()));
    }
}
