/*
 * Checks MessagesTableHelper under Robolectric for chat c1. A plain insert skips messages already
 * stored, and a server history updates read flags and adds new messages. The helper then picks ids
 * to remove and local messages to upload, and giving a local message its server id ends its
 * upload. The second test first creates chat c1 through ChatsTableHelperTest, because the provider
 * URI it queries needs that chat's row id.
 */
package com.dorbetor.megafleet.content.database;

import static org.junit.Assert.assertEquals;

import android.content.ContentUris;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;

import com.dorbetor.megafleet.Host;
import com.dorbetor.megafleet.java.models.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/** How a chat's stored messages follow the server's history and the device's own recordings. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTableHelperTest {

    /**
     * Builds a message in chat "c1" with "s1" and false fixed as the third and sixth arguments; in
     * the first test, the null url and local id of "7" mark the message treated as unsent.
     */
    static Message message(String id, long time, String url, boolean read) {
        return new Message(id, "c1", "s1", time, url, false, read);
    }

    /**
     * Collects one column of every c1 row as strings in cursor order, so one list assert checks
     * both the values and their order.
     */
    static List<String> rows(Context context, String column) {
        List<String> values = new ArrayList<>();
        try (Cursor cursor = MessagesTableHelper.getAllMessagesInfoByChatId(context, "c1")) {
            while (cursor.moveToNext()) {
                values.add(cursor.getString(cursor.getColumnIndex(column)));
            }
        }
        return values;
    }

    @Test
    public void historySyncUpdatesReadFlagsAndPicksMessagesToRemoveAndToUpload() throws Exception {
        Host.reset();
        Context context = Host.app();
        MessagesTableHelper.insertMessagesInfo(context, Arrays.asList(message("m1", 1000, "u1", false),
                message("m2", 2000, "u2", false), message("7", 3000, null, false)), "c1");
        // A message stored already is not inserted twice
        assertEquals(0, MessagesTableHelper.insertMessagesInfo(context, Arrays.asList(message("m1", 1000, "u1", false)), "c1"));

        List<Message> history = Arrays.asList(message("m1", 1000, "u1", true), message("m3", 4000, "u3", false));
        // m1 comes back read and m3 is new, so the count is 2; m2 and 7, absent from this history,
        // stay in the table.
        assertEquals(2, MessagesTableHelper.insertOrUpdateMessagesInfo(context, history, "c1"));
        assertEquals(Arrays.asList("m1", "m2", "7", "m3"), rows(context, "message_id"));
        assertEquals(Arrays.asList("1", "0", "0", "0"), rows(context, "is_read"));
        // Syncing the same history again returns 0, so rows whose values already match are not
        // counted.
        assertEquals(0, MessagesTableHelper.insertOrUpdateMessagesInfo(context, history, "c1"));

        // Since the history's start: m2 is gone from the server; the unsent 7 is kept for upload
        String[] removing = MessagesTableHelper.getMessagesIdsForRemoving(context, history, "c1", 1500);
        // Nulls are filtered out of the returned array before comparing, so only its real ids are
        // checked.
        assertEquals(Arrays.asList("m2"), Arrays.stream(removing).filter(Objects::nonNull).collect(Collectors.toList()));
        List<Message> unsent = MessagesTableHelper.getMessagesForUploading(context, "c1", 0);
        assertEquals(1, unsent.size());
        assertEquals("7", unsent.get(0).getMessageId());

        MessagesTableHelper.updateMessageInfoById(context, "7", "c1", "m7", 5000, "u7");
        assertEquals(0, MessagesTableHelper.getMessagesForUploading(context, "c1", 0).size());
        // The time of 7 went from 3000 to 5000, so m7 now sorts after m3 at 4000, which shows the
        // rows come back ordered by time.
        assertEquals(Arrays.asList("m1", "m2", "m3", "m7"), rows(context, "message_id"));
    }

    /** A message coming in reloads a cursor of its chat's messages read through the chat's row URI. */
    @Test
    public void aNewMessageReloadsItsChatsMessages() throws Exception {
        Host.reset();
        Context context = Host.app();
        ChatsTableHelperTest.sync(context, Arrays.asList(ChatsTableHelperTest.chat("c1", "u1", 0)));
        long row;
        try (Cursor chats = ChatsTableHelper.getAllChatsInfo(context)) {
            chats.moveToFirst();
            row = chats.getLong(0);
        }
        // A one-element array lets the anonymous observer set a flag that the lambda passed to
        // Host.until can read.
        boolean[] changed = {false};
        try (Cursor messages = context.getContentResolver().query(
                ContentUris.withAppendedId(MegaFleetContentProvider.CONTENT_URI_CHAT_ID_BASE, row), null, null, null, null)) {
            messages.registerContentObserver(new ContentObserver(null) {
                @Override
                public void onChange(boolean selfChange) {
                    changed[0] = true;
                }
            });
            MessagesTableHelper.insertMessagesInfo(context, Arrays.asList(message("m1", 1000, "u1", false)), "c1");
            Host.until(() -> changed[0]);
        }
    }
}
