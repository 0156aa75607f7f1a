/*
 * Robolectric test of MessagesGroupManager. It stores messages for chat "g" in the messages table,
 * builds the manager from a cursor over them, and reads back the adapter's rows as header texts or
 * message ids. It also checks that swapCursor and init keep those rows in step with the table
 * after messages are deleted and added. The default time zone is set to one half an hour off the
 * hour for each test and restored afterward, so day grouping is checked there.
 */
package com.dorbetor.megafleet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dorbetor.megafleet.android.view.ChatMessageView;
import com.dorbetor.megafleet.content.database.MessagesTableHelper;
import com.dorbetor.megafleet.content.database.UsersTableHelper;
import com.dorbetor.megafleet.java.models.Message;
import com.dorbetor.megafleet.java.models.User;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

/** A conversation's messages grouped by day, each day under its date header. */
@RunWith(RobolectricTestRunner.class)
public class MessagesGroupManagerTest {
    /**
     * Set once when the class loads; EARLIER is three days before NOW, so the two fall on
     * different days.
     */
    static final long NOW = System.currentTimeMillis(), EARLIER = NOW - 3 * 24 * 3600000L;

    /** The rows as shown: a header's text or a message's id. */
    static List<String> rows(ListAdapter adapter) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            // Adapter items are either Message objects or TextView headers; anything else would
            // fail the cast.
            rows.add(item instanceof Message ? ((Message) item).getMessageId() : ((TextView) item).getText().toString());
        }
        return rows;
    }

    static void add(Context context, String id, long time) {
        // Every message uses chat "g" and sender "s"; only the id and time vary.
        MessagesTableHelper.insertMessagesInfo(context,
                Collections.singletonList(new Message(id, "g", "s", time, "u", false, false)), "g");
    }

    static Cursor messages(Context context) {
        return MessagesTableHelper.getAllMessagesInfoByChatId(context, "g");
    }

    /**
     * Read when the test instance is built, before setUp changes it, so tearDown can put it back.
     */
    private final TimeZone zone_ = TimeZone.getDefault();

    @Before
    public void setUp() {
        // A device in a zone half an hour off the hour
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone_);
    }

    @Test
    public void messagesAreGroupedByDayAndFollowTheTable() throws Exception {
        Host.reset();
        Context context = Host.app();
        String today = context.getString(R.string.chat_date_today);
        add(context, "a1", EARLIER);
        add(context, "a2", EARLIER + 60000);
        MessagesGroupManager manager = new MessagesGroupManager(context);
        manager.init(messages(context));
        List<String> rows = rows(manager.getCurrentGroupedAdapter());
        // An empty today group waits for new messages
        assertEquals(Arrays.asList("a1", "a2", today), rows.subList(1, 4));
        assertNotEquals(today, rows.get(0));
        // The cursor still matches what the manager grouped, so new data is allowed.
        assertTrue(manager.isAllowedForNewData(messages(context)));
        // A voice message not loaded yet has played for 00:00
        UsersTableHelper.insertOrUpdateUsersInfoIntoDataBase(context,
                Collections.singletonList(new User("s", "pal", "", "", "", null, null, false, false)));
        // Position 1 is a1, the first message under its header.
        ChatMessageView row = (ChatMessageView) manager.getCurrentGroupedAdapter().getView(1, null, new ListView(context));
        assertEquals("00:00", row.getCurrentPlayTimeView().getText().toString());

        MessagesTableHelper.deleteMessage(context, "a2");
        add(context, "b1", NOW);
        // The table changed underneath the manager, so the new cursor is not allowed as plain new
        // data.
        assertFalse(manager.isAllowedForNewData(messages(context)));
        manager.swapCursor(messages(context));
        // a2 is gone and b1 now sits under the today header; rows.get(0) is still the earlier
        // day's header.
        assertEquals(Arrays.asList(rows.get(0), "a1", today, "b1"), rows(manager.getCurrentGroupedAdapter()));
        // Rebuilding from the same cursor gives the same rows as swapping it in.
        manager.init(messages(context));
        assertEquals(Arrays.asList(rows.get(0), "a1", today, "b1"), rows(manager.getCurrentGroupedAdapter()));

        // A day left with no messages loses its header
        MessagesTableHelper.deleteMessage(context, "a1");
        manager.swapCursor(messages(context));
        assertEquals(Arrays.asList(today, "b1"), rows(manager.getCurrentGroupedAdapter()));
    }
}
