/*
 * Drives the login, forgot-password, reset-password, registration and social sign-in screens under
 * Robolectric through their refusals and failure paths. It also checks the input checkers, the
 * secret-token parser and the local request queue directly. Screen helpers come from
 * AccountJobsTest. Host.until is handed a condition that only becomes true once a server reply has
 * reached the screen, so checks that need no reply are asserted at once and the others go through
 * it. leaveAndReturn, signingUp and asksForEmail are static so other tests, such as the
 * suggestions test, can replay the same leave-and-return sequence.
 */
package com.dorbetor.megafleet.activities;

import static com.dorbetor.megafleet.activities.AccountJobsTest.answerEmailPrompt;
import static com.dorbetor.megafleet.activities.AccountJobsTest.assertMapOpened;
import static com.dorbetor.megafleet.activities.AccountJobsTest.child;
import static com.dorbetor.megafleet.activities.AccountJobsTest.login;
import static com.dorbetor.megafleet.activities.AccountJobsTest.member;
import static com.dorbetor.megafleet.activities.AccountJobsTest.resetDialog;
import static com.dorbetor.megafleet.activities.AccountJobsTest.returnResult;
import static com.dorbetor.megafleet.activities.AccountJobsTest.shown;
import static com.dorbetor.megafleet.activities.AccountJobsTest.start;
import static com.dorbetor.megafleet.activities.AccountJobsTest.text;
import static com.dorbetor.megafleet.activities.AccountJobsTest.twitterPage;
import static com.dorbetor.megafleet.activities.AccountJobsTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;

import com.dorbetor.megafleet.Host;
import com.dorbetor.megafleet.R;
import com.dorbetor.megafleet.java.validators.RegexpChecker;
import com.dorbetor.megafleet.mfhttp.MFHttpBaseRequest;
import com.dorbetor.megafleet.mfhttp.MFHttpGet;
import com.dorbetor.megafleet.mfhttp.MFHttpLocalRequestsManager;
import com.dorbetor.megafleet.mfhttp.MFHttpRequestResult;
import com.dorbetor.megafleet.mfhttp.MFHttpStringEntity;
import com.dorbetor.megafleet.mfhttp.MFHttpUtils;
import com.dorbetor.megafleet.mfhttp.webapi.GetAuthorizedUserMFHttpRequest;
import com.dorbetor.megafleet.mfhttp.webapi.SecretTokenParser;
import com.facebook.FacebookActivity;

import org.apache.http.client.HttpResponseException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.net.ConnectException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The checks and error paths the account jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class AccountRulesTest {

    @Before
    public void setUp() throws Exception {
        // Each test therefore begins from what Host.reset sets up, whatever order JUnit runs the
        // tests in.
        Host.reset();
    }

    @Test
    public void loginAndForgotPasswordRefuseEmptyFieldsWrongPasswordAndUnknownAccount() throws Exception {
        // Only the name is typed first, so the sign-in stops at the empty-field alert. That alert
        // is asserted without waiting, so the check happens on the screen before any request.
        String nick = member("wrong");
        LoginActivity login = login();
        type(login, R.id.login_email, nick);
        login.onSignInClicked(null);
        assertEquals(text(R.string.login_alert_dialog_fill_out_fields), shown());
        // With a password added, the fields pass the local check and the refusal comes back from
        // the server, hence the wait for the failure message.
        type(login, R.id.login_password, "secret2");
        login.onSignInClicked(null);
        Host.until(() -> text(R.string.login_failed_response).equals(shown()));

        login.onOpenForgotPasswordDialogClicked(null);
        Dialog forgot = ShadowDialog.getLatestDialog();
        // Sending the forgot-password dialog empty is refused on the spot. An address built from a
        // fresh unique name matches no account, and the server answers with the wrong-email
        // message.
        forgot.findViewById(R.id.forgot_password_send).performClick();
        assertEquals(text(R.string.forgot_password_dialog_empty_email_or_nickname), shown());
        type(forgot, R.id.forgot_password_email_or_nickname, Host.unique("nobody") + "@example.com");
        forgot.findViewById(R.id.forgot_password_send).performClick();
        Host.until(() -> text(R.string.forgot_password_dialog_wrong_email).equals(shown()));
        // Neither refusal closes the login screen.
        assertFalse(login.isFinishing());
    }

    @Test
    public void resetDialogRefusesDifferentPasswordsAndAnExpiredLink() {
        // The access token is a fresh unique value, so the link it forms is one the server rejects
        // as expired once the passwords agree.
        Dialog dialog = resetDialog("megafleet://resetpassword?accessToken=" + Host.unique("expired"));
        type(dialog, R.id.change_password_new_password, "secret1");
        type(dialog, R.id.change_password_confirm_password, "secret2");
        // Different passwords are caught locally: the message is asserted without waiting.
        dialog.findViewById(R.id.change_password_change).performClick();
        assertEquals(text(R.string.change_password_passwords_not_equal), shown());
        type(dialog, R.id.change_password_confirm_password, "secret1");
        dialog.findViewById(R.id.change_password_change).performClick();
        Host.until(() -> text(R.string.link_change_password_expired).equals(shown()));
    }

    @Test
    public void registrationRefusesUntickedTermsShortNicknameAndTakenNames() throws Exception {
        String taken = member("taken"), fresh = Host.unique("fresh");
        RegistrationActivity registration = start(RegistrationActivity.class, new Intent(Host.app(), RegistrationActivity.class));
        // Each row is a nickname, an e-mail and the message expected after pressing sign up. Order
        // matters: the first row fails only because the terms are unticked, and the second because
        // a three-letter nickname is too short. The last two reach the server with the e-mail or
        // the nickname of the member created above.
        String[][] cases = {
                {"abc", fresh + "@example.com", text(R.string.registration_alert_dialog_agree_with_terms)},
                {"abc", fresh + "@example.com", text(R.string.incorrect_nickname_size)},
                {fresh, taken + "@example.com", Host.app().getString(R.string.registration_failed_response_email, taken + "@example.com")},
                {taken, fresh + "@example.com", Host.app().getString(R.string.registration_failed_response_nickname, taken)}};
        for (String[] c : cases) {
            type(registration, R.id.registration_nickname, c[0]);
            type(registration, R.id.registration_email, c[1]);
            type(registration, R.id.registration_password, "secret1");
            registration.onSignUpClicked(null);
            Host.until(() -> c[2].equals(shown()));
            // The agreement is clicked after the first row only (a reference comparison against
            // that row), so the later rows get past the terms check.
            if (c == cases[0]) {
                registration.onAgreementClicked(null);
            }
        }
        // No refusal finishes the registration screen.
        assertFalse(registration.isFinishing());
    }

    @Test
    public void regexpCheckersTakeEmailsNicknamesAndPasswordsByTheirRules() {
        // Rows pair a checker, an input and whether it must pass. A nickname with spaces around it
        // still passes, while 4 and 13 letters are refused, as are e-mail characters. A 6-letter
        // password passes, while 5 letters, an inner space or null are refused.
        Object[][] cases = {
                {RegexpChecker.createEmailRegexpChecker(""), "ann@example.com", true},
                {RegexpChecker.createEmailRegexpChecker(""), "ann.example.com", false},
                {RegexpChecker.createNicknameRegexpChecker(""), " driver1 ", true},
                {RegexpChecker.createNicknameRegexpChecker(""), "abcd", false},
                {RegexpChecker.createNicknameRegexpChecker(""), "abcdefghijklm", false},
                {RegexpChecker.createNicknameRegexpChecker(""), "ann@example.com", false},
                {RegexpChecker.createPasswordRegexpChecker(""), "secret", true},
                {RegexpChecker.createPasswordRegexpChecker(""), "12345", false},
                {RegexpChecker.createPasswordRegexpChecker(""), "sec ret1", false},
                {RegexpChecker.createPasswordRegexpChecker(""), null, false}};
        for (Object[] c : cases) {
            // String.valueOf lets the null input label its own failure as "null" instead of
            // throwing while building the message.
            assertEquals(String.valueOf(c[1]), c[2], ((RegexpChecker) c[0]).checkCondition((String) c[1]));
        }
    }

    /**
     * Builds a request result with a fixed reason phrase; a null body gives a null entity rather
     * than an empty one.
     */
    static MFHttpRequestResult result(MFHttpRequestResult.Outcome outcome, int code, String body) {
        return new MFHttpRequestResult(outcome, code, "Reason", body == null ? null : new MFHttpStringEntity(body));
    }

    @Test
    public void secretTokenParserReadsTheTokenAndRaisesEachFailure() throws Exception {
        SecretTokenParser parser = new SecretTokenParser();
        // A present token is returned, and a JSON null or a missing key both give null rather than
        // an error. A body that is not JSON raises HttpResponseException with 513. An HTTP-error
        // outcome is rethrown with its own status code, and a connection failure comes back as
        // ConnectException.
        assertEquals("abc", parser.parse(result(MFHttpRequestResult.Outcome.Success, 200, "{\"SecretToken\":\"abc\"}")));
        assertNull(parser.parse(result(MFHttpRequestResult.Outcome.Success, 200, "{\"SecretToken\":null}")));
        assertNull(parser.parse(result(MFHttpRequestResult.Outcome.Success, 200, "{}")));
        assertEquals(513, assertThrows(HttpResponseException.class,
                () -> parser.parse(result(MFHttpRequestResult.Outcome.Success, 200, "<html>"))).getStatusCode());
        assertEquals(409, assertThrows(HttpResponseException.class,
                () -> parser.parse(result(MFHttpRequestResult.Outcome.HttpResponseException, 409, null))).getStatusCode());
        assertThrows(ConnectException.class, () -> parser.parse(result(MFHttpRequestResult.Outcome.ConnectException, 0, null)));
    }

    @Test
    public void queueDeliversEachResultOnceAlsoToAScreenThatCameBack() throws Exception {
        // This user's token is used later for the one request that is expected to succeed.
        String token = Host.signUp(Host.unique("queue"), Host.unique("queue") + "@example.com", "secret1");
        List<String> delivered = new ArrayList<>();
        // Records each delivery as "simple class name, outcome, status, reason". The greedy
        // pattern removes everything up to the last dot, so "a.b.GetAuthorizedUserMFHttpRequest"
        // becomes "GetAuthorizedUserMFHttpRequest".
        MFHttpLocalRequestsManager.MFHttpRequestListener listener = (name, result) -> delivered.add(name.replaceFirst(".*\\.", "")
                + " " + result.getOutcome() + " " + result.getStatusCode() + " " + result.getReasonPhrase());
        MFHttpLocalRequestsManager manager = new MFHttpLocalRequestsManager(Host.app());
        manager.setMFHttpRequestListener(listener);
        // A token the server does not know yields 401, and port 1 on localhost refuses the
        // connection. The two requests therefore give one HTTP error and one connection failure,
        // delivered in that order on the short-request queue.
        manager.startRequest(new GetAuthorizedUserMFHttpRequest("stale"), MFHttpUtils.HttpRequestsQueueType.ShortRequests);
        manager.startRequest(new MFHttpGet() { // nothing listens there
            public String getUriWithoutParameters() { return "http://localhost:1/"; }
            public Map<String, String> getParameters() { return null; }
            public Map<String, String> getHeaders() { return null; }
        }, MFHttpUtils.HttpRequestsQueueType.ShortRequests);
        Host.until(() -> delivered.size() == 2);
        assertEquals("GetAuthorizedUserMFHttpRequest HttpResponseException 401 Invalid or expired token", delivered.get(0));
        // Only the outcome, the second space-separated field, is checked for the connection
        // failure.
        assertEquals(MFHttpRequestResult.Outcome.ConnectException.name(), delivered.get(1).split(" ")[1]);

        // The screen goes away while its request runs; the new one gets the result when restored.
        manager.startRequest(new GetAuthorizedUserMFHttpRequest(token), MFHttpUtils.HttpRequestsQueueType.ShortRequests);
        // The state is taken while the request runs. Its "observers" array carries the request_id
        // of the pending request, which is read back to follow that request after the observers
        // are released.
        String saved = manager.onSaveInstanceState().toString();
        manager.releaseObservers();
        long id = new JSONObject(saved).getJSONArray("observers").getJSONObject(0).getLong("request_id");
        // Once the request has completed, nothing more has reached the listener, because its
        // manager released its observers.
        Host.until(() -> MFHttpUtils.getRequestStatus(Host.app(), id) == MFHttpBaseRequest.HttpRequestStatus.Completed);
        assertEquals(2, delivered.size());
        MFHttpLocalRequestsManager restored = new MFHttpLocalRequestsManager(Host.app());
        restored.setMFHttpRequestListener(listener);
        // A new manager given the saved state picks up the completed request. After one Host.step
        // exactly one further delivery, the successful 200, has arrived, so the result is given
        // once and only to the restored manager.
        restored.restoreSavedState(saved);
        Host.step();
        assertEquals(List.of("GetAuthorizedUserMFHttpRequest Success 200 OK"), delivered.subList(2, delivered.size()));
    }

    /** The user leaves the screen (Home: it is stopped and its state saved) and comes back to the same one. */
    static <T extends Activity> T leaveAndReturn(ActivityController<T> screen) {
        // The same activity instance is returned, unlike Robolectric's recreate, so the caller
        // checks the screen that was away rather than a new one.
        return screen.pause().stop().saveInstanceState(new Bundle()).restart().resume().get();
    }

    /** The registration screen with a new user's sign-up sent. */
    static ActivityController<RegistrationActivity> signingUp() {
        // Sends the sign-up and returns without waiting for the reply, so callers can move the
        // screen through lifecycle changes while the request runs. The terms are ticked before
        // sign up is pressed.
        String fresh = Host.unique("sign");
        ActivityController<RegistrationActivity> registration = Robolectric.buildActivity(RegistrationActivity.class).setup();
        type(registration.get(), R.id.registration_nickname, fresh);
        type(registration.get(), R.id.registration_email, fresh + "@example.com");
        type(registration.get(), R.id.registration_password, "secret1");
        registration.get().onAgreementClicked(null);
        registration.get().onSignUpClicked(null);
        return registration;
    }

    /** Whether the social screen shows its prompt for an e-mail (Twitter gives none). */
    static boolean asksForEmail() {
        // Looks at every dialog shown so far, not only the latest, and counts one only while it is
        // still showing and holds the social e-mail field.
        return ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.isShowing() && d.findViewById(R.id.sign_up_social_email) != null);
    }

    @Test
    public void screensLeftWhileTheirRequestRunsGetItsResultWhenTheUserReturns() throws Exception {
        // Name and password as a keyboard may leave them, with a space after each.
        String nick = member("back");
        // The trailing spaces must not stop the sign-in: the map opens even though the screen is
        // left and resumed while the request runs.
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        type(login.get(), R.id.login_email, nick + " ");
        type(login.get(), R.id.login_password, "secret1 ");
        login.get().onSignInClicked(null);
        assertMapOpened(leaveAndReturn(login));

        // The same holds for a sign-up sent just before leaving.
        assertMapOpened(leaveAndReturn(signingUp()));

        ActivityController<SocialSignInActivity> social = Robolectric.buildActivity(SocialSignInActivity.class).setup();
        // The Twitter sign-in has no e-mail, so after leaving and returning, the social screen
        // must still raise its e-mail prompt.
        twitterPage(social.get());
        leaveAndReturn(social);
        Host.until(AccountRulesTest::asksForEmail);
    }

    @Test
    public void screensRecreatedWhileTheirRequestRunsFinishIt() throws Exception {
        // recreate builds a new activity instance, and the reply to the sign-up sent by the old
        // one must still open the map from the new one.
        assertMapOpened(signingUp().recreate().get());

        // Recreated while Facebook's screen is open, the social screen survives its answer.
        ActivityController<SocialSignInActivity> social = Robolectric.buildActivity(SocialSignInActivity.class).setup();
        social.get().onFacebookSignInClicked(null);
        // The Facebook child is taken from the first instance, and its result is returned to the
        // recreated one.
        FacebookActivity facebook = child(social.get(), FacebookActivity.class);
        returnResult(social.recreate().get(), facebook);

        // Twitter gives no e-mail: the recreated screen asks for it and signs in with the same Twitter account.
        String screenName = twitterPage(social.get());
        social.recreate();
        Host.until(AccountRulesTest::asksForEmail);
        answerEmailPrompt(R.string.sign_up_social_twitter_title, screenName + "@example.com");
        assertMapOpened(social.get());
    }
}
