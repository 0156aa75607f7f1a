/*
 * Shows a three-tab screen that sorts the device's contacts into app friends, app users who are
 * not yet friends, and people to invite. On each resume it reads all visible contact email
 * addresses into emails_, restarts the three cursor loaders and sends the addresses to the server
 * in a WhoIsHere request. The reply is written into the local users table, minus the signed-in
 * user, and kept in users_. The contacts-to-invite loader then reruns so it can leave out contacts
 * whose emails the server matched. The first two loaders query the app's users provider by
 * friendship status and emails_, and all three also filter by the search text. The radio group
 * swaps which adapter and click handler the single ListView uses.
 */
package com.dorbetor.megafleet.activities;

import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.dorbetor.megafleet.AuthorizedUserManager;
import com.dorbetor.megafleet.ErrorDialogsManager;
import com.dorbetor.megafleet.R;
import com.dorbetor.megafleet.content.database.MegaFleetContentProvider;
import com.dorbetor.megafleet.content.database.UsersTableHelper;
import com.dorbetor.megafleet.java.models.User;
import com.dorbetor.megafleet.mfhttp.MFHttpLocalRequestsManager;
import com.dorbetor.megafleet.mfhttp.MFHttpRequestResult;
import com.dorbetor.megafleet.mfhttp.MFHttpUtils;
import com.dorbetor.megafleet.mfhttp.webapi.WhoIsHereMFHttpRequest;

import java.net.ConnectException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.HttpResponseException;

public class InviteFriendsActivity extends MegaFleetActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    
    /**
     * The three loader ids are distinct keys in this activity's LoaderManager. onCreateLoader,
     * onLoadFinished and onLoaderReset route each id to its own query and adapter.
     */
    private static final int LOADER_FRIENDS_ID = 20001;
    private static final int LOADER_CONTACTS_ID = 20002;
    private static final int LOADER_INVITE_FRIENDS = 20003;
    /**
     * Fed by LOADER_FRIENDS_ID and shown on the friends tab.
     */
    private UsersCursorAdapter alreadyFriendsAdapter_;
    /**
     * Fed by LOADER_CONTACTS_ID and shown on the tab_contacts tab.
     */
    private UsersCursorAdapter inviteToFriendsAdapter_;
    /**
     * Fed by LOADER_INVITE_FRIENDS from the device contacts and shown on the tab_invite_friend
     * tab.
     */
    private ContactsCursorAdapter contactsAdapter_;
    private ListView listView_;
    private MFHttpLocalRequestsManager requestsManager_;
    private EditText searchFilter_;

    public static Intent createIntent(Context context) {
        return new Intent(context, InviteFriendsActivity.class);
    }
    
    /**
     * Set in onResume before any loader restart there, because onCreateLoader builds its IN lists
     * from it.
     */
    List<String> emails_;
    /**
     * Starts empty, so until a server reply arrives the invite tab excludes no contacts by email.
     */
    List<User> users_ = new ArrayList<User>();
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_invite_friends);                
        alreadyFriendsAdapter_ = new UsersCursorAdapter(this);
        inviteToFriendsAdapter_ = new UsersCursorAdapter(this);
        contactsAdapter_ = new ContactsCursorAdapter(this);
        requestsManager_ = new MFHttpLocalRequestsManager(this);
        requestsManager_.setMFHttpRequestListener(new MFHttpLocalRequestsManager.MFHttpRequestListener() {
            @Override
            public void onRequestCompleted(String requestClassName, MFHttpRequestResult result) {
                if (WhoIsHereMFHttpRequest.class.getName().equals(requestClassName)) {
                    try {
                        List<User> usersFromServer = new WhoIsHereMFHttpRequest.WhoIsHereParser().parse(result);
                        List<User> users = new ArrayList<User>();
                        for (User user : usersFromServer) {
                            // The signed-in user is dropped before the database write, so they are
                            // not stored among the listed users.
                            if (!TextUtils.equals(AuthorizedUserManager.getInstance(InviteFriendsActivity.this).getId(), user.getIdOnServer())) {
                                users.add(user);
                            }
                        }
                        UsersTableHelper.insertOrUpdateUsersInfoIntoDataBase(InviteFriendsActivity.this, users);
                        // users_ keeps the unfiltered list, so the invite tab also hides contacts
                        // whose email matches the signed-in user.
                        users_ = usersFromServer;
                        // Only the invite loader depends on users_, so it is the only one
                        // restarted here.
                        getLoaderManager().restartLoader(LOADER_INVITE_FRIENDS, null, InviteFriendsActivity.this);
                    } catch (ConnectException e) {
                        e.printStackTrace();
                        ErrorDialogsManager.getInstance().showErrorDialog(InviteFriendsActivity.this,
                                getString(R.string.no_internet_connection));
                    } catch (HttpResponseException e) {
                        e.printStackTrace();
                        ErrorDialogsManager.getInstance().showErrorDialog(InviteFriendsActivity.this,
                                getString(R.string.server_not_available));
                    }
                }
            }
        });
        searchFilter_ = (EditText) findViewById(R.id.search_filter);
        searchFilter_.addTextChangedListener(new TextWatcher() {
            
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every query includes the search text, so all three lists are requeried on each
                // keystroke.
                getLoaderManager().restartLoader(LOADER_FRIENDS_ID, null, InviteFriendsActivity.this);
                getLoaderManager().restartLoader(LOADER_CONTACTS_ID, null, InviteFriendsActivity.this);
                getLoaderManager().restartLoader(LOADER_INVITE_FRIENDS, null, InviteFriendsActivity.this);
            }
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            
            @Override
            public void afterTextChanged(Editable s) {}
        });
        listView_ = (ListView) findViewById(R.id.list);
        // The list opens on the friends adapter with the same click handler the friends tab
        // installs below.
        listView_.setAdapter(alreadyFriendsAdapter_);
        listView_.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter's cursor is moved to the tapped row to read that user's server id
                // for the user info screen.
                Cursor cursor = alreadyFriendsAdapter_.getCursor();
                cursor.moveToPosition(position);
                startActivity(UserInfoActivity.createIntent(InviteFriendsActivity.this,
                        cursor.getString(cursor.getColumnIndex("id_on_server"))));
            }
        });
        RadioGroup tabsRadioGroup = (RadioGroup) findViewById(R.id.tab_buttons);
        tabsRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                case R.id.tab_friends:
                    // Switching tabs replaces both the adapter and the click listener, because
                    // each handler reads from its own adapter's cursor.
                    listView_.setAdapter(alreadyFriendsAdapter_);
                    listView_.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            Cursor cursor = alreadyFriendsAdapter_.getCursor();
                            cursor.moveToPosition(position);
                            startActivity(UserInfoActivity.createIntent(InviteFriendsActivity.this,
                                    cursor.getString(cursor.getColumnIndex("id_on_server"))));
                        }
                    });
                    break;
                case R.id.tab_contacts:
                    listView_.setAdapter(inviteToFriendsAdapter_);  
                    listView_.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            Cursor cursor = inviteToFriendsAdapter_.getCursor();
                            cursor.moveToPosition(position);
                            startActivity(UserInfoActivity.createIntent(InviteFriendsActivity.this,
                                    cursor.getString(cursor.getColumnIndex("id_on_server"))));
                        }
                    });
                    break;
                case R.id.tab_invite_friend:
                    listView_.setAdapter(contactsAdapter_);
                    listView_.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // For this adapter the row id comes from the contacts cursor's _ID
                            // column, so it is the contact id that InviteFriendActivity expects.
                            startActivity(InviteFriendActivity.createIntent(InviteFriendsActivity.this, id));
                        }
                    });
                break;
                }
            }
        });
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // The emails are read again on every resume, so contact changes made outside the app show
        // up. The loaders are restarted so that they query with the new list.
        emails_ = getEmailsFromContacts(this);
        getLoaderManager().restartLoader(LOADER_FRIENDS_ID, null, InviteFriendsActivity.this);
        getLoaderManager().restartLoader(LOADER_CONTACTS_ID, null, InviteFriendsActivity.this);
        getLoaderManager().restartLoader(LOADER_INVITE_FRIENDS, null, InviteFriendsActivity.this);
        // An empty address list sends no request, so users_ keeps its previous value.
        if (!emails_.isEmpty()) {
            WhoIsHereMFHttpRequest httpRequest = new WhoIsHereMFHttpRequest(MFHttpUtils.getMegafleetToken(this), emails_);
            requestsManager_.startRequest(httpRequest, MFHttpUtils.HttpRequestsQueueType.ShortRequests);
        }
    }
    
    public void onBackClick(View v) {
        finish();
    }
    
    
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Each id gets its own URI and selection, and an unknown id falls through to return null.
        CursorLoader cursorLoader = new CursorLoader(this);
        switch (id) {
        case LOADER_FRIENDS_ID:
            // Friend and Invited users whose email is in emails_. With search text "Jo", the
            // escaped pattern 'Jo%' matches a nickname such as "John".
            cursorLoader.setUri(MegaFleetContentProvider.CONTENT_URI_USERS_LIST);
            // Like the other tabs, this one matches nicknames starting with the search text.
            cursorLoader.setSelection(
                    "(friendship_status=" + User.FriendshipStatus.Friend.getId() + " OR " 
                    + "friendship_status=" + User.FriendshipStatus.Invited.getId() + ") AND " 
                    + "email IN " + getEmailsArrayString(emails_)
                    +" AND nickname LIKE " + DatabaseUtils.sqlEscapeString(searchFilter_.getText().toString() + "%")); 
            return cursorLoader;
        case LOADER_CONTACTS_ID:
            cursorLoader.setUri(MegaFleetContentProvider.CONTENT_URI_USERS_LIST);
            // Users with WaitingForAcceptance or Unknown status whose email is in emails_, so app
            // users not yet friends land on this tab.
            cursorLoader.setSelection(
                    "(friendship_status=" + User.FriendshipStatus.WaitingForAcceptance.getId() + " OR " 
                    + "friendship_status=" + User.FriendshipStatus.Unknown.getId() + ") AND " 
                            + "email IN " + getEmailsArrayString(emails_) 
                    + " AND nickname LIKE " + DatabaseUtils.sqlEscapeString(searchFilter_.getText().toString() + "%")); 
             return cursorLoader;
        case LOADER_INVITE_FRIENDS:
            // Visible device contacts whose ids are not among the contacts owning an email the
            // server returned, sorted by display name.
            cursorLoader.setUri(ContactsContract.Contacts.CONTENT_URI);
            cursorLoader.setProjection(new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.PHOTO_URI});
            cursorLoader.setSelection(ContactsContract.Contacts.IN_VISIBLE_GROUP + "=1 AND " + ContactsContract.Contacts._ID + " NOT IN "
                    + getIdsArrayString(getIdsByEmails(getEmailsFromUsers(users_))) 
                    + " AND " + ContactsContract.Contacts.DISPLAY_NAME + " LIKE "
                    + DatabaseUtils.sqlEscapeString(searchFilter_.getText().toString() + "%"));
            cursorLoader.setSortOrder(ContactsContract.Contacts.DISPLAY_NAME + " ASC");
            return cursorLoader;
        }
        return null;
    }
    
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        switch (loader.getId()) {
        case LOADER_FRIENDS_ID:
            // Each finished cursor goes to its own adapter. swapCursor leaves the old cursor open,
            // since the loader owns and closes its cursors.
            alreadyFriendsAdapter_.swapCursor(cursor);
            break;
        case LOADER_CONTACTS_ID:
            inviteToFriendsAdapter_.swapCursor(cursor);
            break;
        case LOADER_INVITE_FRIENDS:
            contactsAdapter_.swapCursor(cursor);
            break;
        }        
    }
    
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        switch (loader.getId()) {
        case LOADER_FRIENDS_ID:
            // Dropping the references here stops the adapters from holding cursors the loader is
            // about to close.
            alreadyFriendsAdapter_.swapCursor(null);
            break;
        case LOADER_CONTACTS_ID:
            inviteToFriendsAdapter_.swapCursor(null);
            break;
        case LOADER_INVITE_FRIENDS:
            contactsAdapter_.swapCursor(null);
        }        
    }
    
    /**
     * Collects one entry per email data row of a visible contact with a non-empty address. The
     * same address stored on two contacts is added twice.
     */
    private static List<String> getEmailsFromContacts(Context context) {
        List<String> list = new ArrayList<String>();
        Cursor cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                new String[]{"_id", "display_name", "photo_id", "data1", "contact_id"}, "data1 NOT LIKE '' AND in_visible_group=1", null, null);
        // On an empty cursor moveToFirst leaves it after the last row, so the loop below does not
        // run.
        cursor.moveToFirst();
        while(!cursor.isAfterLast()) {
            String address = cursor.getString(cursor.getColumnIndex("data1"));
            list.add(address);
            cursor.moveToNext();
        }
        cursor.close();
        return list;
    }
    
    /**
     * Null or empty server emails are skipped so they never reach the SQL list built later.
     */
    private static List<String> getEmailsFromUsers(List<User> users) {
        List<String> list = new ArrayList<String>();
        for (User user : users) {
            if (!TextUtils.isEmpty(user.getEmail())) {
                list.add(user.getEmail());
            }
        }
        return list;
    }
    
    /**
     * Maps email addresses back to contact ids. A contact with two matching addresses yields its
     * id twice, which does not change the NOT IN result.
     */
    private List<Long> getIdsByEmails(List<String> emails) {
        List<Long> list = new ArrayList<Long>();  
        Cursor cursor = getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, "data1 IN " + getEmailsArrayString(emails), null, null);
        cursor.moveToFirst();
        while(!cursor.isAfterLast()) {
            Long id = cursor.getLong(cursor.getColumnIndex("contact_id"));
            list.add(id);
            cursor.moveToNext();
        }
        cursor.close();
        return list;
    }
    /**
     * Builds a quoted SQL list. For example ["a@x", "b'y"] becomes ('a@x','b''y'), because
     * sqlEscapeString wraps each value in quotes and doubles inner quotes. An empty list gives
     * "()".
     */
    private static String getEmailsArrayString(List<String> emails) {
        StringBuilder stringBuilder = new StringBuilder("(");
        if (emails.size() > 0) {
            stringBuilder.append(DatabaseUtils.sqlEscapeString(emails.get(0)));            
            for (int i = 1; i < emails.size(); i++) {
                stringBuilder.append(",").append(DatabaseUtils.sqlEscapeString(emails.get(i)));
            }
        }        
        stringBuilder.append(")");        
        return stringBuilder.toString();        
    }
    
    /**
     * Numbers need no quoting, so for example [3, 7] becomes (3,7) and an empty list gives "()".
     */
    private String getIdsArrayString(List<Long> ids) {
        StringBuilder sb = new StringBuilder("(");
        if (ids.size() > 0) {
            sb.append(ids.get(0));  
           for (int i = 1; i < ids.size(); i++) {
                sb.append(",").append(ids.get(i));
           }
        }        
        sb.append(")");        
        return sb.toString();        
    }
    
    
    /**
     * Binds app users from the users provider to the shared row layout through the custom binder
     * below.
     */
    private static class UsersCursorAdapter extends SimpleCursorAdapter {
        
        /**
         * friendship_status appears twice so the request label and the arrow can each be bound
         * from the same column in a different way.
         */
        private static final String[] FROM = new String[]{
                "photo_url",
                "nickname",
                "friendship_status",
                "friendship_status"};
        private static final int[] TO = new int[]{
                R.id.avatar,
                R.id.name,
                R.id.friend_request,
                R.id.arrow};

        public UsersCursorAdapter(Context context) {
            super(context, R.layout.item_invite_friends, null, FROM, TO, 0);
            // Returning true tells SimpleCursorAdapter the view is fully bound, and false falls
            // back to its default binding.
            setViewBinder(new ViewBinder() {
                
                @Override
                public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                    switch (view.getId()) {
                    case R.id.avatar:
                        String photoUrl = cursor.getString(columnIndex);
                        // A user without a photo URL gets the placeholder. Otherwise the image
                        // loader fetches the picture into the view.
                        if (TextUtils.isEmpty(photoUrl)) {
                            ((ImageView)view).setImageResource(R.drawable.img_no_avatar);
                        } else {
                            ImageLoader.getInstance().displayImage(photoUrl, (ImageView) view);
                        }
                        return true;
                    case R.id.name:
                        ((TextView)view).setText(cursor.getString(columnIndex));
                        return true;
                    case R.id.friend_request:                        
                        User.FriendshipStatus friendshipStatus = User.FriendshipStatus.getFriendshipStatusById(cursor.getInt(columnIndex));
                        // WaitingForAcceptance and Invited each show their own label. Other
                        // statuses hide the label as INVISIBLE, so the row keeps its space.
                        switch (friendshipStatus) {
                        case WaitingForAcceptance:
                            view.setVisibility(View.VISIBLE);
                            ((TextView)view).setText(R.string.user_list_friend_request_awaiting);
                            return true;
                        case Invited:
                            view.setVisibility(View.VISIBLE);
                            ((TextView)view).setText(R.string.user_list_friend_request);
                            return true;
                        default:
                            view.setVisibility(View.INVISIBLE);
                            return true;
                        }
                    case R.id.arrow:
                        User.FriendshipStatus arrowFriendshipStatus = User.FriendshipStatus.getFriendshipStatusById(cursor.getInt(columnIndex));
                        // Only Invited rows show the arrow. Other statuses use GONE, which removes
                        // the arrow from the layout.
                        if (arrowFriendshipStatus == User.FriendshipStatus.Invited) {
                            view.setVisibility(View.VISIBLE);
                        } else {
                            view.setVisibility(View.GONE);
                        }
                        return true;
                    }
                    return false;
                }                
                
            });
        }        
        
    }
    
    /**
     * Binds raw device contacts, which need no status views, to the same row layout.
     */
    private static class ContactsCursorAdapter extends SimpleCursorAdapter {
        
        private static final String[] FROM = new String[]{
                ContactsContract.Contacts.PHOTO_URI,  
                ContactsContract.Contacts.DISPLAY_NAME
                };
        private static final int[] TO = new int[]{
                R.id.avatar,
                R.id.name};

        public ContactsCursorAdapter(Context context) {
            super(context, R.layout.item_invite_friends, null, FROM, TO, 0);
            setViewBinder(new ViewBinder() {
                
                @Override
                public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                    
                    switch (view.getId()) {
                    case R.id.avatar:
                        String photoUri = cursor.getString(columnIndex);
                        // A contact photo is a local content URI, so it is set directly. Without
                        // one the placeholder is shown.
                        if (TextUtils.isEmpty(photoUri)) {
                            ((ImageView)view).setImageResource(R.drawable.img_no_avatar);
                        } else {
                            ((ImageView)view).setImageURI(Uri.parse(photoUri));
                        }
                        return true;
                    case R.id.name:
                        ((TextView)view).setText(cursor.getString(columnIndex));
                        return true;
                    }
                    return false;
                }                
                
            });
        }        
        
    }
    
       
}
