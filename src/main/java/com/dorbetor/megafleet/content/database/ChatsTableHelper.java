/*
 * Reads and writes chat rows through MegaFleetContentProvider's chats URI, whose queries join each
 * chat to the users row of its member, so only chats with a matching user are seen. Reads build a
 * VoiceChat by pulling a chat row and then loading the opponent through UsersTableHelper. Writes
 * compare the incoming chats with the ids already stored and send one provider batch of inserts,
 * updates or deletes. Every method is static synchronized on the class, so calls from different
 * threads run one at a time, and nested calls such as getChatByUserId into
 * getVoiceChatByIdOnServer reenter the same lock.
 */
package com.dorbetor.megafleet.content.database;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;
import android.util.Log;

import com.dorbetor.megafleet.java.models.User;
import com.dorbetor.megafleet.java.models.VoiceChat;

import java.util.ArrayList;
import java.util.List;

public class ChatsTableHelper {
    /**
     * Scans the list in order, comparing each chat's getId() with id, and stops at the first
     * match; an empty list gives false.
     */
    private static boolean isIdInChatSet(List<VoiceChat> chatsList, String id) {
        boolean found = false;
        for (int i = 0; i < chatsList.size(); i++) {
            if (chatsList.get(i).getId().equals(id)) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * Runs one query with only chat_id projected and collects each non-empty value in cursor
     * order, skipping rows whose chat_id is null or empty. The URI queries the chats-users join,
     * so a chats row with no matching users row is not listed.
     */
    private static synchronized ArrayList<String> getChatsIds(Context context, String selection, String[] selectionArgs) {
        ArrayList<String> chatsIds = new ArrayList<>();
        Cursor cursor = context.getContentResolver().query(MegaFleetContentProvider.CONTENT_URI_CHATS_LIST, new String[]{"chat_id"}, selection, selectionArgs, null);
        if (cursor.moveToFirst()) {
            do {
                String value = cursor.getString(cursor.getColumnIndex("chat_id"));
                if (value != null && !value.isEmpty()) {
                    chatsIds.add(value);
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        return chatsIds;
    }

    /**
     * Null selection and arguments select every joined chat row; both write methods take their
     * snapshot of stored ids from here.
     */
    private static synchronized ArrayList<String> getAllChatIds(Context context) {
        return getChatsIds(context, null, null);
    }

    private static synchronized Cursor getChatsInfo(Context context, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The default projection qualifies chats._id because the joined users table also has an
        // _id column, and it renames the user columns with a member_ prefix. A null sortOrder lets
        // the provider order by chat_last_changes_time descending.
        if (projection == null) {
            projection = new String[]{"chats._id", "chat_id",
                    "chat_starter_id", "member_id",
                    "nickname as member_nickname", "photo_thumb_url as member_avatar_url",
                    "position_json as member_position_json", "is_online as member_is_active",
                    "count_of_new_messages", "chat_last_changes_time", "count_of_unread_messages"};
        }
        return context.getContentResolver().query(MegaFleetContentProvider.CONTENT_URI_CHATS_LIST, projection, selection, selectionArgs, sortOrder);
    }

    private static synchronized Cursor getChatsInfo(Context context, String[] projection, String selection, String[] selectionArgs) {
        return getChatsInfo(context, projection, selection, selectionArgs, null);
    }

    public static synchronized Cursor getAllChatsInfo(Context context) {
        return getChatsInfo(context, null, null, null);
    }

    /**
     * Adds count_of_new_messages row by row on the client; a null cursor or no rows gives 0.
     * Example: rows holding 2, 0 and 5 return 7.
     */
    public static synchronized int getAllNewMessagesQuantity(Context context) {
        int quantity = 0;
        Cursor newMessagesCursor = context.getContentResolver().query(MegaFleetContentProvider.CONTENT_URI_CHATS_LIST, new String[]{"count_of_new_messages"}, null, null, null);
        if (newMessagesCursor != null && newMessagesCursor.getCount() > 0) {
            newMessagesCursor.moveToFirst();
            do {
                quantity += newMessagesCursor.getInt(newMessagesCursor.getColumnIndex("count_of_new_messages"));
            } while (newMessagesCursor.moveToNext());
        }
        if (newMessagesCursor != null) {
            newMessagesCursor.close();
        }
        return quantity;
    }

    /**
     * Lets SQLite add the counts with SUM in the projection, so the cursor holds one aggregate
     * row, read from column 0, instead of one row per chat.
     */
    public static synchronized int getNewMessagesCount(Context context) {
        Cursor newMessagesCursor = context.getContentResolver().query(MegaFleetContentProvider.CONTENT_URI_CHATS_LIST,
                new String[]{"SUM(count_of_new_messages)"}, null, null, null);
        int newMessagesCount = 0;
        if (newMessagesCursor.moveToFirst()) {
            newMessagesCount = newMessagesCursor.getInt(0);
        }
        newMessagesCursor.close();
        return newMessagesCount;
    }


    public static synchronized VoiceChat getVoiceChatByIdOnServer(Context context, String idOnServer) {
        VoiceChat chat = null;
        String selection = "chat_id = ?";
        String[] selectionArgs = {idOnServer};
        Cursor cursor = getChatsInfo(context, null, selection, selectionArgs);
        // Only the first matching row is read. The chat is built only when getUserById yields a
        // user for member_id; otherwise the result stays null.
        if (cursor.moveToFirst()) {
            String chatId = cursor.getString(cursor.getColumnIndex(("chat_id")));
            String starterId = cursor.getString(cursor.getColumnIndex(("chat_starter_id")));
            long lastUpdate = cursor.getLong(cursor.getColumnIndex(("chat_last_changes_time")));
            int newMessagesCount = cursor.getInt(cursor.getColumnIndex("count_of_new_messages"));
            int unreadMessagesCount = cursor.getInt(cursor.getColumnIndex("count_of_unread_messages"));
            String userId = cursor.getString(cursor.getColumnIndex("member_id"));
            User chatOpponent = UsersTableHelper.getUserById(context, userId);
            if (chatOpponent != null) {
                chat = new VoiceChat(chatId, starterId, chatOpponent, lastUpdate, newMessagesCount, unreadMessagesCount);
            }
        }
        cursor.close();
        return chat;
    }

    public static synchronized VoiceChat getChatByUserId(Context context, String userIdOnServer) {
        VoiceChat chatByIdOnServer;
        String selection = "member_id = ?";
        String[] selectionArgs = {userIdOnServer};
        // Takes two lookups. This query projects only chat_id for the member, and its cursor is
        // closed before getVoiceChatByIdOnServer runs its own query for the full row. When one
        // member has several chats, only the first row is used.
        Cursor cursor = getChatsInfo(context, new String[]{"chat_id"}, selection, selectionArgs);
        if (cursor.moveToFirst()) {

            String chatId = cursor.getString(cursor.getColumnIndex("chat_id"));
            cursor.close();
            chatByIdOnServer = getVoiceChatByIdOnServer(context, chatId);
        } else {
            cursor.close();
            chatByIdOnServer = null;
        }
        return chatByIdOnServer;
    }

    @SuppressWarnings("CheckResult")
    public static synchronized int insertOrUpdateChatsInfoIntoDataBase(Context context, List<VoiceChat> chatsList) {
        ArrayList<ContentProviderOperation> insertOrUpdateOperations = new ArrayList<>();
        // The snapshot is taken once, before the loop. An id not stored yet becomes an insert
        // every time it appears, so a new id that appears twice in chatsList gives two insert
        // operations.
        ArrayList<String> idsInTable = getAllChatIds(context);
        List<User> usersList = new ArrayList<>();

        int countOfRows = 0;
        for (int i = 0; i < chatsList.size(); i++) {
            VoiceChat chat = chatsList.get(i);
            // Opponents are collected here and written before the chat batch. Chat reads join on
            // member_id, so a chat row stays invisible until its member has a users row.
            usersList.add(chat.getChatOpponent());
            ContentValues values = new ContentValues();
            values.put("chat_id", chat.getId());
            values.put("chat_starter_id", chat.getStarterId());
            values.put("member_id", chat.getChatOpponent().getIdOnServer());
            values.put("chat_last_changes_time", chat.getLastUpdate());
            values.put("count_of_new_messages", chat.getNewMessagesCount());
            values.put("count_of_unread_messages", chat.getUnreadMessagesCount());
            ContentProviderOperation.Builder operationBuilder;
            // Existing ids get an update matched by chat_id rather than by row _id, so the stored
            // row keeps its local _id.
            if (idsInTable.contains(chat.getId())) {
                operationBuilder = ContentProviderOperation.newUpdate(MegaFleetContentProvider.CONTENT_URI_CHATS_LIST).withSelection("chat_id = ? ", new String[]{chat.getId()}).withValues(values);
            } else {
                operationBuilder = ContentProviderOperation.newInsert(MegaFleetContentProvider.CONTENT_URI_CHATS_LIST).withValues(values);
            }
            insertOrUpdateOperations.add(operationBuilder.build());
        }
        try {
            UsersTableHelper.insertOrUpdateUsersInfoIntoDataBase(context, usersList);
            // The result is the number of operations applied, not the number of rows changed. On
            // either exception the error is logged and 0 is returned. The provider runs the whole
            // batch in one transaction.
            countOfRows = context.getContentResolver().applyBatch(MegaFleetContentProvider.AUTHORITY, insertOrUpdateOperations).length;
        } catch (RemoteException e) {
            Log.e("MegaFleet - " + ChatsTableHelper.class.getName(), "Failed to apply batch operation", e);
        } catch (OperationApplicationException e) {
            Log.e("MegaFleet - " + ChatsTableHelper.class.getName(), "Failed to apply batch operation", e);
        }
        return countOfRows;
    }


    // Deletes every stored chat whose id is not in the given list.
    public static synchronized int resetChats(Context context, List<VoiceChat> chatList) {
        ArrayList<ContentProviderOperation> deleteOperations = new ArrayList<>();
        ArrayList<String> allChatsIds = getAllChatIds(context);

        int countOfRows = 0;

        // A delete by chat_id is queued for each stored id absent from chatList, so an empty
        // chatList queues a delete for every listed id. An empty queue still goes through
        // applyBatch and returns 0.
        for (int i = 0; i < allChatsIds.size(); i++) {
            String chatIdOnserver = allChatsIds.get(i);
            if (!isIdInChatSet(chatList, chatIdOnserver)) {
                ContentProviderOperation.Builder operationBuilder = ContentProviderOperation.newDelete(MegaFleetContentProvider.CONTENT_URI_CHATS_LIST).withSelection("chat_id = ? ", new String[]{chatIdOnserver});
                deleteOperations.add(operationBuilder.build());
            }
        }
        try {
            countOfRows = context.getContentResolver().applyBatch(MegaFleetContentProvider.AUTHORITY, deleteOperations).length;
        } catch (RemoteException e) {
            Log.e("MegaFleet - " + ChatsTableHelper.class.getName(), "Failed to apply batch operation", e);
        } catch (OperationApplicationException e) {
            Log.e("MegaFleet - " + ChatsTableHelper.class.getName(), "Failed to apply batch operation", e);
        }
        return countOfRows;
    }

    /**
     * A single delete by chat_id, run outside any batch; the count of deleted rows is discarded.
     */
    public static synchronized void deleteChat(Context context, String chatIdOnserver) {
        context.getContentResolver().delete(MegaFleetContentProvider.CONTENT_URI_CHATS_LIST, "chat_id = ?", new String[]{chatIdOnserver});
    }
}
