/*
 * Creates and versions the SQLite database behind the provider. It holds three tables: stored
 * requests, queues, and queue membership, plus a trigger that ties membership to stored requests.
 * The nested classes hold the table and column names the provider also uses, so SQL built in both
 * places agrees. An upgrade keeps no data: it drops every table except android_metadata and
 * rebuilds the current schema.
 */
package com.dorbetor.megafleet.mfhttp;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import java.util.ArrayList;
import java.util.List;

public class MFHttpDatabaseOpenHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "MFHttp.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on the next open, and that erases
     * every stored request and queue.
     */
    private static final int SCHEME_VERSION = 1;


    public MFHttpDatabaseOpenHelper(Context context) {
        super(context, DATABASE_NAME, null, SCHEME_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // SQLiteOpenHelper runs onCreate only when the database file does not exist yet, and
        // onUpgrade also calls it after dropping all tables.
        db.execSQL("CREATE TABLE " + HttpRequestsTable._TABLE_NAME + " ("
                + HttpRequestsTable._ID + " INTEGER PRIMARY KEY,"
                + HttpRequestsTable.HTTP_METHOD + " TEXT NON NULL,"
                + HttpRequestsTable.URI + " TEXT NON NULL,"
                + HttpRequestsTable.HEADERS_JSON + " TEXT NON NULL,"
                + HttpRequestsTable.ENTITY_JSON + " TEXT NON NULL,"
                + HttpRequestsTable.STATUS + " INTEGER NON NULL,"
                + HttpRequestsTable.RESPONSE_JSON + " TEXT,"
                + HttpRequestsTable.EXTRAS_JSON + " TEXT,"
                + HttpRequestsTable.PERSISTENCE_LEVEL + " INTEGER NON NULL "
                + ")");

        // TYPE is UNIQUE, so each queue type can have only one row; a second insert with the same
        // type fails, and the provider turns that failure into an SQLException.
        db.execSQL("CREATE TABLE " + HttpRequestsQueuesTable._TABLE_NAME + " ("
                + HttpRequestsQueuesTable._ID + " INTEGER PRIMARY KEY,"
                + HttpRequestsQueuesTable.TYPE + " INTEGER NOT NULL UNIQUE,"
                + HttpRequestsQueuesTable.MAX_RANK + " INTEGER NOT NULL "
                + ")");

        // REQUEST_ID as primary key means a request sits in at most one queue at a time, and
        // because it aliases the rowid, inserted row ids equal request ids.
        db.execSQL("CREATE TABLE " + QueuedHttpRequestsTable._TABLE_NAME + " ("
                + QueuedHttpRequestsTable.REQUEST_ID + " INTEGER PRIMARY KEY,"
                + QueuedHttpRequestsTable.QUEUE_ID + " INTEGER NOT NULL,"
                + QueuedHttpRequestsTable.RANK_IN_QUEUE + " INTEGER NOT NULL "
                + ")");

        // Whenever a request row is deleted, whether through the provider or direct SQL, this
        // trigger removes its queue entry in the same statement, so no queue entry can point at a
        // deleted request.
        db.execSQL("CREATE TRIGGER " + "dequeue_deleted_http_requests"
                + " AFTER DELETE ON " + HttpRequestsTable._TABLE_NAME
                + " FOR EACH ROW "
                + " BEGIN "
                + " DELETE FROM " + QueuedHttpRequestsTable._TABLE_NAME
                + " WHERE " + QueuedHttpRequestsTable.REQUEST_ID + "=OLD." + HttpRequestsTable._ID + ";"
                + " END "
        );
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        dropAllTablesExceptAndroidMetadata(db);
        onCreate(db);
    }

    private void dropAllTablesExceptAndroidMetadata(SQLiteDatabase db) {
        // android_metadata is skipped because Android keeps the database locale in it. Only type
        // 'table' is listed because SQLite drops indexes and triggers together with their tables.
        String sql = "SELECT name FROM sqlite_master WHERE type='table' AND name<>'android_metadata'";
        Cursor cursor = db.rawQuery(sql, null);

        // Names are collected and the cursor closed before any DROP runs, so the schema is not
        // changed while a cursor over sqlite_master is still open.
        List<String> tablesToDrop = new ArrayList<String>();
        while (cursor.moveToNext()) {
            tablesToDrop.add(
                    cursor.getString(cursor.getColumnIndex("name")));
        }
        cursor.close();

        for (String table : tablesToDrop) {
            db.execSQL(String.format("DROP TABLE IF EXISTS %s", table));
        }

    }

    /**
     * _ID comes from BaseColumns and is the column the provider's single-row http_requests URIs
     * filter on.
     */
    public static class HttpRequestsTable implements BaseColumns {

        public static final String _TABLE_NAME = "http_requests";


        public static final String HTTP_METHOD = "http_method";
        public static final String URI = "uri";
        public static final String HEADERS_JSON = "headers_json";
        public static final String ENTITY_JSON = "entity_json";
        public static final String STATUS = "status";
        public static final String RESPONSE_JSON = "response_json";
        public static final String EXTRAS_JSON = "extras_json";
        public static final String PERSISTENCE_LEVEL = "persistence_level";
    }

    public static class HttpRequestsQueuesTable implements BaseColumns {

        public static final String _TABLE_NAME = "http_requests_queues";

        public static final String TYPE = "type";
        public static final String MAX_RANK = "max_rank";
    }

    /**
     * No BaseColumns here: this table's key is REQUEST_ID, which the provider uses for its
     * single-row URIs.
     */
    public static class QueuedHttpRequestsTable {

        public static final String _TABLE_NAME = "queued_http_requests";

        public static final String REQUEST_ID = "request_id";
        public static final String QUEUE_ID = "queue_id";
        public static final String RANK_IN_QUEUE = "rank_in_queue";
    }

}
