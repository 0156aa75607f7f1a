/*
 * Exposes the three HTTP-request tables of the helper's SQLite database through one
 * content-provider authority. A static UriMatcher turns each URI into a code. Every operation
 * switches on that code to pick the table and, for single-row URIs, to add a row filter to the
 * caller's selection. Queries register their URI for change notification. Inserts, updates and
 * deletes call notifyChange afterwards, which is how observers watching one request's URI learn
 * that its row changed. A batch runs inside a single database transaction so its operations commit
 * or roll back together.
 */
package com.dorbetor.megafleet.mfhttp;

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
import android.provider.BaseColumns;

import java.util.ArrayList;

public class MFHttpContentProvider extends ContentProvider {

    /**
     * Every content URI and MIME type below is built from this string, so it has to match the
     * authority the provider is registered under.
     */
    public static final String AUTHORITY = "com.dorbetor.megafleet.provider_mf_http";
    private static final String SCHEME_CONTENT = "content://";

    // [ Paths ]:

    private static final String HTTP_REQUESTS_TABLE = "http_requests";
    public static final Uri CONTENT_URI_HTTP_REQUESTS = Uri.parse(SCHEME_CONTENT + AUTHORITY + '/' + HTTP_REQUESTS_TABLE);
    /**
     * The _BASE variants end in a slash and are only used with ContentUris.withAppendedId to build
     * single-row URIs, for insert results here and for observers in MFHttpLocalRequestsManager.
     */
    public static final Uri CONTENT_URI_HTTP_REQUEST_BASE = Uri.parse(SCHEME_CONTENT + AUTHORITY + '/' + HTTP_REQUESTS_TABLE + '/');

    private static final String HTTP_REQUESTS_QUEUES_TABLE = "http_requests_queues";
    public static final Uri CONTENT_URI_HTTP_REQUESTS_QUEUES = Uri.parse(SCHEME_CONTENT + AUTHORITY + '/' + HTTP_REQUESTS_QUEUES_TABLE);
    public static final Uri CONTENT_URI_HTTP_REQUESTS_QUEUE_BASE = Uri.parse(SCHEME_CONTENT + AUTHORITY + '/' + HTTP_REQUESTS_QUEUES_TABLE + '/');

    private static final String QUEUED_HTTP_REQUESTS_TABLE = "queued_http_requests";
    public static final Uri CONTENT_URI_QUEUED_HTTP_REQUESTS = Uri.parse(SCHEME_CONTENT + AUTHORITY + '/' + QUEUED_HTTP_REQUESTS_TABLE);
    public static final Uri CONTENT_URI_QUEUED_HTTP_REQUEST_BASE = Uri.parse(SCHEME_CONTENT + AUTHORITY + '/' + QUEUED_HTTP_REQUESTS_TABLE + '/');

    // [ Content types ]:

    public static final String CONTENT_TYPE_HTTP_REQUESTS_LIST = "vnd.android.cursor.dir/vnd."
            + AUTHORITY + '.' + HTTP_REQUESTS_TABLE;
    public static final String CONTENT_ITEM_TYPE_HTTP_REQUEST = "vnd.android.cursor.item/vnd."
            + AUTHORITY + '.' + HTTP_REQUESTS_TABLE;

    public static final String CONTENT_TYPE_HTTP_REQUESTS_QUEUES_LIST = "vnd.android.cursor.dir/vnd."
            + AUTHORITY + '.' + HTTP_REQUESTS_QUEUES_TABLE;
    public static final String CONTENT_ITEM_TYPE_HTTP_REQUESTS_QUEUE = "vnd.android.cursor.item/vnd."
            + AUTHORITY + '.' + HTTP_REQUESTS_QUEUES_TABLE;

    public static final String CONTENT_TYPE_QUEUED_HTTP_REQUESTS_LIST = "vnd.android.cursor.dir/vnd."
            + AUTHORITY + '.' + QUEUED_HTTP_REQUESTS_TABLE;
    public static final String CONTENT_ITEM_TYPE_QUEUED_HTTP_REQUEST = "vnd.android.cursor.item/vnd."
            + AUTHORITY + '.' + QUEUED_HTTP_REQUESTS_TABLE;

    // [ URI's Paths Codes ]:

    private static final int CODE__HTTP_REQUESTS_LIST = 1;
    /**
     * Odd codes are whole-table URIs and even codes are the "/#" single-row form of the same
     * table; the values only need to differ from each other and from UriMatcher.NO_MATCH.
     */
    private static final int CODE__HTTP_REQUEST = 2;
    private static final int CODE__HTTP_REQUESTS_QUEUES_LIST = 3;
    private static final int CODE__HTTP_REQUESTS_QUEUE = 4;
    private static final int CODE__QUEUED_HTTP_REQUESTS_LIST = 5;
    private static final int CODE__QUEUED_HTTP_REQUEST = 6;

    // [ Members ]:

    private static final UriMatcher uriMatcher_ = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        // "#" matches only a numeric path segment, so a URI such as http_requests/abc gets
        // NO_MATCH and ends in the IllegalArgumentException branches.
        uriMatcher_.addURI(AUTHORITY, HTTP_REQUESTS_TABLE, CODE__HTTP_REQUESTS_LIST);
        uriMatcher_.addURI(AUTHORITY, HTTP_REQUESTS_TABLE + "/#", CODE__HTTP_REQUEST);
        uriMatcher_.addURI(AUTHORITY, HTTP_REQUESTS_QUEUES_TABLE, CODE__HTTP_REQUESTS_QUEUES_LIST);
        uriMatcher_.addURI(AUTHORITY, HTTP_REQUESTS_QUEUES_TABLE + "/#", CODE__HTTP_REQUESTS_QUEUE);
        uriMatcher_.addURI(AUTHORITY, QUEUED_HTTP_REQUESTS_TABLE, CODE__QUEUED_HTTP_REQUESTS_LIST);
        // For queued_http_requests the number after the slash is a request id rather than an _ID:
        // the per-row branches filter on REQUEST_ID, which is that table's primary key.
        uriMatcher_.addURI(AUTHORITY, QUEUED_HTTP_REQUESTS_TABLE + "/#", CODE__QUEUED_HTTP_REQUEST);
    }

    /**
     * Shared by every operation. SQLiteOpenHelper opens or creates the database file only on the
     * first getReadableDatabase or getWritableDatabase call, so creating it in onCreate does no
     * disk work.
     */
    private MFHttpDatabaseOpenHelper databaseOpenHelper_;

    @Override
    public boolean onCreate() {
        databaseOpenHelper_ = new MFHttpDatabaseOpenHelper(getContext());

        return true;
    }

    @Override
    public String getType(Uri uri) {

        String result;

        // Maps each matched code to the dir or item MIME type of its table; an unmatched URI
        // throws rather than returning null.
        switch (uriMatcher_.match(uri)) {
            case CODE__HTTP_REQUESTS_LIST:
                result = CONTENT_TYPE_HTTP_REQUESTS_LIST;
                break;

            case CODE__HTTP_REQUEST:
                result = CONTENT_ITEM_TYPE_HTTP_REQUEST;
                break;

            case CODE__HTTP_REQUESTS_QUEUES_LIST:
                result = CONTENT_TYPE_HTTP_REQUESTS_QUEUES_LIST;
                break;

            case CODE__HTTP_REQUESTS_QUEUE:
                result = CONTENT_ITEM_TYPE_HTTP_REQUESTS_QUEUE;
                break;

            case CODE__QUEUED_HTTP_REQUESTS_LIST:
                result = CONTENT_TYPE_QUEUED_HTTP_REQUESTS_LIST;
                break;

            case CODE__QUEUED_HTTP_REQUEST:
                result = CONTENT_ITEM_TYPE_QUEUED_HTTP_REQUEST;
                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        return result;
    }

    @Override
    public Cursor query(Uri uri,
                        String[] projection,
                        String selection,
                        String[] selectionArgs,
                        String sortOrder) {

        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        String groupBy = null;
        String having = null;
        // groupBy and having stay null, and the caller's selection and sort order pass through
        // unchanged; only the table and an optional row filter come from the URI.
        String orderBy = sortOrder;
        String where = selection;

        switch (uriMatcher_.match(uri)) {
            case CODE__HTTP_REQUESTS_LIST:
                builder.setTables(HTTP_REQUESTS_TABLE);
                break;

            case CODE__HTTP_REQUEST:
                builder.setTables(HTTP_REQUESTS_TABLE);
                // parseId reads the last path segment as a long. appendWhere puts the filter in
                // the builder's own WHERE, which SQLiteQueryBuilder ANDs with the caller's
                // selection: http_requests/7 with selection "status=2" returns row 7 only if its
                // status is 2, otherwise an empty cursor.
                long rowId = ContentUris.parseId(uri);
                builder.appendWhere(BaseColumns._ID + '=' + rowId);
                break;

            case CODE__HTTP_REQUESTS_QUEUES_LIST:
                builder.setTables(HTTP_REQUESTS_QUEUES_TABLE);
                break;

            case CODE__HTTP_REQUESTS_QUEUE:
                builder.setTables(HTTP_REQUESTS_QUEUES_TABLE);
                rowId = ContentUris.parseId(uri);
                builder.appendWhere(BaseColumns._ID + '=' + rowId);
                break;

            case CODE__QUEUED_HTTP_REQUESTS_LIST:
                builder.setTables(QUEUED_HTTP_REQUESTS_TABLE);
                break;

            case CODE__QUEUED_HTTP_REQUEST:
                builder.setTables(QUEUED_HTTP_REQUESTS_TABLE);
                rowId = ContentUris.parseId(uri);
                // Queue rows have no _ID column, so the id in the URI is matched against
                // REQUEST_ID.
                builder.appendWhere(MFHttpDatabaseOpenHelper.QueuedHttpRequestsTable.REQUEST_ID + '=' + rowId);
                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        SQLiteDatabase db = databaseOpenHelper_.getReadableDatabase();
        Cursor cursor = builder.query(db, projection, where, selectionArgs, groupBy, having, orderBy);
        // setNotificationUri registers the cursor for this URI and its descendants. A cursor on
        // the whole http_requests list is therefore told when a single row URI under it is
        // notified.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);

        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = databaseOpenHelper_.getWritableDatabase();
        // insertedRowUri stays null unless the insert yields a positive row id, and that null is
        // what raises the SQLException further down.
        long id = -1;
        Uri insertedRowUri = null;

        switch (uriMatcher_.match(uri)) {
            case CODE__HTTP_REQUESTS_LIST:
                // SQLiteDatabase.insert returns -1 on failure, so only a real row id produces a
                // URI.
                if ((id = db.insert(HTTP_REQUESTS_TABLE, null, values)) > 0) {
                    insertedRowUri = ContentUris.withAppendedId(CONTENT_URI_HTTP_REQUEST_BASE, id);
                }
                break;

            case CODE__HTTP_REQUESTS_QUEUES_LIST:
                if ((id = db.insert(HTTP_REQUESTS_QUEUES_TABLE, null, values)) > 0) {
                    insertedRowUri = ContentUris.withAppendedId(CONTENT_URI_HTTP_REQUESTS_QUEUE_BASE, id);
                }
                break;

            case CODE__QUEUED_HTTP_REQUESTS_LIST:
                // CONFLICT_IGNORE skips the insert when the REQUEST_ID is already queued, and the
                // documented result is then -1, so a duplicate enqueue still ends in the
                // SQLException below. On success the returned rowid equals REQUEST_ID because an
                // INTEGER PRIMARY KEY aliases the rowid. The returned URI therefore carries the
                // request id that the single-row branches filter on.
                if ((id = db.insertWithOnConflict(QUEUED_HTTP_REQUESTS_TABLE, null, values, SQLiteDatabase.CONFLICT_IGNORE)) > 0) {
                    insertedRowUri = ContentUris.withAppendedId(CONTENT_URI_QUEUED_HTTP_REQUEST_BASE, id);
                }
                break;

            // Single-row URIs cannot be inserted into and fall through to this branch along with
            // unknown URIs.
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        if (insertedRowUri == null) {
            throw new SQLException("Failed to insert row into " + uri);
        }
        // Only the new row's URI is notified; observers registered on the table URI with
        // notifyForDescendants also receive it as its ancestor.
        getContext().getContentResolver().notifyChange(insertedRowUri, null);
        return insertedRowUri;
    }

    @Override
    public int update(Uri uri,
                      ContentValues values,
                      String where,
                      String[] whereArgs) {

        SQLiteDatabase db = databaseOpenHelper_.getWritableDatabase();
        int count = 0;
        long rowId;
        String idWhere;

        switch (uriMatcher_.match(uri)) {
            case CODE__HTTP_REQUESTS_LIST:
                count = db.update(HTTP_REQUESTS_TABLE, values, where,
                        whereArgs);
                break;

            case CODE__HTTP_REQUEST:
                rowId = ContentUris.parseId(uri);
                // The row filter is ANDed with the caller's where in parentheses, so an OR inside
                // it cannot widen the match. For id 7 and where "a=1 OR b=2" the clause is "_id =
                // 7 AND (a=1 OR b=2)". The id is inlined as a literal, so whereArgs still bind
                // only to the placeholders in where.
                idWhere = BaseColumns._ID + " = " + rowId;
                if (where != null) {
                    idWhere = idWhere + " AND (" + where + ")";
                }
                count = db.update(HTTP_REQUESTS_TABLE, values, idWhere, whereArgs);
                break;

            case CODE__HTTP_REQUESTS_QUEUES_LIST:
                count = db.update(HTTP_REQUESTS_QUEUES_TABLE, values, where,
                        whereArgs);
                break;

            case CODE__HTTP_REQUESTS_QUEUE:
                rowId = ContentUris.parseId(uri);
                idWhere = BaseColumns._ID + " = " + rowId;
                if (where != null) {
                    idWhere = idWhere + " AND (" + where + ")";
                }
                count = db.update(HTTP_REQUESTS_QUEUES_TABLE, values, idWhere, whereArgs);
                break;

            case CODE__QUEUED_HTTP_REQUESTS_LIST:
                count = db.update(QUEUED_HTTP_REQUESTS_TABLE, values, where, whereArgs);
                break;

            case CODE__QUEUED_HTTP_REQUEST:
                rowId = ContentUris.parseId(uri);
                idWhere = MFHttpDatabaseOpenHelper.QueuedHttpRequestsTable.REQUEST_ID + " = " + rowId;
                if (where != null) {
                    idWhere = idWhere + " AND (" + where + ")";
                }
                count = db.update(QUEUED_HTTP_REQUESTS_TABLE, values, idWhere, whereArgs);
                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // The change is reported for the URI exactly as called and whatever the count, even 0. An
        // update through a request's single-row URI therefore reaches the observers
        // MFHttpLocalRequestsManager registers on that row.
        getContext().getContentResolver().notifyChange(uri, null);

        return count;
    }

    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        SQLiteDatabase db = databaseOpenHelper_.getWritableDatabase();
        int count = 0;
        long rowId;
        String idWhere;

        switch (uriMatcher_.match(uri)) {
            case CODE__HTTP_REQUESTS_LIST:
                count = db.delete(HTTP_REQUESTS_TABLE, where, whereArgs);
                break;

            case CODE__HTTP_REQUEST:
                rowId = ContentUris.parseId(uri);
                idWhere = BaseColumns._ID + " = " + rowId;
                if (where != null) {
                    idWhere = idWhere + " AND (" + where + ")";
                }
                count = db.delete(HTTP_REQUESTS_TABLE, idWhere, whereArgs);
                break;

            case CODE__HTTP_REQUESTS_QUEUES_LIST:
                count = db.delete(HTTP_REQUESTS_QUEUES_TABLE, where, whereArgs);
                break;

            case CODE__HTTP_REQUESTS_QUEUE:
                rowId = ContentUris.parseId(uri);
                idWhere = BaseColumns._ID + " = " + rowId;
                if (where != null) {
                    idWhere = idWhere + " AND (" + where + ")";
                }
                count = db.delete(HTTP_REQUESTS_QUEUES_TABLE, idWhere, whereArgs);
                break;

            case CODE__QUEUED_HTTP_REQUESTS_LIST:
                count = db.delete(QUEUED_HTTP_REQUESTS_TABLE, where, whereArgs);
                break;

            case CODE__QUEUED_HTTP_REQUEST:
                rowId = ContentUris.parseId(uri);
                idWhere = MFHttpDatabaseOpenHelper.QueuedHttpRequestsTable.REQUEST_ID + " = " + rowId;
                if (where != null) {
                    idWhere = idWhere + " AND (" + where + ")";
                }
                count = db.delete(QUEUED_HTTP_REQUESTS_TABLE, idWhere, whereArgs);
                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // Deleting http_requests rows also fires the helper's trigger that removes their
        // queued_http_requests rows, but this call notifies only the URI that was passed in.
        getContext().getContentResolver().notifyChange(uri, null);

        return count;
    }

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {


        SQLiteDatabase db = databaseOpenHelper_.getWritableDatabase();
        db.beginTransaction();
        try {
            // super.applyBatch feeds each operation back through this provider's insert, update
            // and delete on the same database. If any of them throws, setTransactionSuccessful is
            // skipped and endTransaction rolls back the whole batch.
            ContentProviderResult[] result = super.applyBatch(operations);
            db.setTransactionSuccessful();
            return result;
        } finally {
            db.endTransaction();
        }
    }
}
