/*
 * Runs three chat flows under Robolectric against the host reached through Host, with a ChatPal as
 * the second user. The first covers the chat list: opening, locating and swiping to delete. The
 * second covers a conversation: download, poll restart on resume, recordings too short and long
 * enough, playback and deleting. The third starts a chat with a friend picked from the user list.
 * setUp resets the host, signs in a fresh user and mounts external storage before each test.
 * Helpers fake touches and recorder timing, reach the chat's poll executor by reflection, and find
 * message rows among the list's other items.
 */
package com.dorbetor.megafleet;

import static com.dorbetor.megafleet.ChatPal.get;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dorbetor.megafleet.activities.ChatActivity;
import com.dorbetor.megafleet.activities.ChatListActivity;
import com.dorbetor.megafleet.activities.MapActivity;
import com.dorbetor.megafleet.activities.UserListActivity;
import com.dorbetor.megafleet.android.view.ChatMessageView;
import com.dorbetor.megafleet.content.database.ChatsTableHelper;
import com.dorbetor.megafleet.content.database.MessagesTableHelper;
import com.dorbetor.megafleet.content.services.ChatsInfoUpdateService;
import com.dorbetor.megafleet.java.models.Message;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.stream.Collectors;

/** The chat jobs as a signed-in user does them, with a second user on the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest {
    /**
     * Token and id of the signed-in user, set afresh in setUp.
     */
    String myToken, myId;
    ChatPal pal;

    @Before
    public void setUp() throws Exception {
        Host.reset();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Reports 1000 total, free and available blocks for the external storage directory, so
        // space queries made there return these figures.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
        myToken = Host.signIn(Host.unique("me"));
        myId = Host.id(myToken);
        pal = new ChatPal();
    }

    /**
     * One MotionEvent at (x, 10) with down time 0; the tests vary only x, as in the swipe from 300
     * to 0.
     */
    static void touch(View view, int action, float x) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, 10, 0));
    }

    /** A device's recorder: stopping before any audio was taken fails. Keeps the last one made. */
    @Implements(MediaRecorder.class)
    public static class DeviceRecorder extends ShadowMediaRecorder {
        /**
         * Set on each start, so press can reach the recorder the app has just begun.
         */
        static DeviceRecorder last;
        private long startedAt_;

        @Implementation
        protected void start() {
            super.start();
            last = this;
            startedAt_ = SystemClock.uptimeMillis();
        }

        @Implementation
        protected void stop() {
            // Uses the clock that ShadowSystemClock.advanceBy moves. A press of 50 ms therefore
            // throws here, while one of 2000 ms stops normally.
            if (SystemClock.uptimeMillis() - startedAt_ < 300) {
                throw new RuntimeException("stop failed");
            }
            super.stop();
        }
    }

    /**
     * Holds the button down for millis of shadow clock time. When recorded is given, those bytes
     * are written to the recorder's output file as the audio taken. This needs the down touch to
     * have started a recorder; otherwise last may be null or belong to an earlier recording.
     */
    static void press(View button, long millis, byte[] recorded) throws Exception {
        touch(button, MotionEvent.ACTION_DOWN, 10);
        if (recorded != null) {
            Files.write(Paths.get(DeviceRecorder.last.getOutputPath()), recorded);
        }
        ShadowSystemClock.advanceBy(Duration.ofMillis(millis));
        touch(button, MotionEvent.ACTION_UP, 10);
    }

    /** The executor the chat's history poll runs on. */
    static ExecutorService polling(ChatActivity chat) {
        try {
            // The field name must match ChatActivity's own; a rename makes every call fail with
            // AssertionError.
            Field field = ChatActivity.class.getDeclaredField("scheduledThreadPoolExecutor_");
            field.setAccessible(true);
            return (ExecutorService) field.get(chat);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Adapter positions holding a Message. Other items the adapter mixes in are skipped, so the
     * positions need not be consecutive.
     */
    static List<Integer> messageRows(ListView list) {
        List<Integer> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) instanceof Message) {
                rows.add(i);
            }
        }
        return rows;
    }

    static List<String> ids(ListView list) {
        return messageRows(list).stream().map(i -> ((Message) list.getItemAtPosition(i)).getMessageId())
                .collect(Collectors.toList());
    }

    /**
     * Looks only at the children now laid out, so the message must be on screen.
     */
    static ChatMessageView row(ListView list, String messageId) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            if (child instanceof ChatMessageView && messageId.equals(((ChatMessageView) child).getMessageId())) {
                return (ChatMessageView) child;
            }
        }
        throw new AssertionError("No row for " + messageId);
    }

    @Test
    public void chatListLoadsOpensLocatesAndLeavesChats() throws Exception {
        // Puts the pal at latitude 35.5, which the locate button later passes to the map.
        Host.call("PUT", ChatPal.API + "Users/Position", pal.token, "{\"Latitude\":35.5,\"Longitude\":-97.5}");
        String chatId = pal.opensChatWith(myId);
        pal.sends(chatId);
        ChatListActivity list = Robolectric.buildActivity(ChatListActivity.class).setup().get();
        RecyclerView rows = list.findViewById(R.id.recyclerView);
        Host.until(() -> rows.getChildCount() == 1);
        View row = rows.getChildAt(0);
        assertEquals(pal.nick, ((TextView) row.findViewById(R.id.opponentName)).getText().toString());
        // The badge counts the one message the pal sent.
        assertEquals("1", ((TextView) row.findViewById(R.id.newMessagesBadge)).getText().toString());

        row.findViewById(R.id.itemInfo).performClick();
        Intent opened = shadowOf(list).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(chatId, opened.getStringExtra("EXTRA_CHAT_ID"));
        row.findViewById(R.id.locateMarker).performClick();
        Intent map = shadowOf(list).getNextStartedActivity();
        assertEquals(MapActivity.class.getName(), map.getComponent().getClassName());
        assertEquals(35.5, map.getDoubleExtra("EXTRA_LOCATION_LATITUDE", 0), 1e-9);

        // A local message for the chat, so the deletion can be shown to clear the local message
        // table too.
        MessagesTableHelper.insertMessagesInfo(list, Collections.singletonList(
                new Message("m-" + chatId, chatId, pal.id, 1, "http://x/1.3gp", false, false)));
        View delete = row.findViewById(R.id.delete);
        // A drag from x 300 to 0 across the row, which reveals its delete button.
        touch(row, MotionEvent.ACTION_DOWN, 300);
        touch(row, MotionEvent.ACTION_MOVE, 100);
        touch(row, MotionEvent.ACTION_UP, 0);
        assertEquals(View.VISIBLE, delete.getVisibility());
        delete.performClick();
        Host.until(() -> rows.getChildCount() == 0);
        // Leaving the chat removes it on the server, removes its local messages and removes its
        // local chat record.
        assertEquals(0, new JSONArray(get("Chat/Active", myToken)).length());
        assertEquals(0, MessagesTableHelper.getAllMessagesInfoByChatId(list, chatId).getCount());
        assertEquals(null, ChatsTableHelper.getVoiceChatByIdOnServer(list, chatId));
    }

    @Test
    @Config(shadows = DeviceRecorder.class)
    public void conversationLoadsRecordsPlaysAndDeletes() throws Exception {
        // Every media source reports a 3000 ms duration with no preparation delay, so playback can
        // start in the test.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        String chatId = pal.opensChatWith(myId);
        String heard = pal.sends(chatId);
        // Pulls the chats into the local table. The chat must be there, and the signed-in user's
        // id known, before the chat screen is opened.
        Host.app().startService(ChatsInfoUpdateService.createUpdateAllChatsInfoIntent(Host.app()));
        Host.until(() -> ChatsTableHelper.getVoiceChatByIdOnServer(Host.app(), chatId) != null
                && myId.equals(AuthorizedUserManager.getInstance(Host.app()).getId()));
        ActivityController<ChatActivity> controller = Robolectric.buildActivity(ChatActivity.class,
                ChatActivity.createOpenChatIntent(Host.app(), chatId)).setup();
        ChatActivity chat = controller.get();
        ListView list = chat.findViewById(R.id.messages_list);
        // Waits until the pal's message file is on disk and that message is the only one listed.
        Host.until(() -> MessagesTableHelper.fileExists(chat, heard) && ids(list).equals(Arrays.asList(heard)));
        // Waits until the server lists no new messages for the signed-in user.
        Host.until(() -> get("Message/New", myToken).equals("[]"));
        // Away and back: the history sync that follows replaces the poll onResume started, which stops.
        controller.pause().resume();
        // The executor before the resume; the checks below need it to be replaced and shut down.
        ExecutorService resumed = polling(chat);
        Host.until(() -> polling(chat) != resumed);
        assertTrue(resumed.isShutdown());

        View talk = chat.findViewById(R.id.record_button);
        press(talk, 50, null);
        assertEquals(chat.getString(R.string.chat_error_too_short_message), ShadowToast.getTextOfLatestToast());
        press(talk, 2000, "AMR".getBytes());
        // Splitting on the "Id" key yields one more piece than there are messages, so 3 pieces
        // means the pal's message plus the recording.
        Host.until(() -> get("Message/History?chatId=" + chatId, pal.token).split("\"Id\"").length == 3);
        // Index 1 of Result is the recording, after the pal's message at index 0.
        String sent = new JSONObject(get("Message/History?chatId=" + chatId, pal.token)).getJSONArray("Result")
                .getJSONObject(1).getString("Id");
        // Shown under its server id (a history poll that answers before the upload does lists it twice)
        Host.later(() -> new HashSet<>(ids(list)).equals(new HashSet<>(Arrays.asList(heard, sent))));

        ChatMessageView heardRow = row(list, heard);
        // The play button's icon switching to the pause drawable shows that playback began.
        heardRow.getPlayButtonView().performClick();
        assertEquals(R.drawable.img_chat_pause_button,
                shadowOf(heardRow.getPlayButtonView().getDrawable()).getCreatedFromResId());
        // Playing the pal's message marks it read on the server, as seen from the pal's side.
        Host.until(() -> get("Message/History?chatId=" + chatId, pal.token).contains("\"IsRead\":true"));

        chat.onEditClicked(null);
        // Selects every message row in edit mode. The child index is the adapter position minus
        // the first visible one: position 3, with 1 row scrolled off, is child 2.
        for (int position : messageRows(list)) {
            list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
        }
        chat.onDeleteClicked(null);
        Host.later(() -> messageRows(list).isEmpty());
        // Afterwards the signed-in user's server history for the chat is empty.
        assertEquals(0, new JSONObject(get("Message/History?chatId=" + chatId, myToken)).getJSONArray("Result").length());
    }

    @Test
    public void newChatPicksAFriendAndCreatesTheChat() throws Exception {
        pal.asksFriendship(myId);
        // Accepting makes the pal a friend, so the pal appears in the picker.
        Host.call("POST", ChatPal.API + "Friendship/Accept/" + pal.id, myToken, null);
        ChatListActivity chats = Robolectric.buildActivity(ChatListActivity.class).setup().get();
        chats.onNewChatClicked(null);
        UserListActivity picker = Robolectric.buildActivity(UserListActivity.class,
                shadowOf(chats).getNextStartedActivity()).setup().get();
        ListView users = picker.findViewById(R.id.users);
        // The cursor behind the list before any filter, reached through the header and footer
        // wrapper.
        Cursor unfiltered = ((CursorAdapter) ((HeaderViewListAdapter) users.getAdapter()).getWrappedAdapter()).getCursor();
        ((EditText) picker.findViewById(R.id.search_filter)).setText(pal.nick.substring(0, 4));
        assertTrue(unfiltered.isClosed()); // each keystroke's reload closes the list it replaces
        // The filter uses the nick's first four letters, which needs a nick of at least four
        // characters. It should leave one row once the footer is gone.
        Host.later(() -> users.getFooterViewsCount() == 0 && users.getChildCount() == 1);
        users.getChildAt(0).performClick();
        // Picking a friend finishes the picker and starts the chat screen.
        assertTrue(picker.isFinishing());
        ActivityController<ChatActivity> opening = Robolectric.buildActivity(ChatActivity.class,
                shadowOf(picker).getNextStartedActivity()).setup();
        opening.pause().resume(); // away and back while the chat is being created
        ChatActivity chat = opening.get();
        TextView name = chat.findViewById(R.id.chat_name);
        // The name shows once the chat exists, despite the pause and resume during its creation.
        Host.until(() -> pal.nick.equals(name.getText().toString()));
        JSONArray active = new JSONArray(get("Chat/Active", myToken));
        // Only the first active chat is checked, against the pal's id.
        assertEquals(pal.id, active.getJSONObject(0).getString("OpposerId"));
    }
}
