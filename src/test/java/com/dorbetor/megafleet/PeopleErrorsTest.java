/*
 * Checks that when the server refuses a request, the screen stops waiting, shows the
 * server_not_available error, and leaves the stored user's friendship state unchanged. The first
 * case accepts a friendship the server never heard of on a user's info page. The second opens the
 * friends list with a token the server does not accept.
 */
package com.dorbetor.megafleet;

import static com.dorbetor.megafleet.PeopleJobsTest.shownError;
import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.widget.ListView;
import android.widget.ViewAnimator;

import com.dorbetor.megafleet.activities.UserInfoActivity;
import com.dorbetor.megafleet.activities.UserListActivity;
import com.dorbetor.megafleet.content.database.UsersTableHelper;
import com.dorbetor.megafleet.java.models.User.FriendshipStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** A request the server refuses ends the screen's wait, shows the error and leaves the stored user as it was. */
@RunWith(RobolectricTestRunner.class)
public class PeopleErrorsTest {

    @Test
    public void refusedRequestsEndTheWaitAndShowTheError() throws Exception {
        PeopleJobsTest.signedIn();
        // Index 0 of the returned array is used as the other user's id.
        String[] stranger = PeopleJobsTest.other(Host.unique("str"));
        // stored as asking for friendship, which the server never heard of: accepting is refused
        UsersTableHelper.insertOrUpdateUsersInfoIntoDataBase(Host.app(), List.of(UsersTableHelperTest.user(stranger[0], FriendshipStatus.Invited, false)));
        UserInfoActivity page = Robolectric.buildActivity(UserInfoActivity.class,
                UserInfoActivity.createIntent(Host.app(), stranger[0])).setup().get();
        ViewAnimator friendship = page.findViewById(R.id.user_info_friendship_view_animator);
        // Waits until the animator shows child 2, the view offered for this stored Invited state,
        // before clicking it.
        Host.later(() -> friendship.getDisplayedChild() == 2);
        friendship.getCurrentView().performClick();
        Host.later(() -> shownError() != null);
        assertEquals(page.getString(R.string.server_not_available), shownError());
        // Exactly one dialog is still showing: the error.
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).count());
        assertEquals("Invited", UsersTableHelperTest.state(stranger[0]));
        ShadowDialog.getLatestDialog().dismiss();

        // the token is no longer valid: the friends list stops waiting
        AuthorizedUserManager.getInstance(Host.app()).authorizeUser("revoked");
        UserListActivity list = Robolectric.buildActivity(UserListActivity.class,
                UserListActivity.createIntent(Host.app(), UserListActivity.LaunchMode.Friends)).setup().get();
        Host.later(() -> shownError() != null);
        assertEquals(list.getString(R.string.server_not_available), shownError());
        // No footer views are left on the list after the refusal.
        assertEquals(0, ((ListView) list.findViewById(R.id.users)).getFooterViewsCount());
        assertEquals("Invited", UsersTableHelperTest.state(stranger[0]));
    }
}
