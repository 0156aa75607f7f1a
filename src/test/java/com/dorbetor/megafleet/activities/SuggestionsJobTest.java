/*
 * Runs the suggestions screen under Robolectric: opening it from the map's menu, the rule that
 * enables Send, the no-network error, and a send whose reply arrives while the screen is away.
 * Dialog text is checked with shown, which looks only at the latest dialog and only while it is
 * showing. Where a server reply is needed, the check goes through Host.until; where the screen
 * answers on its own, it is asserted at once.
 */
package com.dorbetor.megafleet.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dorbetor.megafleet.Host;
import com.dorbetor.megafleet.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SuggestionsJobTest {

    /** From the map's menu: subject and message reach the server; the sent dialog's OK closes the screen. */
    @Test
    public void sendSuggestion() throws Exception {
        Host.reset();
        String nick = Host.unique("sug");
        // A signed-in user is needed for the send to succeed. The unique nick also marks this
        // test's subject among what the server kept.
        Host.signIn(nick);
        MapActivity map = Robolectric.buildActivity(MapActivity.class).setup().get();
        map.onSendSuggestionClick(null);
        SuggestionsActivity suggestions = Robolectric.buildActivity(SuggestionsActivity.class,
                shadowOf(map).getNextStartedActivity()).setup().get();
        ((EditText) suggestions.findViewById(R.id.suggestions_subject)).setText(" Rest areas " + nick);
        ((EditText) suggestions.findViewById(R.id.suggestions_message)).setText("Show truck parking, please ");
        // The subject's leading space and the message's trailing one test trimming: the server
        // must receive both texts without them.
        Button send = suggestions.findViewById(R.id.suggestions_send);
        assertTrue(send.isEnabled());
        send.performClick();
        Host.until(() -> shown(R.id.message_message, suggestions.getString(R.string.suggestions_email_was_sent)));

        // The stand-in keeps what it received; it lives outside Robolectric's class loader.
        java.lang.reflect.Field held = ClassLoader.getSystemClassLoader().loadClass("standin.StandInServer")
                .getDeclaredField("suggestions");
        // The server class is loaded through the system class loader so the test reads the same
        // static field the server wrote, not a copy loaded by Robolectric. get(null) reads that
        // static suggestions field.
        held.setAccessible(true);
        // Only the part up to the message is matched, so any fields after it do not matter.
        assertTrue(String.valueOf(held.get(null)).contains(
                "{\"Subject\":\"Rest areas " + nick + "\",\"Message\":\"Show truck parking, please\""));
        // OK on the sent dialog must finish the screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.message_ok).performClick();
        assertTrue(suggestions.isFinishing());
    }

    /** Send is enabled only while both trimmed texts have two letters or more; with no network it shows the error. */
    @Test
    public void sendRules() throws Exception {
        Host.reset();
        SuggestionsActivity suggestions = Robolectric.buildActivity(SuggestionsActivity.class).setup().get();
        EditText subject = suggestions.findViewById(R.id.suggestions_subject);
        EditText message = suggestions.findViewById(R.id.suggestions_message);
        Button send = suggestions.findViewById(R.id.suggestions_send);
        // Each row is a subject, a message and whether Send should be enabled. One letter, a lone
        // letter between spaces and a blank subject all disable it; two letters in each field
        // enable it.
        String[][] cases = {{"a", "hello", "false"}, {"hello", " b ", "false"}, {"ab", "cd", "true"}, {"  ", "hello", "false"}};
        for (String[] c : cases) {
            subject.setText(c[0]);
            message.setText(c[1]);
            assertEquals(c[0] + "/" + c[1], Boolean.parseBoolean(c[2]), send.isEnabled());
        }
        // With subject "ab" and the last row's message "hello", Send is enabled, so the click
        // reaches the network check. With no active network the error is shown at once, without
        // waiting.
        subject.setText("ab");
        shadowOf((ConnectivityManager) suggestions.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        send.performClick();
        assertTrue(shown(R.id.message, suggestions.getString(R.string.no_internet_connection)));
    }

    /** The user leaves the screen while the suggestion is sent; back on it, the sent dialog shows. */
    @Test
    public void sentWhileAway() throws Exception {
        Host.reset();
        Host.signIn(Host.unique("away"));
        ActivityController<SuggestionsActivity> suggestions = Robolectric.buildActivity(SuggestionsActivity.class).setup();
        ((EditText) suggestions.get().findViewById(R.id.suggestions_subject)).setText("Rest areas");
        ((EditText) suggestions.get().findViewById(R.id.suggestions_message)).setText("Show truck parking");
        suggestions.get().findViewById(R.id.suggestions_send).performClick();
        // Leaving and returning resumes the same instance, which must still show the sent dialog
        // once the reply arrives.
        AccountRulesTest.leaveAndReturn(suggestions);
        Host.until(() -> shown(R.id.message_message, suggestions.get().getString(R.string.suggestions_email_was_sent)));
    }

    private static boolean shown(int textId, String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A null or hidden dialog yields false rather than failing, so this can be polled by
        // Host.until. contentEquals compares the CharSequence text without converting it first.
        TextView view = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(textId);
        return view != null && text.contentEquals(view.getText());
    }
}
