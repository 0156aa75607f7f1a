/*
 * Static API over the messages table, reached through the content resolver on
 * MegaFleetContentProvider's messages URI, plus a folder on external storage that holds one .wav
 * file per message id. Reads return cursors ordered by creation time ascending, and the caller
 * must close them. Bulk writes first load the server ids already stored for the chat, then build
 * ContentProviderOperations and apply them in one batch, skipping or updating rows that already
 * exist. Rows with an empty file URL are what getMessagesForUploading returns and what
 * getMessagesIdsForRemoving leaves out, and updateMessageInfoById is where a row gets its URL.
 * Most methods are static synchronized, so those calls are serialized on the class monitor.
 */
package com.dorbetor.megafleet.content.database;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.Environment;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.dorbetor.megafleet.java.models.Message;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Helper class realizes api to work with MessagesTable
 */
public class MessagesTableHelper {
    /**
     * Message audio lives at <external files dir>/AudioChats/<messageId>.wav.
     */
    private static final String MESSAGE_PATH = "/AudioChats/";
    private static final String FILE_POSTFIX = ".wav";

    /**
     * Linear scan over the list. Each element must have a non-null message id, because equals is
     * called on that id.
     */
    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    private static boolean isIdInMessageSet(List<Message> messageList, String id) {
        for (int i = 0; i < messageList.size(); i++) {
            if (messageList.get(i).getMessageId().equals(id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Projects only the server id column and skips null or empty ids, so rows without a server id
     * never appear. The result follows creation-time order, and an empty cursor gives an empty
     * list.
     */
    private synchronized static ArrayList<String> getMessageIds(Context context, String selection, String[] selectionArgs) {
        final String[] requestProjection = {MegaFleetDatabaseOpenHelper.MessagesTable.ID_ON_SERVER};

        ArrayList<String> messageIds = new ArrayList<>();

        Cursor cursor = getMessagesInfo(context, requestProjection, selection, selectionArgs);

        if (cursor.moveToFirst()) {
            do {
                String id = cursor.getString(cursor.getColumnIndex(MegaFleetDatabaseOpenHelper.MessagesTable.ID_ON_SERVER));
                if (id != null && !id.isEmpty()) {
                    messageIds.add(id);
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        return messageIds;
    }

    /**
     * A null or empty chatId leaves the query unfiltered, so the result holds ids from every chat.
     */
    private synchronized static ArrayList<String> getMessageIdsByChatId(Context context, String chatId) {
        String selection = null;
        String[] selectionArgs = null;
        if (!TextUtils.isEmpty(chatId)) {
            selection = MegaFleetDatabaseOpenHelper.MessagesTable.CHAT_ID + "= ?";
            selectionArgs = new String[]{chatId};
        }
        return getMessageIds(context, selection, selectionArgs);
    }

    private synchronized static ArrayList<String> getAllMessageIds(Context context) {
        return getMessageIds(context, null, null);
    }

    private synchronized static Cursor getMessagesInfo(Context context, String[] projection, String selection, String[] selectionArgs, String order) {
        return context.getContentResolver().query(MegaFleetContentProvider.CONTENT_URI_MESSAGES_LIST, projection, selection, selectionArgs, order);
    }

    /**
     * Defaults the sort order to creation time ascending.
     */
    private synchronized static Cursor getMessagesInfo(Context context, String[] projection, String selection, String[] selectionArgs) {
        return getMessagesInfo(context, projection, selection, selectionArgs,
                MegaFleetDatabaseOpenHelper.MessagesTable.CREATE_DATE_TIME + " ASC");
    }

    /**
     * Bound arguments have no type affinity, so SQLite applies the INTEGER column's numeric
     * affinity and compares the date numerically, not as text. The null projection returns every
     * column.
     */
    private synchronized static Cursor getMessagesInfoByChatIdSinceDate(Context context, String chatId, long startDate) {
        String selection = "( " + MegaFleetDatabaseOpenHelper.MessagesTable.CHAT_ID + "= ? )"
                + " and ( " + MegaFleetDatabaseOpenHelper.MessagesTable.CREATE_DATE_TIME + " >= ? )";
        String[] selectionArgs = {chatId, String.valueOf(startDate)};
        return getMessagesInfo(context, null, selection, selectionArgs,
                MegaFleetDatabaseOpenHelper.MessagesTable.CREATE_DATE_TIME + " ASC");
    }

    /**
     * Returns the number of rows the provider reports as updated.
     */
    private synchronized static int updateMessageInfo(Context context, ContentValues cv, String selection, String[] selectionArgs) {
        return context.getContentResolver()
                .update(MegaFleetContentProvider.CONTENT_URI_MESSAGES_LIST, cv, selection, selectionArgs);
    }

    /**
     * Returns null when external storage cannot even be read. File(parent, child) resolves the
     * leading slash of MESSAGE_PATH inside the parent directory rather than at the filesystem
     * root.
     */
    private static File getMessagesFolder(Context context) {
        return isExternalStorageReadable() ? new File(context.getExternalFilesDir(null).getPath(), MESSAGE_PATH) : null;
    }

    /**
     * Depth-first: a directory's children are deleted first, because File.delete removes only
     * empty directories. The returned flag reflects only the top item, so a child that fails to
     * delete shows up as false for its parent.
     */
    private static boolean deleteWithContent(File file) {
        if (file.isDirectory()) {
            File[] contentFiles = file.listFiles();
            for (File fileItem : contentFiles) {
                deleteWithContent(fileItem);
            }
        }
        return file.delete();
    }

    /**
     * The projection has only IS_READ, so column 0 is that flag. No matching row gives false, and
     * a NULL flag reads as 0, which also gives false.
     */
    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    private synchronized static boolean isReadMessage(Context context, String messageId, String messageChatId) {
        String[] projection = {MegaFleetDatabaseOpenHelper.MessagesTable.IS_READ};
        String selection = "( " + MegaFleetDatabaseOpenHelper.MessagesTable.ID_ON_SERVER + " = ? )"
                + " and ( " + MegaFleetDatabaseOpenHelper.MessagesTable.CHAT_ID + " = ? )";
        String[] selectionArgs = {messageId, messageChatId};

        Cursor cursor = getMessagesInfo(context, projection, selection, selectionArgs);

        boolean isRead = cursor.moveToFirst() && cursor.getInt(0) != 0;
        cursor.close();
        return isRead;
    }

    public synchronized static Cursor getMessagesHistoryByChatIdSinceDate(Context context, String chatId, long startDate) {
        return getMessagesInfoByChatIdSinceDate(context, chatId, startDate);
    }

    /**
     * A start date of 0 takes every message in the chat whose timestamp is non-negative.
     */
    public synchronized static Cursor getAllMessagesInfoByChatId(Context context, String chatId) {
        return getMessagesInfoByChatIdSinceDate(context, chatId, 0);
    }

    /**
     * Passing a null chat id checks each message against the ids of all chats.
     */
    public synchronized static int insertMessagesInfo(Context context, List<Message> messageList) {
        return insertMessagesInfo(context, messageList, null);
    }

    /**
     * Inserts only messages whose server id is not already stored and returns the number of
     * operations applied. For example, with {a, b} stored and the list {b, c, d}, two inserts run
     * and 2 is returned. The list is not checked against itself, so an id that appears twice in
     * one call is inserted twice.
     */
    public synchronized static int insertMessagesInfo(
            Context context, List<Message> messagesList, String chatId) {
        ArrayList<ContentProviderOperation> insertOperations = new ArrayList<>();
        ArrayList<String> idsInTable = getMessageIdsByChatId(context, chatId);
        Message message;
        ContentValues cv;
        ContentProviderOperation.Builder builder;

        for (int i = 0; i < messagesList.size(); i++) {
            message = messagesList.get(i);
            // A null message id is never in idsInTable, because getMessageIds drops nulls, so such
            // messages are always inserted.
            if (!idsInTable.contains(message.getMessageId())) {
                cv = new ContentValues();
                cv.put(MegaFleetDatabaseOpenHelper.MessagesTable.CHAT_ID, message.getChatId());
                cv.put(MegaFleetDatabaseOpenHelper.MessagesTable.ID_ON_SERVER, message.getMessageId());
                cv.put(MegaFleetDatabaseOpenHelper.MessagesTable.SENDER_ID, message.getSenderId());
                cv.put(MegaFleetDatabaseOpenHelper.MessagesTable.CREATE_DATE_TIME, message.getCreationTime());
                cv.put(MegaFleetDatabaseOpenHelper.MessagesTable.FILE_URL, message.getFileUrl());
                if (message.isRead()) {
                    cv.put(MegaFleetDatabaseOpenHelper.MessagesTable.IS_READ, 1);
                } else {
                    cv.put(MegaFleetDatabaseOpenHelper.MessagesTable.IS_READ, 0);
                }

                builder = ContentProviderOperation.newInsert(
                        MegaFleetContentProvider.CONTENT_URI_MESSAGES_LIST).withValues(cv);
                insertOperations.add(builder.build());
            }
        }

        try {
            // The authority string must match the provider's registered authority. The result
            // array has one entry per operation, so an empty batch returns 0.
            return context.getContentResolver().applyBatch(
                    "com.dorbetor.megafleet.provider_main", insertOperations).length;
        } catch (RemoteException e) {
            Log.e("MegaFleet - " + MessagesTableHelper.class.getName(), "Failed to apply batch operation", e);
        } catch (OperationApplicationException e) {
            Log.e("MegaFleet - " + MessagesTableHelper.class.getName(), "Failed to apply batch operation", e);
        }
        // Reached only after a failed batch, so callers cannot tell a failure from a batch that
        // had nothing to insert.
        return 0;
    }

    /**
     * New ids are inserted with every column. For stored ids only IS_READ is written, and only
     * when the stored flag differs, so their other columns stay unchanged. For example, a stored
     * unread message that arrives marked read gets an update, and one whose flag is unchanged adds
     * no operation.
     */
    public synchronized static int insertOrUpdateMessagesInfo(
            Context context, List<Message> messagesList, String chatId) {
        ArrayList<ContentProviderOperation> insertOrUpdateOperations = new ArrayList<>();
        ArrayList<String> idsInTable = getMessageIdsByChatId(context, chatId);
        Message message;
        ContentValues cv;
        ContentProviderOperation.Builder builder;

        for (int i = 0; i < messagesList.size(); i++) {
            message = messagesList.get(i);
            cv = new ContentValues();
            cv.put(MegaFleetDatabaseOpenHelper.MessagesTable.CHAT_ID, message.getChatId());
            cv.put(MegaFleetDatabaseOpenHelper.MessagesTable.ID_ON_SERVER, message.getMessageId());
            cv.put(MegaFleetDatabaseOpenHelper.MessagesTable.SENDER_ID, message.getSenderId());
            cv.put(MegaFleetDatabaseOpenHelper.MessagesTable.CREATE_DATE_TIME, message.getCreationTime());
            cv.put(MegaFleetDatabaseOpenHelper.MessagesTable.FILE_URL, message.getFileUrl());
            if (message.isRead()) {
                cv.put(MegaFleetDatabaseOpenHelper.MessagesTable.IS_READ, 1);
            } else {
                cv.put(MegaFleetDatabaseOpenHelper.MessagesTable.IS_READ, 0);
            }

            if (idsInTable.contains(message.getMessageId())) {
                // This costs one extra query per message that is already stored.
                if (isReadMessage(context, message.getMessageId(), chatId) != message.isRead()) {
                    String where = "( " + MegaFleetDatabaseOpenHelper.MessagesTable.ID_ON_SERVER + " = ? )"
                            + " and ( " + MegaFleetDatabaseOpenHelper.MessagesTable.CHAT_ID + " = ? )";
                    String[] whereArgs = {message.getMessageId(), message.getChatId()};
                    builder = ContentProviderOperation.newUpdate(
                            MegaFleetContentProvider.CONTENT_URI_MESSAGES_LIST)
                            .withValue(MegaFleetDatabaseOpenHelper.MessagesTable.IS_READ, message.isRead() ? 1 : 0)
                            .withSelection(where, whereArgs);
                } else {
                    continue;
                }

            } else {
                builder = ContentProviderOperation.newInsert(
                        MegaFleetContentProvider.CONTENT_URI_MESSAGES_LIST).withValues(cv);
            }
            insertOrUpdateOperations.add(builder.build());
        }

        try {
            return context.getContentResolver().applyBatch(
                    "com.dorbetor.megafleet.provider_main", insertOrUpdateOperations).length;
        } catch (RemoteException e) {
            Log.e("MegaFleet - " + MessagesTableHelper.class.getName(), "Failed to apply batch operation", e);
        } catch (OperationApplicationException e) {
            Log.e("MegaFleet - " + MessagesTableHelper.class.getName(), "Failed to apply batch operation", e);
        }
        return 0;
    }


    /**
     * Returns the ids of stored messages in the chat since startDate that have a non-empty id and
     * file URL and are absent from messageList. The array is sized to the full cursor count, so
     * unmatched slots stay null at the end. For example, 5 rows with 2 matches give a length-5
     * array ending in 3 nulls. An empty cursor gives a zero-length array.
     */
    public synchronized static String[] getMessagesIdsForRemoving(Context context, List<Message> messageList,
                                                                  String chatId, long startDate) {
        Cursor chatMessages = getMessagesInfoByChatIdSinceDate(context, chatId, startDate);
        String[] result = new String[0];
        String id, fileUrl;
        int i = 0;
        if (chatMessages.moveToFirst()) {
            result = new String[chatMessages.getCount()];
            do {
                id = chatMessages.getString(chatMessages.getColumnIndex(MegaFleetDatabaseOpenHelper.MessagesTable.ID_ON_SERVER));
                fileUrl = chatMessages.getString(chatMessages.getColumnIndex(MegaFleetDatabaseOpenHelper.MessagesTable.FILE_URL));
                // Rows without a file URL are the ones getMessagesForUploading returns, so they
                // are never offered for removal.
                if (!TextUtils.isEmpty(id) && !isIdInMessageSet(messageList, id) && !TextUtils.isEmpty(fileUrl)) {
                    result[i] = id;
                    i++;
                }

            } while (chatMessages.moveToNext());
        }
        chatMessages.close();
        return result;
    }

    /**
     * Deletes each message by server id, then the chat row. Rows without a server id are not in
     * the list and so remain. A null or empty chatId makes the lookup unfiltered, so every stored
     * message that has an id is deleted.
     */
    public static synchronized void deleteAllMessagesByChatId(Context context, String chatId) {
        List<String> messagesIdList = getMessageIdsByChatId(context, chatId);
        for (int i = 0; i < messagesIdList.size(); i++) {
            deleteMessage(context, messagesIdList.get(i));
        }
        ChatsTableHelper.deleteChat(context, chatId);
    }

    /**
     * Collects rows in the chat since startDate whose file URL is empty, in creation order, as
     * Message objects with a null file URL and both flags false.
     */
    public static synchronized List<Message> getMessagesForUploading(Context context, String chatId, long startDate) {
        Cursor chatMessages = getMessagesInfoByChatIdSinceDate(context, chatId, startDate);
        List<Message> result = new ArrayList<>();
        String id, fileUrl, senderId;
        long creationTime;

        while (chatMessages.moveToNext()) {
            fileUrl = chatMessages.getString(chatMessages.getColumnIndex(MegaFleetDatabaseOpenHelper.MessagesTable.FILE_URL));
            if(TextUtils.isEmpty(fileUrl)) {
                id = chatMessages.getString(chatMessages.getColumnIndex(MegaFleetDatabaseOpenHelper.MessagesTable.ID_ON_SERVER));
                senderId = chatMessages.getString(chatMessages.getColumnIndex(MegaFleetDatabaseOpenHelper.MessagesTable.SENDER_ID));
                creationTime = chatMessages.getLong(chatMessages.getColumnIndex(MegaFleetDatabaseOpenHelper.MessagesTable.CREATE_DATE_TIME));

                result.add(new Message(id, chatId, senderId, creationTime, null, false, false));
            }
        }
        chatMessages.close();
        return result;
    }

    /**
     * When the folder is null, the File is built from the file name alone and resolves as a
     * relative path.
     */
    public static boolean fileExists(Context context, String messageId) {
        File messageDir = getMessagesFolder(context);
        File messageFile = new File(messageDir, messageId + FILE_POSTFIX);
        return messageFile.exists();
    }

    /**
     * Creates the parent directories so the caller can write to the returned path, but does not
     * create the file itself. Returns null when external storage is unreadable.
     */
    public synchronized static File getMessageFile(Context context, String messageId) {
        File messageDir = getMessagesFolder(context);
        if (messageDir == null) {
            return null;
        }
        File file = new File(messageDir, messageId + FILE_POSTFIX);
        if (!file.exists()) {
            file.getParentFile().mkdirs();
        }
        return file;
    }

    /**
     * Returns true when there is no readable folder, treating that as nothing to delete.
     */
    public static boolean deleteMessagesFolder(Context context) {
        File messagesFolder = getMessagesFolder(context);
        if (messagesFolder == null) {
            return true;
        }
        return deleteWithContent(messagesFolder);
    }

    /* Checks if external storage is available for read and write */
    public static boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /* Checks if external storage is available to at least read */
    public static boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    /**
     * Matches on server id only, so rows with that id in any chat are removed.
     */
    public synchronized static void deleteMessage(Context context, String id) {
        String selection = MegaFleetDatabaseOpenHelper.MessagesTable.ID_ON_SERVER + " = ?";
        String[] selectionArgs = new String[]{id};
        context.getContentResolver().delete(MegaFleetContentProvider.CONTENT_URI_MESSAGES_LIST, selection, selectionArgs);
    }

    /**
     * Rewrites the id, time and file URL of the row matching the old id in the given chat. A
     * non-empty fileUrl takes the row out of getMessagesForUploading's results.
     */
    public synchronized static void updateMessageInfoById(
            Context context, String oldId, String chatId, String newId, long creationTime, String fileUrl) {
        ContentValues cv = new ContentValues();
        cv.put(MegaFleetDatabaseOpenHelper.MessagesTable.ID_ON_SERVER, newId);
        cv.put(MegaFleetDatabaseOpenHelper.MessagesTable.CREATE_DATE_TIME, creationTime);
        cv.put(MegaFleetDatabaseOpenHelper.MessagesTable.FILE_URL, fileUrl);
        String selection = "( " + MegaFleetDatabaseOpenHelper.MessagesTable.ID_ON_SERVER + " = ? )" +
                " and ( " + MegaFleetDatabaseOpenHelper.MessagesTable.CHAT_ID + " = ? )";
        String[] selectionArgs = new String[]{oldId, chatId};
        context.getContentResolver().update(MegaFleetContentProvider.CONTENT_URI_MESSAGES_LIST, cv, selection, selectionArgs);
    }

    /**
     * Sets the flag to 1 unconditionally; when no row matches, nothing changes.
     */
    public synchronized static void setMessageAsRead(Context context, String messageId, String chatId) {
        ContentValues cv = new ContentValues();
        cv.put(MegaFleetDatabaseOpenHelper.MessagesTable.IS_READ, 1);
        String selection = "( " + MegaFleetDatabaseOpenHelper.MessagesTable.ID_ON_SERVER + " = ? )" +
                " and ( " + MegaFleetDatabaseOpenHelper.MessagesTable.CHAT_ID + " = ? )";
        String[] selectionArgs = new String[]{messageId, chatId};
        context.getContentResolver().update(MegaFleetContentProvider.CONTENT_URI_MESSAGES_LIST, cv, selection, selectionArgs);
    }
}
