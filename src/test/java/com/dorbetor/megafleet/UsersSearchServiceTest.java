package com.dorbetor.megafleet;

import static com.dorbetor.megafleet.PeopleJobsTest.API;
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

/** How UsersSearchService merges the server's lists into the stored users. */
@RunWith(RobolectricTestRunner.class)
public class UsersSearchServiceTest {
    private int completed_;

    private void run(Intent command) {
        int before = completed_;
        Host.app().startService(command);
        Host.later(() -> completed_ > before);
    }

    @Test
    public void aLoadDemotesWhatTheServerNoLongerListsAndASearchChangesNoOtherUser() throws Exception {
        String[] me = PeopleJobsTest.signedIn();
        LocalBroadcastManager.getInstance(Host.app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                completed_++;
            }
        }, new IntentFilter(UsersSearchService.SEARCH_COMPLETED_ACTION));
        String[] friend = PeopleJobsTest.other(Host.unique("frd")), asker = PeopleJobsTest.other(Host.unique("ask")),
                blocked = PeopleJobsTest.other(Host.unique("blk"));
        String stranger = Host.unique("str");
        String[] strangerUser = PeopleJobsTest.other(stranger);
        Host.call("POST", API + "Friendship/Send/" + me[0], friend[1], null);
        Host.call("POST", API + "Friendship/Accept/" + friend[0], me[1], null);
        Host.call("POST", API + "Friendship/Send/" + me[0], asker[1], null);
        Host.call("POST", API + "Friendship/ToggleBlock/" + blocked[0], me[1], null);
        UsersTableHelper.insertOrUpdateUsersInfoIntoDataBase(Host.app(), List.of(user(friend[0], FriendshipStatus.Unknown, false),
                user("exfriend", FriendshipStatus.Friend, false), user("exasker", FriendshipStatus.Invited, false),
                user("exblocked", FriendshipStatus.Unknown, true)));

        run(UsersSearchService.creatLoadFriendsFriendshipRequestsAndBlockedUsersIntent(Host.app()));
        String[][] expected = {{friend[0], "Friend"}, {asker[0], "Invited"}, {blocked[0], "Unknown blocked"},
                {"exfriend", "Unknown"}, {"exasker", "Unknown"}, {"exblocked", "Unknown"}};
        for (String[] row : expected) {
            assertEquals(row[1], state(row[0]));
        }

        UsersTableHelper.changeUserBlockState(Host.app(), "exblocked", true);
        run(UsersSearchService.creatUserSearchIntent(Host.app(), " " + stranger + " "));
        assertEquals("Unknown", state(strangerUser[0]));
        assertEquals("Unknown blocked", state("exblocked"));
        assertEquals("Friend", state(friend[0]));
    }
}
