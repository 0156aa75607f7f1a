/*
 * Checks that a keyword search run through UsersSearchService stores the found user as Unknown,
 * and leaves a stored friend and a stored blocked user exactly as they were. Completion is counted
 * from SEARCH_COMPLETED_ACTION local broadcasts into a field, and run starts the service and then
 * waits on that count, so each assertion reads the table only after a search has reported
 * completion.
 */
package com.dorbetor.megafleet;

import static com.dorbetor.megafleet.UsersTableHelperTest.state;
import static com.dorbetor.megafleet.UsersTableHelperTest.user;
import static org.junit.Assert.assertEquals;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.dorbetor.megafleet.content.database.UsersTableHelper;
import com.dorbetor.megafleet.content.services.UsersSearchService;
import com.dorbetor.megafleet.java.models.User.FriendshipStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** How UsersSearchService merges what the server finds into the stored users. */
@RunWith(RobolectricTestRunner.class)
public class UsersSearchServiceTest {
    /**
     * Grows by one per completion broadcast; run compares it to its own starting value, so earlier
     * completions cannot end a later wait.
     */
    private int completed_;

    /**
     * Records the count before starting the service, then passes Host.later a condition that holds
     * only once a newer completion has arrived.
     */
    private void run(Intent command) {
        int before = completed_;
        Host.app().startService(command);
        Host.later(() -> completed_ > before);
    }

    /** A keyword search stores the users it finds and changes no other stored user. */
    @Test
    public void aSearchChangesNoOtherUser() throws Exception {
        PeopleJobsTest.signedIn();
        // Registered before run starts the service, so the completion broadcast cannot arrive
        // unheard.
        LocalBroadcastManager.getInstance(Host.app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                completed_++;
            }
        }, new IntentFilter(UsersSearchService.SEARCH_COMPLETED_ACTION));
        String stranger = Host.unique("str");
        // Its first entry is the id the stranger is looked up by in state below.
        String[] strangerUser = PeopleJobsTest.other(stranger);
        UsersTableHelper.insertOrUpdateUsersInfoIntoDataBase(Host.app(), List.of(user("friend", FriendshipStatus.Friend, false),
                user("blocked", FriendshipStatus.Unknown, true)));

        // The keyword has spaces around it, yet the first assertion needs the stranger found and
        // stored.
        run(UsersSearchService.creatUserSearchIntent(Host.app(), " " + stranger + " "));
        assertEquals("Unknown", state(strangerUser[0]));
        // Being in neither the results nor the search's scope must not demote or unblock these
        // users.
        assertEquals("Unknown blocked", state("blocked"));
        assertEquals("Friend", state("friend"));
    }
}
