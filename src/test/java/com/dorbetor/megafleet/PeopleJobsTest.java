/*
 * Robolectric tests that drive the app's people screens the way taps would: the friends list and
 * its search, a user's page, the blocked list, the user's own profile and avatar, and inviting
 * contacts. They then compare what the screens, the local users table and the server report.
 * Server state is set up first with raw HTTP calls through Host, each made with the token of the
 * account it acts for. signIn runs before each test, so every test starts on a reset host with a
 * freshly signed-in user whose id and token it keeps. Static helpers read list rows, follow the
 * activity a screen started and find the error dialog showing, and Contacts serves a phone
 * contacts book for the invite test.
 */
package com.dorbetor.megafleet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.MapFragment;
import com.androidmapsextensions.Marker;
import com.dorbetor.megafleet.java.models.UserPin;
import com.dorbetor.megafleet.activities.AvatarListActivity;
import com.dorbetor.megafleet.activities.InviteFriendActivity;
import com.dorbetor.megafleet.activities.InviteFriendsActivity;
import com.dorbetor.megafleet.activities.LoginActivity;
import com.dorbetor.megafleet.activities.MapActivity;
import com.dorbetor.megafleet.activities.SplashActivity;
import com.dorbetor.megafleet.activities.UserInfoActivity;
import com.dorbetor.megafleet.activities.UserListActivity;
import com.dorbetor.megafleet.activities.UserProfileActivity;
import com.dorbetor.megafleet.content.database.UsersTableHelper;
import com.dorbetor.megafleet.content.services.UserInfoUdateService;
import com.dorbetor.megafleet.content.services.UsersSearchService;
import com.dorbetor.megafleet.java.models.User;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The people jobs, run as a user runs them, signed in, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class PeopleJobsTest {
    /**
     * Base of the REST paths; tests append a resource path such as "Friendship/Send/" plus a user
     * id.
     */
    static final String API = "http://api-host.example/api/";

    /**
     * Id and token of the user signIn signed in, set anew before each test; the token authorizes
     * server().
     */
    private String myId_;
    private String myToken_;

    @Before
    public void signIn() throws Exception {
        String[] me = signedIn();
        myId_ = me[0];
        myToken_ = me[1];
    }

    /** Resets the host and signs a new user in on this device: {id, token}. */
    static String[] signedIn() throws Exception {
        Host.reset();
        String token = Host.signIn(Host.unique("me"));
        AuthorizedUserManager manager = AuthorizedUserManager.getInstance(Host.app());
        // The manager's id can still be empty right after the sign-in call, so this waits until it
        // is filled; without the wait callers could get an empty id.
        Host.until(() -> !manager.getId().isEmpty());
        return new String[]{manager.getId(), token};
    }

    /** Another user on the server: {id, token}. */
    static String[] other(String nickname) throws Exception {
        // Signs up a second account with an e-mail built from the nickname and a fixed password,
        // then asks the host for the id that belongs to the returned token.
        String token = Host.signUp(nickname, nickname + "@example.com", "secret1");
        return new String[]{Host.id(token), token};
    }

    /**
     * Builds each adapter position with a null convertView, so every row is a new view rather than
     * one shown on screen, and each call returns new views. When the list has header or footer
     * views, ListView.getAdapter returns the wrapping adapter, so those rows are included too.
     */
    static List<View> rows(ListView list) {
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(list.getAdapter().getView(i, null, list));
        }
        return rows;
    }

    static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (View row : rows(list)) {
            // A row that is itself a TextView, such as a section heading, counts with its own
            // text; any other row gives the text of its R.id.name view, and a row with neither
            // adds nothing.
            TextView name = row instanceof TextView ? (TextView) row : row.findViewById(R.id.name);
            if (name != null) {
                names.add(name.getText().toString());
            }
        }
        return names;
    }

    /**
     * Takes the next started intent off the shadow's queue, so a started activity can be followed
     * only once. The assertion fails when the class differs, and the returned activity has been
     * through create, start and resume with that intent.
     */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The message of the error dialog showing, if any. */
    static String shownError() {
        // Only a dialog still showing counts, so a dismissed error dialog is not reported again;
        // with no match the result is null.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.findViewById(R.id.message) != null) {
                return ((TextView) dialog.findViewById(R.id.message)).getText().toString();
            }
        }
        return null;
    }

    /**
     * Reads a server resource as the signed-in user; callers either search the returned text for
     * an id or parse it as JSON.
     */
    private String server(String path) throws Exception {
        return Host.call("GET", API + path, myToken_, null);
    }

    @Test
    public void friendsListLoadsSearchesOpensAndLocates() throws Exception {
        String asker = Host.unique("ask"), friend = Host.unique("frd"), blocked = Host.unique("blk"), stranger = Host.unique("str");
        String[] askerUser = other(asker), friendUser = other(friend), blockedUser = other(blocked), strangerUser = other(stranger);
        // The asker's request stays pending, the friend's request is accepted, the blocked user is
        // blocked by me, and the stranger has no link at all, so only three of the four belong on
        // the list.
        Host.call("POST", API + "Friendship/Send/" + myId_, askerUser[1], null);
        Host.call("POST", API + "Friendship/Send/" + myId_, friendUser[1], null);
        Host.call("POST", API + "Friendship/Accept/" + friendUser[0], myToken_, null);
        Host.call("POST", API + "Friendship/ToggleBlock/" + blockedUser[0], myToken_, null);
        // The friend's position is what the locate button must center the map on, checked at the
        // end of the test.
        Host.call("PUT", API + "Users/Position", friendUser[1], "{\"Latitude\":40.5,\"Longitude\":-74.25}");

        // The controller is kept so the map intent started from the list can later be handed back
        // to this same map activity.
        ActivityController<MapActivity> mapController = Robolectric.buildActivity(MapActivity.class).setup();
        mapController.get().onFriendsClick(null);
        UserListActivity screen = next(mapController.get(), UserListActivity.class);
        ListView list = screen.findViewById(R.id.users);
        // The list shows a footer while it loads; the checks wait until it has none.
        Host.later(() -> list.getFooterViewsCount() == 0);
        // The order is the request, then the friend, then the blocked user; the stranger is
        // absent.
        assertEquals(List.of(asker, friend, blocked), names(list));

        ((EditText) screen.findViewById(R.id.search_filter)).setText(stranger);
        // Typing the stranger's nickname brings the server's search result under the other-users
        // heading, which names() reads as a row because it is a plain TextView.
        Host.later(() -> names(list).contains(stranger));
        assertEquals(List.of(screen.getString(R.string.user_list_other_users), stranger), names(list));

        ((EditText) screen.findViewById(R.id.search_filter)).setText("");
        // Clearing the filter returns to the three linked users; waiting for the friend makes sure
        // the rows below come from that list again.
        Host.later(() -> names(list).contains(friend));
        // Row 0 is the asker; its click starts the user page with the asker's server id as extra.
        rows(list).get(0).performClick();
        assertEquals(askerUser[0], shadowOf(screen).getNextStartedActivity().getStringExtra("id_on_server"));
        // Row 1 is the friend; its locate button starts the map with the friend's position, and
        // newIntent hands that intent to the running map instead of building a new one.
        rows(list).get(1).findViewById(R.id.location_status_button).performClick();
        mapController.newIntent(shadowOf(screen).getNextStartedActivity());
        // One-element array so the callback lambda can hand the map out.
        GoogleMap[] map = new GoogleMap[1];
        ((MapFragment) mapController.get().getFragmentManager().findFragmentById(R.id.map)).getExtendedMapAsync(m -> map[0] = m);
        // Idling the main looper runs the map callback and the camera move before the target is
        // read; the expected values are those the friend sent above.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(40.5, map[0].getCameraPosition().target.latitude, 1e-6);
        assertEquals(-74.25, map[0].getCameraPosition().target.longitude, 1e-6);
    }

    /**
     * Opens the user page for a server id through the page's own createIntent.
     */
    private static UserInfoActivity page(String id) {
        return Robolectric.buildActivity(UserInfoActivity.class, UserInfoActivity.createIntent(Host.app(), id)).setup().get();
    }

    @Test
    public void userPageSendsEachChangeTalksLocatesAndNeedsAnId() throws Exception {
        // Both users send me a request; only the asker gets a position, used by the locate check.
        String[] asker = other(Host.unique("ask")), decliner = other(Host.unique("dcl"));
        Host.call("POST", API + "Friendship/Send/" + myId_, asker[1], null);
        Host.call("POST", API + "Friendship/Send/" + myId_, decliner[1], null);
        Host.call("PUT", API + "Users/Position", asker[1], "{\"Latitude\":41.5,\"Longitude\":-73.5}");
        // The service loads friends, requests and blocked users into the local users table; the
        // steps read users back from that table, so the test waits until both rows exist.
        Host.app().startService(UsersSearchService.creatLoadFriendsFriendshipRequestsAndBlockedUsersIntent(Host.app()));
        Host.later(() -> UsersTableHelper.getUserById(Host.app(), decliner[0]) != null && UsersTableHelper.getUserById(Host.app(), asker[0]) != null);

        UserInfoActivity page = page(asker[0]);
        ViewAnimator friendship = page.findViewById(R.id.user_info_friendship_view_animator);
        ViewAnimator blocking = page.findViewById(R.id.user_info_block_user_view_animator);
        // {button's animator, toast, status then in the table, blocked then, server list, holding the user}
        Object[][] steps = {
                {friendship, R.string.user_info_accept_friendship, User.FriendshipStatus.Friend, false, "Friends", true},
                {friendship, R.string.user_info_delete_friend, User.FriendshipStatus.Unknown, false, "Friends", false},
                {friendship, R.string.user_info_friendship_request_sent, User.FriendshipStatus.WaitingForAcceptance, false, "Requests", true},
                {blocking, R.string.user_info_block_user, User.FriendshipStatus.Unknown, true, "Blocked", true},
                {blocking, R.string.user_info_unblock_user, User.FriendshipStatus.Unknown, false, "Blocked", false}};
        // Child 2 of the friendship animator is the view the first step clicks to accept the
        // pending request; waiting for it means the page has loaded the asker.
        Host.later(() -> friendship.getDisplayedChild() == 2);
        // Steps run in order, each starting from the state the one before left: accept, delete,
        // send a new request, block, unblock. For example, after the third step the asker is
        // WaitingForAcceptance and listed under Requests on the server.
        for (Object[] step : steps) {
            // The toast log is cleared so the wait below can only be met by this step's toast.
            ShadowToast.reset();
            ((ViewAnimator) step[0]).getCurrentView().performClick();
            Host.later(() -> page.getString((Integer) step[1]).equals(ShadowToast.getTextOfLatestToast()));
            User user = UsersTableHelper.getUserById(Host.app(), asker[0]);
            assertEquals(step[2], user.getFriendshipStatus());
            assertEquals(step[3], user.isBlocked());
            // step[4] picks the server list and step[5] says whether the asker should be on it;
            // after the block step, for example, "Friendship/Blocked" must contain the asker's id.
            assertEquals(step[5], server("Friendship/" + step[4]).contains(asker[0]));
            // Talking and locating are checked only while the asker is a friend, which holds only
            // after the first step.
            if (user.getFriendshipStatus() == User.FriendshipStatus.Friend) {
                page.findViewById(R.id.user_info_talk).performClick();
                assertEquals("com.dorbetor.megafleet.activities.ChatActivity", shadowOf(page).getNextStartedActivity().getComponent().getClassName());
                page.findViewById(R.id.profile_locate_button).performClick();
                // The extra carries the asker's latitude, 41.5, sent to the server above.
                assertEquals(41.5, shadowOf(page).getNextStartedActivity().getDoubleExtra("EXTRA_LOCATION_LATITUDE", 0), 1e-6);
            }
        }

        // On the decliner's page, child 2 of the block animator is the view that declines the
        // request; declining leaves the status Unknown and removes the request from the server.
        ViewAnimator declining = page(decliner[0]).findViewById(R.id.user_info_block_user_view_animator);
        Host.later(() -> declining.getDisplayedChild() == 2);
        declining.getCurrentView().performClick();
        Host.later(() -> UsersTableHelper.getUserById(Host.app(), decliner[0]).getFriendshipStatus() == User.FriendshipStatus.Unknown);
        assertFalse(server("Friendship/Requests").contains(decliner[0]));

        // An intent with no user id makes the page show the user-not-detected error dialog.
        Activity noId = Robolectric.buildActivity(UserInfoActivity.class, new Intent(Host.app(), UserInfoActivity.class)).setup().get();
        assertEquals(noId.getString(R.string.alert_dialog_user_not_detected_error), shownError());
    }

    /** Friendship requests sent to two users at once each land on their own user. */
    @Test
    public void requestsToTwoUsersAtOnceEachLand() throws Exception {
        // Each user gets a local row with status Unknown before its request is sent, so the
        // service has a row to update.
        String[][] users = {other(Host.unique("fst")), other(Host.unique("snd"))};
        for (String[] user : users) {
            UsersTableHelper.insertOrUpdateUsersInfoIntoDataBase(Host.app(), List.of(
                    new User(user[0], user[0], "", "", "", User.FriendshipStatus.Unknown, null, false, false)));
            // Both services start before any wait, so the two requests are in flight together.
            Host.app().startService(UserInfoUdateService.createIntent(Host.app(), UserInfoUdateService.UserInfoUpdateLaunchMode.SendFrienship, user[0]));
        }
        // Passes only if both rows reach WaitingForAcceptance, so a result written to the wrong
        // user fails it.
        Host.until(() -> Arrays.stream(users).allMatch(user -> UsersTableHelper.getUserById(Host.app(), user[0])
                .getFriendshipStatus() == User.FriendshipStatus.WaitingForAcceptance));
    }

    @Test
    public void blockedUsersListFromTheProfile() throws Exception {
        String blocked = Host.unique("blk");
        String[] blockedUser = other(blocked);
        Host.call("POST", API + "Friendship/ToggleBlock/" + blockedUser[0], myToken_, null);

        // The path is map, then profile, then the blocked-users list, each screen built from the
        // intent the one before started.
        MapActivity map = Robolectric.buildActivity(MapActivity.class).setup().get();
        map.onProfileClick(null);
        UserProfileActivity profile = next(map, UserProfileActivity.class);
        profile.onBlockedUsersClick(null);
        UserListActivity screen = next(profile, UserListActivity.class);
        ListView list = screen.findViewById(R.id.users);
        Host.later(() -> list.getFooterViewsCount() == 0);
        assertEquals(List.of(blocked), names(list));
        rows(list).get(0).performClick();
        assertEquals(blockedUser[0], shadowOf(screen).getNextStartedActivity().getStringExtra("id_on_server"));
    }

    @Test
    public void ownProfileNicknameAvatarPhotoAndSignOut() throws Exception {
        AuthorizedUserManager manager = AuthorizedUserManager.getInstance(Host.app());
        MapActivity map = Robolectric.buildActivity(MapActivity.class).setup().get();
        map.onProfileClick(null);
        // This profile intent is only checked and taken off the queue; the profile used below is
        // opened from the user's own pin.
        assertEquals(UserProfileActivity.class.getName(), shadowOf(map).getNextStartedActivity().getComponent().getClassName());
        // A GPS fix with the current time and 5 m accuracy is fed to the location manager, so the
        // map can place the user's own pin.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(40.7);
        fix.setLongitude(-74.0);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) Host.app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // The map fragment's child views are searched for one tagged with a Marker whose data is a
        // UserPin; the last such view is kept.
        ViewGroup markers = (ViewGroup) map.getFragmentManager().findFragmentById(R.id.map).getView();
        View[] own = new View[1];
        Host.later(() -> {
            for (int i = 0; i < markers.getChildCount(); i++) {
                if (markers.getChildAt(i).getTag() instanceof Marker && ((Marker) markers.getChildAt(i).getTag()).getData() instanceof UserPin) {
                    own[0] = markers.getChildAt(i);
                }
            }
            return own[0] != null;
        });
        // Tapping the own pin opens the profile, whose field must hold the nickname the manager
        // has.
        own[0].performClick();
        UserProfileActivity profile = next(map, UserProfileActivity.class);
        EditText nickname = profile.findViewById(R.id.user_profile_nickname);
        assertEquals(manager.getNickName(), nickname.getText().toString());
        ImageView avatar = profile.findViewById(R.id.user_profile_avatar);
        // The avatar counts as loaded once it is a bitmap 96 pixels wide.
        Host.later(() -> avatar.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth() == 96);

        // A three-letter nickname is refused with the nickname-size error; the dialog is then
        // dismissed so it no longer shows.
        nickname.setText("abc");
        profile.onChangeNicknameClick(null);
        assertEquals(profile.getString(R.string.incorrect_nickname_size), shownError());
        ShadowDialog.getLatestDialog().dismiss();
        String renamed = Host.unique("nn");
        // A unique nickname is accepted: the manager, the server's current user and the field all
        // end up with it.
        nickname.setText(renamed);
        profile.onChangeNicknameClick(null);
        Host.later(() -> renamed.equals(manager.getNickName()));
        assertEquals(renamed, new JSONObject(server("Users/Current")).getString("NickName"));
        assertEquals(renamed, nickname.getText().toString());

        profile.onChooseAvatarClick(null);
        AvatarListActivity avatars = next(profile, AvatarListActivity.class);
        ListView list = avatars.findViewById(android.R.id.list);
        // Position 1 with id 1 is picked each time and saved from the dialog; after each save the
        // manager's avatar URL ends with avatar_2.
        for (int pick = 0; pick < 2; pick++) { // the second pick is the current avatar: nothing is sent
            list.performItemClick(null, 1, 1);
            Dialog dialog = ShadowDialog.getLatestDialog();
            dialog.findViewById(R.id.button_save).performClick();
            Host.later(() -> !dialog.isShowing());
            assertTrue(manager.getAvatarUrl(), manager.getAvatarUrl().endsWith("/avatar_2.png"));
        }
        assertTrue(new JSONObject(server("Users/Current")).getString("PhotoUrl").endsWith("/avatar_2.png"));
        // Pixel (48, 48) is the center of the 96-pixel bitmap, read once the new picture has
        // replaced the old one.
        Host.later(() -> ((BitmapDrawable) avatar.getDrawable()).getBitmap().getPixel(48, 48) == 0xFF1E88E5); // avatar_2's blue

        // A temp file is written and handed back as the picked picture below.
        File picked = File.createTempFile("picked", ".png");
        Files.write(picked.toPath(), new byte[]{(byte) 0x89, 'P', 'N', 'G', 1, 2, 3});
        profile.onUploadPhotoClick(null);
        // The upload click starts a picker; receiveResult answers that intent with RESULT_OK and
        // the file's URI as data.
        shadowOf(profile).receiveResult(shadowOf(profile).getNextStartedActivity(),
                Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // The upload is done when the manager's avatar URL points into the server's photos folder,
        // and the server's PhotoUrl must then match it.
        Host.later(() -> manager.getAvatarUrl().contains("/Content/Photos/"));
        assertEquals(manager.getAvatarUrl(), new JSONObject(server("Users/Current")).getString("PhotoUrl"));

        // Sign-out starts Login and clears the signed-in flag; a fresh splash afterwards also
        // routes to Login, so the sign-out persisted.
        profile.onSignOutClick(null);
        assertEquals(LoginActivity.class.getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());
        assertFalse(manager.isUserLogged());
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent[] routed = new Intent[1];
        Host.later(() -> (routed[0] = shadowOf(splash).getNextStartedActivity()) != null);
        assertEquals(LoginActivity.class.getName(), routed[0].getComponent().getClassName());
    }

    /** The phone's contacts as ContactsContract serves them: contacts, and their e-mail and phone rows. */
    public static class Contacts extends ContentProvider {
        /**
         * An in-memory database per provider instance; add() writes to it and query() reads it.
         */
        final SQLiteDatabase db_ = SQLiteDatabase.create(null);

        @Override
        public boolean onCreate() {
            // in_visible_group defaults to 1, so every added contact counts as visible.
            db_.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT, photo_uri TEXT, in_visible_group INTEGER DEFAULT 1)");
            // Each data row holds one e-mail address or phone number in data1, with kind naming
            // which.
            db_.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, contact_id INTEGER, kind TEXT, data1 TEXT)");
            return true;
        }

        /**
         * Adds a contact, then its e-mail and phone rows, linked by MAX(_id), the contact just
         * inserted. A null e-mail or phone adds no row, so add("Bob", null, "5550100") leaves only
         * a phones row.
         */
        void add(String name, String email, String phone) {
            db_.execSQL("INSERT INTO contacts (display_name) VALUES (?)", new Object[]{name});
            for (String[] row : new String[][]{{"emails", email}, {"phones", phone}}) {
                if (row[1] != null) {
                    db_.execSQL("INSERT INTO data (contact_id, kind, data1) SELECT MAX(_id), ?, ? FROM contacts", row);
                }
            }
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // A one-segment path, as for the contacts table, reads contacts directly. Any longer
            // path reads data rows of the kind named by its last segment: "data/emails" gives the
            // e-mail rows joined with their contact's name and visibility, with photo_id always
            // NULL.
            String table = uri.getPathSegments().size() == 1 ? "contacts" : "(SELECT data._id AS _id, contact_id, data1, display_name,"
                    + " in_visible_group, NULL AS photo_id FROM data JOIN contacts ON contacts._id = contact_id WHERE kind = '" + uri.getLastPathSegment() + "')";
            // The caller's projection, selection, arguments and sort order pass straight to the
            // table or subquery.
            return db_.query(table, projection, selection, args, null, null, sort);
        }

        // read only
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** The avatar list takes a current picture whose file name has no extension, and sends the pick. */
    @Test
    public void avatarListWithAPictureNamedWithoutExtension() throws Exception {
        AuthorizedUserManager manager = AuthorizedUserManager.getInstance(Host.app());
        // The current avatar URL ends in a file name with no extension.
        manager.setAvatarUrl("http://api-host.example/Content/Photos/picture");
        AvatarListActivity avatars = Robolectric.buildActivity(AvatarListActivity.class).setup().get();
        ((ListView) avatars.findViewById(android.R.id.list)).performItemClick(null, 1, 1);
        // Position 1 is picked and saved as in the profile test, and the result must still be
        // avatar_2.
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.button_save).performClick();
        Host.later(() -> !dialog.isShowing());
        assertTrue(manager.getAvatarUrl(), manager.getAvatarUrl().endsWith("/avatar_2.png"));
    }

    @Test
    public void inviteFriendsFromContacts() throws Exception {
        // The provider is registered under the contacts authority, so the app's contact queries
        // reach it.
        Contacts contacts = Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
        // The friend is accepted, while the other user only has an account.
        String friend = Host.unique("frd"), user = Host.unique("usr");
        String[] friendUser = other(friend);
        other(user);
        Host.call("POST", API + "Friendship/Send/" + myId_, friendUser[1], null);
        Host.call("POST", API + "Friendship/Accept/" + friendUser[0], myToken_, null);
        // Four contacts: the friend with e-mail and phone, the user with e-mail only, Ann with
        // e-mail only, and Bob with phone only.
        contacts.add(friend, friend + "@example.com", "5550101");
        contacts.add(user, user + "@example.com", null);
        contacts.add("Ann Outsider", "ann@example.org", null);
        contacts.add("Bob Outsider", null, "5550100");

        MapActivity map = Robolectric.buildActivity(MapActivity.class).setup().get();
        map.onInviteFriendClick(null);
        InviteFriendsActivity screen = next(map, InviteFriendsActivity.class);
        ListView list = screen.findViewById(R.id.list);
        RadioGroup tabs = screen.findViewById(R.id.tab_buttons);
        // The first tab lists contacts who are friends, so only the friend.
        Host.later(() -> names(list).equals(List.of(friend)));
        EditText search = screen.findViewById(R.id.search_filter);
        // "zz" matches no name, so the list empties; a prefix of the friend's nickname brings the
        // friend back.
        search.setText("zz");
        Host.later(() -> names(list).isEmpty());
        search.setText(friend.substring(0, 4)); // names starting with the text, as in the other tabs
        Host.later(() -> names(list).equals(List.of(friend)));
        search.setText("");
        // The contacts tab lists the other contact with an account, and the invite tab lists the
        // two contacts without one, in this order.
        tabs.check(R.id.tab_contacts);
        Host.later(() -> names(list).equals(List.of(user)));
        tabs.check(R.id.tab_invite_friend);
        Host.later(() -> names(list).equals(List.of("Ann Outsider", "Bob Outsider")));

        // Clicking with the adapter's item id opens the invite screen for Ann.
        list.performItemClick(null, 0, list.getAdapter().getItemId(0));
        InviteFriendActivity ann = next(screen, InviteFriendActivity.class);
        // Ann has no phone, so SMS is off; the e-mail button starts a chooser wrapping a
        // message/rfc822 intent to Ann's address with the invitation text.
        assertFalse(ann.findViewById(R.id.invite_via_sms).isEnabled());
        ann.findViewById(R.id.invite_via_email).performClick();
        Intent chooser = shadowOf(ann).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", email.getType());
        assertEquals(List.of("ann@example.org"), List.of(email.getStringArrayExtra(Intent.EXTRA_EMAIL)));
        assertEquals(ann.getString(R.string.email_invitation_message), email.getStringExtra(Intent.EXTRA_TEXT));

        list.performItemClick(null, 1, list.getAdapter().getItemId(1));
        InviteFriendActivity bob = next(screen, InviteFriendActivity.class);
        // Bob has no e-mail, so e-mail is off; SMS goes to Bob's number with the text invitation
        // as sms_body.
        assertFalse(bob.findViewById(R.id.invite_via_email).isEnabled());
        bob.findViewById(R.id.invite_via_sms).performClick();
        Intent sms = shadowOf(bob).getNextStartedActivity();
        assertEquals(Uri.parse("sms:5550100"), sms.getData());
        assertEquals(bob.getString(R.string.text_invitation_message), sms.getStringExtra("sms_body"));
    }
}
