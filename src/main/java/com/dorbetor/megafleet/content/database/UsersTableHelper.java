/*
 * Reads and writes a users table through a content provider's users URI, keyed by each user's
 * server id, and turns rows into User objects, id lists or cursors for lists. Private helpers
 * query only the id_on_server column under a selection and collect the non-empty ids. Public
 * methods build selections on friendship status, blocking state and nickname prefix on top of
 * those helpers. Bulk writes first read which ids are already stored, then queue one operation per
 * affected user and apply them all as a single batch. Most methods are static synchronized, so
 * those calls run one at a time on the class lock.
 */
package com.dorbetor.megafleet.content.database;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.dorbetor.megafleet.java.models.User;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class UsersTableHelper {

    /**
     * Linear scan comparing server ids. Each User in the list must have a non-null server id,
     * because equals is called on it. A caller looping over m stored ids against n users does up
     * to m×n comparisons.
     */
    private static boolean isIdInUserSet(List<User> users, String id) {

        int i = 0;
        for (; i < users.size(); i++) {
            if (users.get(i).getIdOnServer().equals(id)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Collects id_on_server values of matching rows in getUserInfo's default order. Null or empty
     * ids are skipped, so the list can be shorter than the row count; duplicates are kept. The
     * cursor is closed before returning.
     */
    private synchronized static ArrayList<String> getUserIds(Context context, String selection, String[] selectionArgs) {
        ArrayList<String> userIds = new ArrayList<String>();

        Cursor cursor = getUserInfo(context, new String[]{"id_on_server"}, selection, selectionArgs);
        // moveToFirst returns false on an empty result, so the do-while body runs only when at
        // least one row exists, and an empty match yields an empty list.
        if (cursor.moveToFirst()) {
            do {
                String idOnServer = cursor.getString(cursor.getColumnIndex("id_on_server"));
                if (idOnServer != null && !idOnServer.isEmpty()) {
                    userIds.add(idOnServer);
                }
            } while (cursor.moveToNext());
        }
        cursor.close();

        return userIds;
    }

    /**
     * Passes sortOrder straight to the provider, for callers that need an order other than the
     * default used by the overload below.
     */
    private synchronized static Cursor getUserInfo(Context context, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        ContentResolver contentResolver = context.getContentResolver();

        return contentResolver.query(MegaFleetContentProvider.CONTENT_URI_USERS_LIST, projection, selection, selectionArgs, sortOrder);
    }

    /**
     * Fixed order: unblocked rows (is_blocked 0) come before blocked ones, and each group is
     * sorted by nickname. The caller owns the returned cursor and must close it.
     */
    private synchronized static Cursor getUserInfo(Context context, String[] projection, String selection, String[] selectionArgs) {
        ContentResolver contentResolver = context.getContentResolver();

        return contentResolver.query(MegaFleetContentProvider.CONTENT_URI_USERS_LIST, projection, selection, selectionArgs, "is_blocked ASC, nickname ASC");
    }

    /**
     * The status's numeric id is bound as a string, since selectionArgs only holds strings.
     */
    private synchronized static ArrayList<String> getUsersIdsByFriendshipStatus(Context context, User.FriendshipStatus friendshipStatus) {
        String selection = "friendship_status = ? ";
        String[] selectionArgs = new String[]{String.valueOf(friendshipStatus.getId())};

        return getUserIds(context, selection, selectionArgs);
    }

    /**
     * Builds one selection covering several statuses. A null array and an empty array both select
     * every user, and a single status gives one equality test.
     */
    private synchronized static ArrayList<String> getUsersIdsByFriendshipStatus(Context context, User.FriendshipStatus[] friendshipStatuses) {

        ArrayList<String> userIds;

        if (null == friendshipStatuses) {

            userIds = getUserIds(context, null, null);

        } else {

            String selection = null;
            String[] selectionArgs = null;

            switch (friendshipStatuses.length) {

                case 0: {   // all users

                    selection = null;
                    selectionArgs = null;

                    return getUserIds(context, selection, selectionArgs);
                }

                case 1: {   // single status
                    selection = "friendship_status = ? ";
                    selectionArgs = new String[] {String.valueOf(friendshipStatuses[0].getId())};

                    break;
                }

                default: {  // selection with args array

                    // Each status adds one OR-ed clause and one bound argument, so the placeholder
                    // and argument counts always match. Example: statuses with ids 1 and 3 give
                    // "(friendship_status = ? )  or (friendship_status = ? ) " with args
                    // {"1","3"}.
                    selectionArgs = new String[friendshipStatuses.length];
                    for (int i = 0; i < friendshipStatuses.length; i++) {
                        selectionArgs[i] = String.valueOf(friendshipStatuses[i].getId());

                        selection = (null == selection) ?
                                "(friendship_status = ? ) " :
                                selection + " or (friendship_status = ? ) ";
                    }

                    break;
                }
            }

            userIds = getUserIds(context, selection, selectionArgs);
        }

        return userIds;
    }

    /**
     * Returns the ids of users whose is_blocked flag equals the requested state.
     */
    private synchronized static ArrayList<String> getUsersIdsByBlockingState(Context context, boolean blockingState) {
        String selection = "is_blocked = ? ";
        // the column holds 1/0, not "true"/"false"
        String[] selectionArgs = new String[]{blockingState ? "1" : "0"};

        return getUserIds(context, selection, selectionArgs);
    }

    private synchronized static ArrayList<String> getAllUserIds(Context context) {
        return getUserIds(context, null, null);
    }

    /**
     * True when the provider reports at least one changed row, and false when no row matched the
     * where clause.
     */
    private synchronized static boolean updateUserInfo(Context context, ContentValues values, String where, String[] selectionArgs) {
        ContentResolver contentResolver = context.getContentResolver();
        int rowsEffected = contentResolver.update(MegaFleetContentProvider.CONTENT_URI_USERS_LIST, values, where, selectionArgs);

        return (0 != rowsEffected);
    }

    /**
     * Matches on the table-qualified column users.id_on_server and only checks whether any row
     * came back.
     */
    public synchronized static boolean isUserInDataBase(String userId, Context context) {
        ContentResolver contentResolver = context.getContentResolver();

        Cursor cursor = contentResolver.query(
                MegaFleetContentProvider.CONTENT_URI_USERS_LIST,
                new String[] {"_id"},
                "users.id_on_server=?",
                new String[] {userId}, null);

        boolean isInDataBase = cursor.getCount() >= 1;
        cursor.close();

        return isInDataBase;
    }

    /**
     * Upsert keyed by server id. Whether a user is updated or inserted depends on the ids stored
     * before the batch, so two list entries with the same new id both become inserts. The return
     * value is the number of operation results, which equals users.size() on success and is not a
     * changed-row count; it is 0 when the batch throws.
     */
    public synchronized static int insertOrUpdateUsersInfoIntoDataBase(Context context, List<User> users) {
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

        ArrayList<String> idsInTable = getAllUserIds(context);

        int rowsEffected = 0;

        for (int i = 0; i < users.size(); i++) {
            User user = users.get(i);

            ContentValues values = new ContentValues();
            values.put("id_on_server", user.getIdOnServer());
            values.put("nickname", user.getNickname());
            values.put("email", user.getEmail());
            values.put("photo_url", user.getPhotoUrl());
            values.put("photo_thumb_url", user.getPhotoThumbUrl());
            values.put("friendship_status", user.getFriendshipStatus().getId());
            // The position is stored as JSON text, or as SQL null when absent; getUserById parses
            // it back.
            values.put("position_json", (user.getPositionJson() == null ? null : user.getPositionJson().toString()));
            // Booleans are stored as 1/0 to match the integer comparisons in the queries and in
            // getUserById.
            values.put("is_online", (user.isOnline() ? 1 : 0));
            values.put("is_blocked", (user.isBlocked() ? 1 : 0));

            ContentProviderOperation.Builder operationBuilder;

            // contains is a linear search of the id list, run once per user.
            if (idsInTable.contains(user.getIdOnServer())) {
                operationBuilder = ContentProviderOperation.newUpdate(MegaFleetContentProvider.CONTENT_URI_USERS_LIST)
                        .withSelection("id_on_server = ? ",
                                new String[] {user.getIdOnServer()})
                        .withValues(values);
            }
            else {
                operationBuilder = ContentProviderOperation.newInsert(MegaFleetContentProvider.CONTENT_URI_USERS_LIST)
                        .withValues(values);
            }

            operations.add(operationBuilder.build());
        }

        // applyBatch sends every queued operation to the provider in one call. On either exception
        // the counter stays 0 and the failure is only logged.
        try {

            ContentProviderResult[] providerResults = context.getContentResolver()
                    .applyBatch("com.dorbetor.megafleet.provider_main", operations);

            rowsEffected = providerResults.length;

        } catch (RemoteException e) {

            Log.e("MegaFleet - " + UsersTableHelper.class.getName(), "Failed to apply batch operation", e);
        } catch (OperationApplicationException e) {

            Log.e("MegaFleet - " + UsersTableHelper.class.getName(), "Failed to apply batch operation", e);
        }

        return rowsEffected;
    }

    public synchronized static int resetUsersByFriendshipStatus(Context context, List<User> users, User.FriendshipStatus friendshipStatus) {
        return resetUsersByFriendshipStatus(context, users, new User.FriendshipStatus[] {friendshipStatus});
    }

    /**
     * Each stored user whose status is among the given ones but whose id is absent from users is
     * set to Unknown. Users present in the list are left untouched. Null or empty statuses
     * consider all stored users. The method returns the number of operations applied, which is 0
     * if none were queued or the batch failed.
     */
    public synchronized static int resetUsersByFriendshipStatus(Context context, List<User> users, User.FriendshipStatus... friendshipStatuses) {
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

        ArrayList<String> idsWithFriendshipStatus = getUsersIdsByFriendshipStatus(context, friendshipStatuses);

        int rowsEffected = 0;

        for (int i = 0; i < idsWithFriendshipStatus.size(); i++) {
            String userIdOnserver = idsWithFriendshipStatus.get(i);

            if (!isIdInUserSet(users, userIdOnserver)) {

                ContentValues values = new ContentValues();
                // This writes back the same id the selection matched, so the row's key does not
                // change.
                values.put("id_on_server", userIdOnserver);
                values.put("friendship_status", User.FriendshipStatus.Unknown.getId());

                ContentProviderOperation.Builder operationBuilder = ContentProviderOperation.newUpdate(MegaFleetContentProvider.CONTENT_URI_USERS_LIST)
                        .withSelection("id_on_server = ? ",
                                new String[] {userIdOnserver})
                        .withValues(values);

                operations.add(operationBuilder.build());
            }
        }

        try {

            ContentProviderResult[] providerResults = context.getContentResolver()
                    .applyBatch("com.dorbetor.megafleet.provider_main", operations);

            rowsEffected = providerResults.length;

        } catch (RemoteException e) {

            Log.e("MegaFleet - " + UsersTableHelper.class.getName(), "Failed to apply batch operation", e);
        } catch (OperationApplicationException e) {

            Log.e("MegaFleet - " + UsersTableHelper.class.getName(), "Failed to apply batch operation", e);
        }

        return rowsEffected;
    }

    /**
     * Stored users with the given blocking flag who are missing from users get the opposite flag.
     * Example: with blockingState true and a stored blocked id not in users, that row is written
     * with is_blocked 0.
     */
    public synchronized static int resetUsersByBlockingState(Context context, List<User> users, boolean blockingState) {
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

        ArrayList<String> idsWithBlockingState = getUsersIdsByBlockingState(context, blockingState);

        int rowsEffected = 0;

        for (int i = 0; i < idsWithBlockingState.size(); i++) {
            String userIdOnserver = idsWithBlockingState.get(i);

            if (!isIdInUserSet(users, userIdOnserver)) {

                ContentValues values = new ContentValues();
                values.put("id_on_server", userIdOnserver);
                values.put("is_blocked", (blockingState ? 0 : 1) );

                ContentProviderOperation.Builder operationBuilder = ContentProviderOperation.newUpdate(MegaFleetContentProvider.CONTENT_URI_USERS_LIST)
                        .withSelection("id_on_server = ? ",
                                new String[] {userIdOnserver})
                        .withValues(values);

                operations.add(operationBuilder.build());
            }
        }

        try {

            ContentProviderResult[] providerResults = context.getContentResolver()
                    .applyBatch("com.dorbetor.megafleet.provider_main", operations);

            rowsEffected = providerResults.length;

        } catch (RemoteException e) {

            Log.e("MegaFleet - " + UsersTableHelper.class.getName(), "Failed to apply batch operation", e);
        } catch (OperationApplicationException e) {

            Log.e("MegaFleet - " + UsersTableHelper.class.getName(), "Failed to apply batch operation", e);
        }

        return rowsEffected;
    }

    /**
     * Deletes users whose status is Unknown, who are not blocked and whose id is not a member_id
     * in the chats table, so chat members and blocked users are kept. The status id is
     * concatenated into the SQL text instead of being bound, so no selectionArgs are passed.
     */
    public synchronized static void removeUnknownUsers(Context context) {
        String where = "( friendship_status = " + User.FriendshipStatus.Unknown.getId() + " ) AND "
                + "( is_blocked = 0 ) AND "
                + "( id_on_server NOT IN "
                + "( SELECT member_id FROM chats ) )";

        ContentResolver contentResolver = context.getContentResolver();
        contentResolver.delete(MegaFleetContentProvider.CONTENT_URI_USERS_LIST, where, null);
    }

    /**
     * Counts only Invited users. WaitingForAcceptance rows are not counted here, although the
     * request list below includes them.
     */
    public synchronized static int getFriendshipRequestsCount(Context context) {
        List<String> invitedIds = getUsersIdsByFriendshipStatus(context, User.FriendshipStatus.Invited);

        return invitedIds.size();
    }

    /**
     * Lists Invited and WaitingForAcceptance users who are not blocked, optionally narrowed by
     * nickname prefix. Results are sorted by status id first, so the two groups stay together.
     */
    public synchronized static Cursor getFriendshipRequestsListByKeyword(Context context, String keyword) {

        String[] projection = new String[] {
                "_id",
                "id_on_server",
                "nickname",
                "photo_url",
                "friendship_status",
                "position_json",
                "is_blocked"
        };

        // The OR is wrapped in parentheses so that the AND clauses appended later apply to both
        // statuses.
        String selection = " ( friendship_status= ? or " +
                "friendship_status= ? ) ";
        String[] selectionArgs = new String[] {
                String.valueOf(User.FriendshipStatus.Invited.getId()),
                String.valueOf(User.FriendshipStatus.WaitingForAcceptance.getId())};

        if (null != keyword && !keyword.isEmpty()) {
            // Appending "%" to the keyword makes LIKE a prefix match. Any % or _ inside the
            // keyword still acts as a wildcard.
            selection = selection + " AND ( nickname LIKE ? ) ";
            // The argument array is rebuilt with the keyword as the third entry, matching the
            // order of the placeholders.
            selectionArgs = new String[] {selectionArgs[0], selectionArgs[1], keyword + "%"};
        }

        selection = selection + " AND ( is_blocked == 0) ";

        return getUserInfo(context, projection, selection, selectionArgs, "friendship_status ASC, is_blocked ASC, nickname ASC");
    }

    /**
     * Lists friends who are not blocked, optionally limited to nicknames starting with keyword, in
     * the default order.
     */
    public synchronized static Cursor getFriendListByKeyword(Context context, String keyword) {
        String[] projection = new String[] {
                "_id",
                "id_on_server",
                "nickname",
                "photo_url",
                "friendship_status",
                "position_json",
                "is_blocked"
        };

        String selection = " ( friendship_status= ? ) ";
        String[] selectionArgs = new String[] {String.valueOf(User.FriendshipStatus.Friend.getId())};

        if (null != keyword && !keyword.isEmpty()) {
            selection = selection + " AND ( nickname LIKE ? ) ";
            selectionArgs = new String[] {selectionArgs[0], keyword + "%"};
        }

        selection = selection + " AND ( is_blocked == 0) ";

        return getUserInfo(context, projection, selection, selectionArgs);
    }

    /**
     * Lists users whose status is Unknown and who are not blocked, with the same optional
     * nickname-prefix filter.
     */
    public synchronized static Cursor getStrangersListByKeyword(Context context, String keyword) {
        String[] projection = new String[] {
                "_id",
                "id_on_server",
                "nickname",
                "photo_url",
                "friendship_status",
                "position_json",
                "is_blocked"
        };

        String selection = " ( friendship_status= ? ) AND ( is_blocked=0 ) ";
        String[] selectionArgs = new String[] {String.valueOf(User.FriendshipStatus.Unknown.getId())};

        if (null != keyword && !keyword.isEmpty()) {
            selection = selection + " AND ( nickname LIKE ? ) ";
            selectionArgs = new String[] {selectionArgs[0], keyword + "%"};
        }

        return getUserInfo(context, projection, selection, selectionArgs);
    }

    /**
     * Lists blocked users whatever their friendship status. TextUtils.isEmpty treats null and ""
     * alike, so either one leaves selectionArgs null and returns all blocked users.
     */
    public synchronized static Cursor getBlockedUserList(Context context, String keyword) {
        String[] projection = new String[] {
                "_id",
                "id_on_server",
                "nickname",
                "photo_url",
                "friendship_status",
                "position_json",
                "is_blocked"
        };

        String selection = "is_blocked=1 ";
        String[] selectionArgs = null;

        if (!TextUtils.isEmpty(keyword)) {
            selection = selection + " AND ( nickname LIKE ? ) ";
            selectionArgs = new String[] {keyword + "%"};
        }

        return getUserInfo(context, projection, selection, selectionArgs);
    }

    /**
     * Loads the full row (a null projection means all columns) and builds a User from it, or
     * returns null when no row matches. Only the first matching row is read. Unlike the other
     * public methods, this one is not synchronized.
     */
    public static User getUserById(Context context, String userId) {
        User user = null;

        String selection = "id_on_server = ?";
        String[] selectionArgs = new String[] { userId };

        Cursor cursor = getUserInfo(context, null, selection, selectionArgs);

        if (cursor.moveToFirst()) {
            String id_on_server = cursor.getString(cursor.getColumnIndex("id_on_server"));
            String nickname = cursor.getString(cursor.getColumnIndex("nickname"));
            String email = cursor.getString(cursor.getColumnIndex("email"));
            String photo_url = cursor.getString(cursor.getColumnIndex("photo_url"));
            String photo_thumb_url = cursor.getString(cursor.getColumnIndex("photo_thumb_url"));
            // The stored integer id is mapped back to a FriendshipStatus through the enum's own
            // lookup.
            User.FriendshipStatus friendshipStatus = User.FriendshipStatus.getFriendshipStatusById(cursor.getInt(cursor.getColumnIndex("friendship_status")));
            String position_json = cursor.getString(cursor.getColumnIndex("position_json"));
            // Any stored value other than 1 reads as false.
            boolean is_online = cursor.getInt(cursor.getColumnIndex("is_online")) == 1 ? true : false;
            boolean is_blocked = cursor.getInt(cursor.getColumnIndex("is_blocked")) == 1 ? true : false;

            JSONObject positionJson = null;

            // Null or empty JSON text leaves the position null. Malformed text is logged and also
            // leaves it null, so the user still loads.
            if (!TextUtils.isEmpty(position_json)) {
                try {
                    positionJson = new JSONObject(position_json);
                } catch (JSONException e) {
                    Log.e("MegaFleet - " + UsersTableHelper.class.getName(), "Wrong formated JSON", e);
                }
            }

            user = new User(id_on_server, nickname, email, photo_url, photo_thumb_url, friendshipStatus, positionJson, is_online, is_blocked);
        }
        cursor.close();

        return user;
    }

    /**
     * Returns whether any row with userId was updated.
     */
    public synchronized static boolean changeUserFriendshipStatus(Context context, String userId, User.FriendshipStatus newStatus) {
        String where = "id_on_server= ?";
        String[] selectionArgs = new String[] {userId};

        ContentValues values = new ContentValues();
        values.put("friendship_status", newStatus.getId());

        return updateUserInfo(context, values, where, selectionArgs);
    }

    public synchronized static boolean changeUserBlockState(Context context, String userId, boolean blockState) {
        String where = "id_on_server= ?";
        String[] selectionArgs = new String[] {userId};

        ContentValues values = new ContentValues();
        values.put("is_blocked", blockState);

        return updateUserInfo(context, values, where, selectionArgs);
    }

    /**
     * Loads every Friend id and searches the list, so the cost grows with the friend count. An id
     * that is not stored returns false.
     */
    public synchronized static boolean isFriend(Context context, String userId) {
        // Get all friends
        List<String> friends = getUsersIdsByFriendshipStatus(context, User.FriendshipStatus.Friend);

        return friends.contains(userId);
    }
}
