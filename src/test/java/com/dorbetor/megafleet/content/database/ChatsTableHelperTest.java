/*
 * Checks that syncing a list of active chats into the local tables adds new chats, updates
 * existing ones, drops those missing from the list and keeps the new-message total. sync inserts
 * or updates first, then calls resetChats with the same list.
 */
package com.dorbetor.megafleet.content.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.dorbetor.megafleet.Host;
import com.dorbetor.megafleet.java.models.User;
import com.dorbetor.megafleet.java.models.VoiceChat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/** How the stored chats follow the server's list of active chats. */
@RunWith(RobolectricTestRunner.class)
public class ChatsTableHelperTest {

    static VoiceChat chat(String id, String userId, int newMessages) {
        // The opponent id drives the derived nickname and e-mail, so "u3" gives the nickname
        // "nicku3". newMessages is passed for both count arguments.
        User opponent = new User(userId, "nick" + userId, userId + "@example.com", "", "",
                User.FriendshipStatus.Unknown, null, true, false);
        return new VoiceChat(id, "me", opponent, 1000, newMessages, newMessages);
    }

    static void sync(Context context, List<VoiceChat> active) {
        ChatsTableHelper.insertOrUpdateChatsInfoIntoDataBase(context, active);
        ChatsTableHelper.resetChats(context, active);
    }

    @Test
    public void syncAddsUpdatesAndDropsChatsAndSumsNewMessages() throws Exception {
        Host.reset();
        Context context = Host.app();
        sync(context, Arrays.asList(chat("A", "u1", 2), chat("B", "u2", 1)));
        // Two chats with 2 and 1 new messages give a total of 3.
        assertEquals(3, ChatsTableHelper.getNewMessagesCount(context));
        assertEquals("B", ChatsTableHelper.getChatByUserId(context, "u2").getId());

        // A second sync sets A to 0, adds C with 4 and leaves B out. The total is 0 + 4 = 4, and B
        // can no longer be found by its id or by its user.
        sync(context, Arrays.asList(chat("A", "u1", 0), chat("C", "u3", 4)));
        assertEquals(4, ChatsTableHelper.getNewMessagesCount(context));
        assertEquals(0, ChatsTableHelper.getVoiceChatByIdOnServer(context, "A").getNewMessagesCount());
        assertEquals("nicku3", ChatsTableHelper.getVoiceChatByIdOnServer(context, "C").getChatOpponent().getNickname());
        assertNull(ChatsTableHelper.getVoiceChatByIdOnServer(context, "B"));
        assertNull(ChatsTableHelper.getChatByUserId(context, "u2"));

        // An empty list drops every chat, so the total falls to 0.
        sync(context, Arrays.asList());
        assertEquals(0, ChatsTableHelper.getNewMessagesCount(context));
    }
}
