/*
 * Defines the local SQLite schema for four tables (users, chats, messages, scales) as column-name
 * constants, creates those tables on a fresh install and brings older databases up to the current
 * version. SQLiteOpenHelper runs onCreate when no database file exists and onUpgrade when the
 * stored version is below SCHEME_VERSION. The nested table classes are read by the table helpers,
 * which use the same constants in their content-provider queries, so the schema built here and the
 * queries elsewhere stay in step. A private helper can also drop every table except Android's own
 * android_metadata table.
 */
package com.dorbetor.megafleet.content.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import java.util.ArrayList;
import java.util.List;

/**
 * The framework opens the database lazily: onCreate or onUpgrade runs on the first
 * getReadableDatabase or getWritableDatabase call, not in the constructor.
 */
public class MegaFleetDatabaseOpenHelper extends SQLiteOpenHelper {
    /**
     * Name of the database file; Android keeps it in the app's private databases directory.
     */
    private static final String DATABASE_NAME = "MegaFleet.db";
    /** Database scheme version */
    private static final int SCHEME_VERSION = 2;

    /*-
     * Table USERS
     ****************************************************************************/
    public static class UsersTable implements BaseColumns {
        /**
         * These constants both build the CREATE statement below and name columns in queries, so
         * renaming one changes the on-disk name only for new installs; existing databases keep the
         * old column unless onUpgrade alters it.
         */
        public static final String _TABLE_NAME = "users";
        public static final String ID_ON_SERVER = "id_on_server"; // User's id on the server
        public static final String NICKNAME = "nickname";
        public static final String EMAIL = "email";
        public static final String PHOTO_URL = "photo_url";
        public static final String PHOTO_THUMB_URL = "photo_thumb_url";
        public static final String FRIENDSHIP_STATUS = "friendship_status";
        public static final String POSITION_JSON = "position_json";
        public static final String IS_ONLINE = "is_online";
        public static final String IS_BLOCKED = "is_blocked";
    }

    /*-
     * Table CHATS
     ****************************************************************************/
    public static class ChatsTable implements BaseColumns {
        public static final String _TABLE_NAME = "chats";
        public static final String ID_ON_SERVER = "chat_id";
        public static final String STARTER_ID = "chat_starter_id";
        public static final String MEMBER_ID = "member_id";
        public static final String LAST_CHANGES_TIME = "chat_last_changes_time";
        public static final String NEW_MESSAGES_COUNT = "count_of_new_messages";
        /**
         * Added in scheme version 2; onUpgrade adds it to databases created at version 1.
         */
        public static final String UNREAD_MESSAGES_COUNT = "count_of_unread_messages";
        public static final String MEMBER_NICKNAME = "member_nickname",
                MEMBER_AVATAR_URL = "member_avatar_url",
                MEMBER_POSITION_JSON = "member_position_json",
                MEMBER_IS_ACTIVE = "member_is_active";
    }

    /*-
     * Table MESSAGES
     ****************************************************************************/
    public static class MessagesTable implements BaseColumns {
        public static final String _TABLE_NAME = "messages";
        public static final String ID_ON_SERVER = "message_id";
        public static final String CHAT_ID = "message_chat_id";
        public static final String SENDER_ID = "message_sender_id";
        /**
         * Stored as an integer timestamp; MessagesTableHelper sorts by it ascending and filters on
         * it with >=.
         */
        public static final String CREATE_DATE_TIME = "message_create_date_time";
        public static final String FILE_URL = "message_file_url";
        /**
         * Holds 1 for read and 0 for unread, as written by MessagesTableHelper.
         */
        public static final String IS_READ = "is_read";
    }

    /*-
     * Table SCALES
     ****************************************************************************/
    public static class ScalesTable implements BaseColumns {
        public static final String _TABLE_NAME = "scales";
        public static final String ID_ON_SERVER = "scale_id";
        public static final String CREATOR_ID = "scale_creator_id";
        public static final String UPDATER_ID = "scale_updater_id";
        public static final String UPDATE_DATE_TIME = "update_date_time";
        public static final String ADDRESS = "scale_address";
        public static final String ROAD_INFO = "scale_road_info";
        /**
         * Holds 1 or 0; ScalesTableHelper treats only 1 as a favorite when reading.
         */
        public static final String IS_FAVORITE = "scale_is_favorite";
        public static final String LATITUDE = "scale_latitude";
        public static final String LONGITUDE = "scale_longitude";
        public static final String AZIMUTH = "scale_azimuth";
        /**
         * Comma-separated option codes, produced and parsed by ScalesTableHelper.
         */
        public static final String OPTIONS = "scale_options";
    }


    /**
     * The null cursor factory makes SQLite use its default cursor class.
     */
    public MegaFleetDatabaseOpenHelper(Context context) {
        super(context, DATABASE_NAME, null, SCHEME_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // _ID is INTEGER PRIMARY KEY, so it aliases the SQLite rowid and is assigned automatically
        // when an insert does not supply it; the server id is kept in its own column.
        db.execSQL("CREATE TABLE " + UsersTable._TABLE_NAME + " ("
                + UsersTable._ID + " INTEGER PRIMARY KEY,"
                + UsersTable.ID_ON_SERVER + " TEXT NON NULL,"
                + UsersTable.NICKNAME + " TEXT,"
                + UsersTable.EMAIL + " TEXT NON NULL,"
                + UsersTable.PHOTO_URL + " TEXT,"
                + UsersTable.PHOTO_THUMB_URL + " TEXT,"
                + UsersTable.FRIENDSHIP_STATUS + " INTEGER,"
                + UsersTable.POSITION_JSON + " TEXT,"
                + UsersTable.IS_ONLINE + " INTEGER,"
                + UsersTable.IS_BLOCKED + " INTEGER )");

        // The fresh-install schema already includes UNREAD_MESSAGES_COUNT, so the ALTER in
        // onUpgrade must run only for databases older than version 2; adding the column a second
        // time would fail with a duplicate-column error.
        db.execSQL("CREATE TABLE " + ChatsTable._TABLE_NAME + " ("
                + ChatsTable._ID + " INTEGER PRIMARY KEY,"
                + ChatsTable.ID_ON_SERVER + " TEXT NOT NULL,"
                + ChatsTable.STARTER_ID + " TEXT NOT NULL,"
                + ChatsTable.MEMBER_ID + " TEXT NOT NULL,"
                + ChatsTable.LAST_CHANGES_TIME + " INTEGER,"
                + ChatsTable.NEW_MESSAGES_COUNT + " INTEGER,"
                + ChatsTable.UNREAD_MESSAGES_COUNT + " INTEGER )");

        // No uniqueness constraint is placed on the server id, so MessagesTableHelper keeps
        // duplicates out by reading the stored ids before it inserts.
        db.execSQL("CREATE TABLE " + MessagesTable._TABLE_NAME + " ("
                + MessagesTable._ID + " INTEGER PRIMARY KEY,"
                + MessagesTable.ID_ON_SERVER + " TEXT,"
                + MessagesTable.CHAT_ID + " TEXT NOT NULL,"
                + MessagesTable.SENDER_ID + " TEXT NOT NULL,"
                + MessagesTable.CREATE_DATE_TIME + " INTEGER NOT NULL,"
                + MessagesTable.FILE_URL + " TEXT,"
                + MessagesTable.IS_READ + " INTEGER )");

        // Server ids are not unique here either; ScalesTableHelper tries an update by server id
        // first and inserts only when no row changed.
        db.execSQL("CREATE TABLE " + ScalesTable._TABLE_NAME + " ("
                + ScalesTable._ID + " INTEGER PRIMARY KEY,"
                + ScalesTable.ID_ON_SERVER + " TEXT,"
                + ScalesTable.CREATOR_ID + " TEXT,"
                + ScalesTable.UPDATER_ID + " TEXT,"
                + ScalesTable.UPDATE_DATE_TIME + " INTEGER,"
                + ScalesTable.ADDRESS + " TEXT,"
                + ScalesTable.ROAD_INFO + " TEXT,"
                + ScalesTable.IS_FAVORITE + " INTEGER,"
                + ScalesTable.LATITUDE + " REAL,"
                + ScalesTable.LONGITUDE + " REAL,"
                + ScalesTable.AZIMUTH + " REAL,"
                + ScalesTable.OPTIONS + " TEXT )");
    }

    /**
     * Each migration step is guarded by "oldVersion < N", so a database several versions behind
     * runs every later step in order. For example, a version-1 database opened with SCHEME_VERSION
     * 2 passes the check and gains the unread-count column.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        if (oldVersion < 2) {
            // The column has no default, so rows that already exist get NULL in it.
            db.execSQL("ALTER TABLE " + ChatsTable._TABLE_NAME + " ADD COLUMN "
                    + ChatsTable.UNREAD_MESSAGES_COUNT + " INTEGER " );
        }
    }

    /**
     * The table names are collected and the cursor is closed before any DROP runs, so the schema
     * is not changed while sqlite_master is still being read. android_metadata is left in place
     * because Android keeps the database locale in it.
     */
    private void dropAllTablesExceptAndroidMetadata(SQLiteDatabase db) {

        Cursor listOfTables = db.rawQuery("SELECT name FROM sqlite_master " +
                "WHERE type='table' AND name<>'android_metadata'", null);
        List<String> tablesList = new ArrayList<>();
        while(listOfTables.moveToNext()){
            String tableName = listOfTables.getString(listOfTables.getColumnIndex("name"));
            tablesList.add(tableName);
        }
        listOfTables.close();

        for (String tableName : tablesList) {
            // The names come from sqlite_master rather than from input. IF EXISTS stops a table
            // that is already gone from failing the loop.
            db.execSQL(String.format("DROP TABLE IF EXISTS %s", tableName));
        }
    }

}
