/*
 * Exercises UsersTableHelper's users table: storing fetched lists, resetting statuses to match
 * newer lists, single-user status and block changes, one-user content URIs, and the keyword
 * queries behind the list sections. The static helpers are shared with UsersSearchServiceTest:
 * user builds a User whose id and nickname are one name, state renders a stored user's status with
 * a blocked flag, and nicknames drains a cursor into a list.
 */
package com.dorbetor.megafleet;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.dorbetor.megafleet.content.database.MegaFleetContentProvider;
import com.dorbetor.megafleet.content.database.UsersTableHelper;
import com.dorbetor.megafleet.java.models.User;
import com.dorbetor.megafleet.java.models.User.FriendshipStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The users table's rules: how fetched lists and status changes land, and what each section of the lists shows. */
@RunWith(RobolectricTestRunner.class)
public class UsersTableHelperTest {

    static User user(String nickname, FriendshipStatus status, boolean blocked) {
        return new User(nickname, nickname, nickname + "@example.com", "", "", status, null, false, blocked);
    }

    /**
     * For example a Friend who is blocked gives "Friend blocked", a plain Invited user gives
     * "Invited".
     */
    static String state(String id) {
        User user = UsersTableHelper.getUserById(Host.app(), id);
        return user.getFriendshipStatus() + (user.isBlocked() ? " blocked" : "");
    }

    /**
     * Closes the cursor after reading, so callers must not use it again; the column is found by
     * its name "nickname".
     */
    static List<String> nicknames(Cursor cursor) {
        List<String> names = new ArrayList<>();
        while (cursor.moveToNext()) {
            names.add(cursor.getString(cursor.getColumnIndex("nickname")));
        }
        cursor.close();
        return names;
    }

    @Test
    public void fetchedListsDemoteOnlyStoredUsersTheyNoLongerHold() {
        UsersTableHelper.insertOrUpdateUsersInfoIntoDataBase(Host.app(), List.of(user("kept", FriendshipStatus.Friend, false),
                user("gone", FriendshipStatus.Friend, false), user("asks", FriendshipStatus.Invited, false),
                user("waits", FriendshipStatus.WaitingForAcceptance, false), user("stays", FriendshipStatus.Unknown, true),
                user("freed", FriendshipStatus.Invited, true)));
        // a stored user comes again: updated in place, not added twice
        UsersTableHelper.insertOrUpdateUsersInfoIntoDataBase(Host.app(), List.of(new User("kept", "renamed", "", "", "",
                FriendshipStatus.Friend, null, true, false)));

        // Stored Friends missing from the list are demoted: "gone" ends Unknown while "kept" stays
        // Friend.
        UsersTableHelper.resetUsersByFriendshipStatus(Host.app(), List.of(user("kept", FriendshipStatus.Friend, false)), FriendshipStatus.Friend);
        // Both statuses are reset together: "asks" is listed and stays Invited, while "waits" and
        // "freed" are not and drop to Unknown.
        UsersTableHelper.resetUsersByFriendshipStatus(Host.app(), List.of(user("asks", FriendshipStatus.Invited, false)),
                FriendshipStatus.Invited, FriendshipStatus.WaitingForAcceptance);
        // "freed" is absent from the blocked list, so it is unblocked; together with the step
        // above it ends plain "Unknown".
        UsersTableHelper.resetUsersByBlockingState(Host.app(), List.of(user("stays", FriendshipStatus.Unknown, true)), true);

        // Shows the second insert updated "kept" in place (its nickname is now "renamed") and that
        // "gone" left the friends.
        assertEquals(List.of("renamed"), nicknames(UsersTableHelper.getFriendListByKeyword(Host.app(), "")));
        String[][] expected = {{"kept", "Friend"}, {"gone", "Unknown"}, {"asks", "Invited"}, {"waits", "Unknown"},
                {"stays", "Unknown blocked"}, {"freed", "Unknown"}};
        for (String[] row : expected) {
            assertEquals(row[0], row[1], state(row[0]));
        }

        // Both changes return true for a stored id and land independently, giving
        // "WaitingForAcceptance blocked" below; an unknown id returns false.
        assertEquals(true, UsersTableHelper.changeUserFriendshipStatus(Host.app(), "gone", FriendshipStatus.WaitingForAcceptance));
        assertEquals(true, UsersTableHelper.changeUserBlockState(Host.app(), "gone", true));
        assertEquals(false, UsersTableHelper.changeUserBlockState(Host.app(), "nobody", true));
        assertEquals("WaitingForAcceptance blocked", state("gone"));
        assertEquals(true, UsersTableHelper.isFriend(Host.app(), "kept"));
        assertEquals(false, UsersTableHelper.isFriend(Host.app(), "asks"));
    }

    /** A caller's clause with "or" on one user's URI stays within that row, for an update and a delete. */
    @Test
    public void oneUserUriTouchesOnlyThatUser() {
        ContentResolver resolver = Host.app().getContentResolver();
        ContentValues values = new ContentValues();
        values.put("nickname", "one");
        // Stored with only a nickname, "one" is neither blocked nor a Friend, so it matches
        // neither half of the clause.
        Uri one = resolver.insert(MegaFleetContentProvider.CONTENT_URI_USERS_LIST, values);
        UsersTableHelper.insertOrUpdateUsersInfoIntoDataBase(Host.app(), List.of(user("two", FriendshipStatus.Friend, false)));
        // "two" matches the second half, so an "or" escaping the row's own selection would reach
        // it.
        String clause = "is_blocked = 1 or friendship_status = ?";
        String[] args = {String.valueOf(FriendshipStatus.Friend.getId())};

        values.put("nickname", "renamed");
        // Zero rows for both calls means the clause stayed bound to "one"'s row; the final query
        // confirms both names are unchanged.
        assertEquals(0, resolver.update(one, values, clause, args));
        assertEquals(0, resolver.delete(one, clause, args));
        assertEquals(List.of("one", "two"), nicknames(resolver.query(MegaFleetContentProvider.CONTENT_URI_USERS_LIST, null, null, null, null)));
    }

    @Test
    public void sectionsSplitUsersByStatusBlockingAndNamePrefix() {
        // Every name but "bab" starts with "ab", while "bab" contains "ab" only in the middle.
        UsersTableHelper.insertOrUpdateUsersInfoIntoDataBase(Host.app(), List.of(user("abby", FriendshipStatus.Friend, false),
                user("bab", FriendshipStatus.Friend, false), user("abe", FriendshipStatus.WaitingForAcceptance, false),
                user("abel", FriendshipStatus.Invited, false), user("abner", FriendshipStatus.Unknown, false),
                user("abbot", FriendshipStatus.Friend, true), user("abram", FriendshipStatus.Invited, true)));

        // Only unblocked Invited and WaitingForAcceptance users appear, and the expected order
        // puts the Invited "abel" ahead of "abe", not alphabetical.
        assertEquals(List.of("abel", "abe"), nicknames(UsersTableHelper.getFriendshipRequestsListByKeyword(Host.app(), "ab")));
        // "bab" is left out, so the keyword matches a prefix only; the blocked Friend "abbot" is
        // left out too.
        assertEquals(List.of("abby"), nicknames(UsersTableHelper.getFriendListByKeyword(Host.app(), "ab")));
        // An empty keyword matches every unblocked friend.
        assertEquals(List.of("abby", "bab"), nicknames(UsersTableHelper.getFriendListByKeyword(Host.app(), "")));
        assertEquals(List.of("abner"), nicknames(UsersTableHelper.getStrangersListByKeyword(Host.app(), "ab")));
        // Blocked users are listed whatever their friendship status, here a Friend and an Invited
        // one.
        assertEquals(List.of("abbot", "abram"), nicknames(UsersTableHelper.getBlockedUserList(Host.app(), "ab")));
    }
}
