/*
 * Exposes the app's SQLite tables users, chats, messages and scales as content URIs under one
 * authority, through a MegaFleetDatabaseOpenHelper created in onCreate. A static UriMatcher turns
 * each URI into a code, and query, insert, update and delete switch on that code to pick a table,
 * a join or a row filter; each throws IllegalArgumentException on a URI it does not handle. Insert
 * notifies the new row's URI, update and delete notify the URI they were given, and query cursors
 * register on their own URI so they hear those changes. applyBatch wraps the framework's
 * per-operation dispatch in one database transaction.
 */
package com.dorbetor.megafleet.content.database;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;

public class MegaFleetContentProvider extends ContentProvider {
    /**
     * Serves as the matcher authority for every code below and as the target of the applyBatch
     * calls in ChatsTableHelper.
     */
    public static final String AUTHORITY = "com.dorbetor.megafleet.provider_main";
    private static final String SCHEME_CONTENT = "content://";

    private static final String USERS_TABLE = "users";

    /**
     * Of these MIME types, getType returns only the users and chats ones; messages, scales and
     * chats/ids URIs make getType throw.
     */
    public static final String CONTENT_TYPE_USERS_LIST = "vnd.android.cursor.dir/vnd." + AUTHORITY + "" +
            "." + USERS_TABLE;
    public static final String CONTENT_ITEM_TYPE_USER = "vnd.android.cursor.item/vnd." + AUTHORITY + "" +
            "." + USERS_TABLE;
    public static final String CONTENT_TYPE_CHATS_LIST = "vnd.android.cursor.dir/vnd." + AUTHORITY + ""
            + ".chats";
    public static final String CONTENT_ITEM_TYPE_CHAT = "vnd.android.cursor.item/vnd." + AUTHORITY + "" +
            ".chats";
    public static final Uri CONTENT_URI_USERS_LIST = Uri.parse(SCHEME_CONTENT + AUTHORITY + "/" + USERS_TABLE);

    public static final Uri CONTENT_URI_USER_ID_BASE = Uri.parse(SCHEME_CONTENT + AUTHORITY + "/" +
            USERS_TABLE + "/");
    public static final Uri CONTENT_URI_CHATS_LIST = Uri.parse(SCHEME_CONTENT + AUTHORITY + "/chats");
    /**
     * Matched by the literal chats/ids pattern. Because chats/# only takes numeric segments, ids
     * never falls into the single-chat code.
     */
    public static final Uri CONTENT_URI_CHATS_IDS_LIST = Uri.parse(SCHEME_CONTENT + AUTHORITY + "/" +
            "chats/ids");
    public static final Uri CONTENT_URI_CHAT_ID_BASE = Uri.parse(SCHEME_CONTENT + AUTHORITY + "/chats/");

    public static final Uri CONTENT_URI_MESSAGES_LIST = Uri.parse(SCHEME_CONTENT + AUTHORITY + "/messages");
    public static final Uri CONTENT_URI_MESSAGE_ID_BASE = Uri.parse(SCHEME_CONTENT + AUTHORITY + "/" +
            "messages/");

    public static final Uri CONTENT_URI_SCALES_LIST = Uri.parse(SCHEME_CONTENT + AUTHORITY + "/scales");
    public static final Uri CONTENT_URI_SCALE_ID_BASE = Uri.parse(SCHEME_CONTENT + AUTHORITY + "/" +
            "scales/");

    /**
     * The codes only need to be distinct. The matcher's root is NO_MATCH, so any unregistered path
     * yields -1 and reaches the default branches.
     */
    private static final int CODE__USERS_LIST = 1;
    private static final int CODE__USER = 2;
    private static final int CODE__CHATS_LIST = 3;
    private static final int CODE__CHAT = 4;
    private static final int CODE__MESSAGES_LIST = 5;
    private static final int CODE__MESSAGE = 6;
    private static final int CODE__CHATS_IDS_LIST = 7;
    private static final int CODE__SCALES_LIST = 8;
    private static final UriMatcher uriMatcher_ = new UriMatcher(UriMatcher.NO_MATCH);
    private MegaFleetDatabaseOpenHelper databaseOpenHelper_;

    static {
        uriMatcher_.addURI(AUTHORITY, USERS_TABLE, CODE__USERS_LIST);
        uriMatcher_.addURI(AUTHORITY, USERS_TABLE + "/#", CODE__USER);
        uriMatcher_.addURI(AUTHORITY, "chats", CODE__CHATS_LIST);
        uriMatcher_.addURI(AUTHORITY, "chats/#", CODE__CHAT);
        uriMatcher_.addURI(AUTHORITY, "messages", CODE__MESSAGES_LIST);
        uriMatcher_.addURI(AUTHORITY, "messages/#", CODE__MESSAGE);
        uriMatcher_.addURI(AUTHORITY, "chats/ids", CODE__CHATS_IDS_LIST);
        uriMatcher_.addURI(AUTHORITY, "scales", CODE__SCALES_LIST);
    }

    @Override
    public boolean onCreate() {
        // Only creates the helper; the database itself is opened on the first getReadableDatabase
        // or getWritableDatabase call.
        databaseOpenHelper_ = new MegaFleetDatabaseOpenHelper(getContext());
        return true;
    }

    @Override
    public String getType(Uri uri) {
        String result;
        switch (uriMatcher_.match(uri)) {
            case CODE__USER:
                result = CONTENT_ITEM_TYPE_USER;
                break;
            case CODE__USERS_LIST:
                result = CONTENT_TYPE_USERS_LIST;
                break;
            case CODE__CHAT:
                result = CONTENT_ITEM_TYPE_CHAT;
                break;
            case CODE__CHATS_LIST:
                result = CONTENT_TYPE_CHATS_LIST;
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return result;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor resultCursor;
        final SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

        final SQLiteDatabase db = databaseOpenHelper_.getReadableDatabase();
        switch (uriMatcher_.match(uri)) {
            case CODE__USER:
                queryBuilder.setTables(USERS_TABLE);
                // parseId takes the last path segment, and SQLiteQueryBuilder ANDs this
                // appendWhere clause with the caller's selection.
                long userId = ContentUris.parseId(uri);
                queryBuilder.appendWhere("_id=" + userId);
                break;
            case CODE__USERS_LIST:
                queryBuilder.setTables(USERS_TABLE);
                if (TextUtils.isEmpty(sortOrder)) {
                    sortOrder = "nickname ASC";
                }
                break;
            case CODE__CHATS_LIST:
                // An inner join on member_id = id_on_server, so a chat whose member has no users
                // row is left out. Every column of both tables can be projected, which is why
                // ChatsTableHelper qualifies chats._id.
                queryBuilder.setTables("chats JOIN users "
                        + "ON"
                        + " chats.member_id"
                        + " = users.id_on_server");

                if (TextUtils.isEmpty(sortOrder)) {
                    sortOrder = "chat_last_changes_time desc";
                }
                break;
            case CODE__MESSAGES_LIST:
                queryBuilder.setTables("messages");
                if (TextUtils.isEmpty(sortOrder)) {
                    sortOrder = "message_create_date_time ASC";
                }
                break;
            case CODE__CHATS_IDS_LIST:
                // Returns a raw grouped query with one row per distinct message_chat_id, renamed
                // chat_id. Projection, selection and sortOrder are ignored, and no notification
                // URI is set on this cursor.
                return db.rawQuery("SELECT message_chat_id" +
                        " as "
                        + "chat_id from messages group by "
                        + "message_chat_id", null);
            case CODE__CHAT:
                // An inner join of one chat with its messages, giving one row per message. The id
                // in the URI is the chats row _id, not chat_id, and a chat with no messages
                // returns no rows.
                queryBuilder.setTables("chats JOIN messages ON chat_id = message_chat_id");
                long chatRowId = ContentUris.parseId(uri);
                queryBuilder.appendWhere("chats._id = " + chatRowId);
                if (TextUtils.isEmpty(sortOrder)) {
                    sortOrder = "message_create_date_time";
                }
                break;
            case CODE__SCALES_LIST:
                queryBuilder.setTables("scales");
                // No default order, so a null sortOrder leaves rows in SQLite's own order.
                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // No group-by or having clause is used; the default sort chosen above applies only when
        // the caller passed none.
        resultCursor = queryBuilder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
        // The cursor registers for this URI and the URIs below it, so later notifyChange calls let
        // its holder requery.
        resultCursor.setNotificationUri(getContext().getContentResolver(), uri);
        return resultCursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri resultUri = null;
        SQLiteDatabase db = databaseOpenHelper_.getWritableDatabase();
        switch (uriMatcher_.match(uri)) {
            case CODE__USERS_LIST:
                // SQLiteDatabase.insert returns -1 on failure. The check then leaves resultUri
                // null, and the method throws SQLException below.
                long rowId = db.insert(USERS_TABLE, null, values);
                if (rowId > 0) {
                    resultUri = ContentUris.withAppendedId(CONTENT_URI_USER_ID_BASE, rowId);
                }
                break;
            case CODE__CHATS_LIST:
                rowId = db.insert("chats", null, values);
                if (rowId > 0) {
                    resultUri = ContentUris.withAppendedId(CONTENT_URI_CHAT_ID_BASE, rowId);
                }
                break;
            case CODE__MESSAGES_LIST:
                rowId = db.insert("messages", null, values);
                if (rowId > 0) {
                    resultUri = ContentUris.withAppendedId(CONTENT_URI_MESSAGE_ID_BASE, rowId);
                    // A chat's messages are also read through the chat's row URI, told here.
                    Cursor chats = db.rawQuery("SELECT _id FROM chats WHERE chat_id = ?",
                            new String[]{values.getAsString("message_chat_id")});
                    // The loop handles zero or several chats rows sharing the message's chat_id,
                    // and the lookup cursor is closed once they are notified.
                    while (chats.moveToNext()) {
                        getContext().getContentResolver().notifyChange(
                                ContentUris.withAppendedId(CONTENT_URI_CHAT_ID_BASE, chats.getLong(0)), null);
                    }
                    chats.close();
                }
                break;
            case CODE__SCALES_LIST:
                rowId = db.insert("scales", null, values);
                if (rowId > 0) {
                    resultUri = ContentUris.withAppendedId(CONTENT_URI_SCALE_ID_BASE, rowId);
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        if (resultUri == null) {
            // Reached only when the insert failed, so observers are never notified for a failed
            // insert.
            throw new SQLException("Failed to insert row into " + uri);
        }

        // Notifies the new row's URI; observers of the list URI are reached by descendant
        // notification.
        getContext().getContentResolver().notifyChange(resultUri, null);

        return resultUri;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count;
        SQLiteDatabase db = databaseOpenHelper_.getWritableDatabase();
        long rowId;
        switch (uriMatcher_.match(uri)) {
            case CODE__USERS_LIST:
                count = db.update(USERS_TABLE, values, selection, selectionArgs);
                break;
            case CODE__USER:
                rowId = ContentUris.parseId(uri);
                // Row URIs force _id to the id in the URI and wrap any caller selection in
                // parentheses, so an OR inside it cannot widen the match. For example, chats/7
                // with a = ? OR b = ? becomes _id = 7 AND (a = ? OR b = ?).
                String rowSelection = "_id = " + rowId;
                if (selection != null) {
                    rowSelection += " AND (" + selection + ")";
                }
                count = db.update(USERS_TABLE, values, rowSelection, selectionArgs);
                break;
            case CODE__CHATS_LIST:
                count = db.update("chats", values, selection, selectionArgs);
                break;
            case CODE__CHAT:
                rowId = ContentUris.parseId(uri);
                String rowSelectionChat = "_id = " + rowId;
                if (selection != null) {
                    rowSelectionChat += " AND (" + selection + ")";
                }
                count = db.update("chats", values, rowSelectionChat, selectionArgs);
                break;
            case CODE__MESSAGES_LIST:
                count = db.update("messages", values, selection, selectionArgs);
                break;
            case CODE__MESSAGE:
                rowId = ContentUris.parseId(uri);
                String selectionMessage = "_id = " + rowId;
                if (selection != null) {
                    selectionMessage += " AND (" + selection + ")";
                }
                count = db.update("messages", values, selectionMessage, selectionArgs);
                break;
            case CODE__SCALES_LIST:
                count = db.update("scales", values, selection, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // Notifies the URI that was passed in, even when count is 0.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count;
        SQLiteDatabase db = databaseOpenHelper_.getWritableDatabase();
        long rowId;
        switch (uriMatcher_.match(uri)) {
            case CODE__USERS_LIST:
                count = db.delete(USERS_TABLE, selection, selectionArgs);
                break;
            case CODE__USER:
                rowId = ContentUris.parseId(uri);
                // Same row-filter rule as update. On a list URI, a null selection deletes every
                // row of that table.
                String rowSelection = "_id = " + rowId;
                if (selection != null) {
                    rowSelection += " AND (" + selection + ")";
                }
                count = db.delete(USERS_TABLE, rowSelection, selectionArgs);
                break;
            case CODE__CHATS_LIST:
                count = db.delete("chats", selection, selectionArgs);
                break;
            case CODE__CHAT:
                rowId = ContentUris.parseId(uri);
                String rowSelectionChat = "_id = " + rowId;
                if (selection != null) {
                    rowSelectionChat += " AND (" + selection + ")";
                }
                count = db.delete("chats", rowSelectionChat, selectionArgs);
                break;
            case CODE__MESSAGES_LIST:
                count = db.delete("messages", selection, selectionArgs);
                break;
            case CODE__MESSAGE:
                rowId = ContentUris.parseId(uri);
                String selectionMessage = "_id = " + rowId;
                if (selection != null) {
                    selectionMessage += " AND (" + selection + ")";
                }
                count = db.delete("messages", selectionMessage, selectionArgs);
                break;
            case CODE__SCALES_LIST:
                count = db.delete("scales", selection, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // Returns the number of deleted rows; observers of this URI are told even when nothing was
        // removed.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
        // super.applyBatch calls insert, update or delete for each operation, and those use this
        // same writable database, so all of them run inside this transaction.
        SQLiteDatabase db = databaseOpenHelper_.getWritableDatabase();
        ContentProviderResult[] results;
        db.beginTransaction();
        try {
            results = super.applyBatch(operations);
            // Reached only if every operation succeeded. An exception from any of them, including
            // OperationApplicationException, skips this line, so endTransaction rolls back the
            // whole batch before the exception propagates.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return results;
    }
}
