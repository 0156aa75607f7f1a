/*
 * Builds a list adapter that shows a chat's voice messages grouped under one date header per day,
 * and plays them through one shared MediaPlayerAdapter. init reads a cursor into a MergeAdapter of
 * alternating header views and per-day MessagesAdapter lists. Each MessagesAdapter constructor
 * stores its backing list in daysWithChatActivity_, and each header is kept in dateHeaders_.
 * swapCursor later edits those same lists in place and shows or hides headers. isAllowedForNewData
 * reports whether a cursor holds only days and message ids that are already known. Each row's play
 * button moves a per-view playback listener onto the media adapter before it starts or pauses
 * playback.
 */
package com.dorbetor.megafleet;

import android.content.Context;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.commonsware.cwac.merge.MergeAdapter;
import com.dorbetor.megafleet.activities.adapters.MediaPlayerAdapter;
import com.dorbetor.megafleet.android.view.ChatMessageView;
import com.dorbetor.megafleet.content.database.MessagesTableHelper;
import com.dorbetor.megafleet.java.models.Message;
import com.dorbetor.megafleet.mfhttp.MFHttpLocalRequestsManager;
import com.dorbetor.megafleet.mfhttp.MFHttpRequestResult;
import com.dorbetor.megafleet.mfhttp.MFHttpUtils;
import com.dorbetor.megafleet.mfhttp.webapi.ChangeMessageStatusMFHttpRequest;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Holds state from init onward, so swapCursor and isAllowedForNewData do nothing useful until init
 * has run once.
 */
public class MessagesGroupManager {

    private static final String TAG = "MegaFleet - " + MessagesGroupManager.class.getName();
    /**
     * KK is the hour in am/pm from 00 to 11, so a message sent at 13:05 shows as "01:05PM", and
     * noon shows as "00:00PM".
     */
    private static final SimpleDateFormat SENT_TIME_FORMAT = new SimpleDateFormat("KK:mma", Locale.US);
    /**
     * Formats a length in milliseconds as minutes and seconds: 75000 ms becomes "01:15". The
     * minutes field wraps at an hour, so 3700000 ms also shows "01:40".
     */
    private static final SimpleDateFormat PLAY_TIME_FORMAT = new SimpleDateFormat("mm:ss", Locale.US);
    static {
        // Durations are formatted as times from the epoch, so in UTC: a zone half an hour off the
        // hour would add its 30 minutes.
        PLAY_TIME_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Used to inflate header views, read string resources and build each day's adapter.
     */
    private Context context_;
    /**
     * One instance serves every day adapter built by this manager, so at most the one message it
     * tracks is shown as playing.
     */
    private MediaPlayerAdapter mediaPlayerAdapter_;

    /**
     * Rebuilt by each init. Its order is header view, then that day's message adapter, day after
     * day, with an optional empty "today" pair at the end.
     */
    private MergeAdapter groupedAdapter_;
    /**
     * Maps a day number to the very list object that backs that day's MessagesAdapter. Changing a
     * list here changes what the ListView shows once the adapter is notified. Entries are added
     * only by the MessagesAdapter constructor.
     */
    private TreeMap<Integer, List<Message>> daysWithChatActivity_ = new TreeMap<Integer, List<Message>>();
    /**
     * Maps a day number to its header view, so swapCursor can hide or show a day's header through
     * MergeAdapter.setActive.
     */
    private TreeMap<Integer, View> dateHeaders_ = new TreeMap<Integer, View>();

    public MessagesGroupManager(Context context) {
        context_ = context;
        mediaPlayerAdapter_ = new MediaPlayerAdapter(context);
    }

    /**
     * Discards all earlier adapters and maps and rebuilds them from the cursor, then closes the
     * cursor, so callers must not use it afterwards. A new group starts whenever a row's day
     * differs from the row before it, so rows should come ordered by day. A day that shows up in
     * two separate runs gets two headers, and the later one replaces the map entries.
     */
    public void init(Cursor messagesCursor) {
        groupedAdapter_ = new MergeAdapter();
        daysWithChatActivity_ = new TreeMap<Integer, List<Message>>();
        dateHeaders_ = new TreeMap<Integer, View>();
        // 0 stands for "no day yet", so the first row starts a group unless its own day number is
        // 0.
        int currentDayNumber = 0;
        ArrayList<Message> messagesGroup = new ArrayList<Message>();

        if (messagesCursor.moveToFirst()) {
            do {
                long messageCreationTime = messagesCursor.
                        getLong(messagesCursor.getColumnIndex("message_create_date_time"));
                // Flushing the finished day's adapter before adding the new header keeps the merge
                // order as header, then messages.
                if (TimeConverter.getDayNumber(messageCreationTime) != currentDayNumber) {
                    if (messagesGroup.size() != 0) {
                        // The constructor also records messagesGroup in daysWithChatActivity_
                        // under currentDayNumber.
                        groupedAdapter_.addAdapter(new MessagesAdapter(context_, messagesGroup, currentDayNumber));
                    }
                    String dateHeadText = getMessegeDateHeader(messageCreationTime);
                    View dateHeader = getDateHeaderLayout(dateHeadText);
                    groupedAdapter_.addView(dateHeader);
                    dateHeaders_.put(TimeConverter.getDayNumber(messageCreationTime), dateHeader);
                    // A fresh list is needed because the old one now backs the adapter just added
                    // and must not receive the next day's rows.
                    messagesGroup = new ArrayList<Message>();
                    currentDayNumber = TimeConverter.getDayNumber(messageCreationTime);

                }

                // Only an is_read value of exactly 1 counts as read. Any other integer is unread.
                messagesGroup.add(new Message(
                        messagesCursor.getString(messagesCursor.
                                getColumnIndex("message_id")),
                        messagesCursor.getString(messagesCursor.
                                getColumnIndex("message_chat_id")),
                        messagesCursor.getString(messagesCursor.
                                getColumnIndex("message_sender_id")),
                        messageCreationTime,
                        messagesCursor.getString(messagesCursor.
                                getColumnIndex("message_file_url")),
                        false, messagesCursor.getInt(messagesCursor.
                        getColumnIndex("is_read")) == 1));
            } while (messagesCursor.moveToNext());

            // The last day never meets a day change inside the loop, so its group is flushed here.
            if (messagesGroup.size() != 0) {
                groupedAdapter_.addAdapter(new MessagesAdapter(context_, messagesGroup, currentDayNumber));
            }

            // lastEntry is the highest day number added by the MessagesAdapter constructors above.
            // If today has no messages yet, an empty today group is appended for swapCursor to
            // fill. For example, messages on days 10 and 12 with today as 13 give headers 10, 12
            // and an empty today.
            int currentDateDay = TimeConverter.getDayNumber(System.currentTimeMillis());
            if (daysWithChatActivity_.lastEntry().getKey() != currentDateDay) {
                View currentDateHeader = getDateHeaderLayout(context_.getString(R.string.chat_date_today));
                // The false argument adds the header as a non-enabled row, so it cannot be
                // selected like a message.
                groupedAdapter_.addView(currentDateHeader, false);
                groupedAdapter_.addAdapter(new MessagesAdapter(context_, new ArrayList<Message>(), currentDateDay));
                dateHeaders_.put(currentDateDay, currentDateHeader);
            }

        } else {
            // With no messages at all, only today's header and an empty adapter exist, and the
            // header is also made inactive so nothing shows until swapCursor finds messages.
            int currentDateDay = TimeConverter.getDayNumber(System.currentTimeMillis());
            View currentDateHeader = getDateHeaderLayout(context_.getString(R.string.chat_date_today));
            groupedAdapter_.addView(currentDateHeader, false);
            groupedAdapter_.setActive(currentDateHeader, false);
            groupedAdapter_.addAdapter(new MessagesAdapter(context_, new ArrayList<Message>(), currentDateDay));
            dateHeaders_.put(currentDateDay, currentDateHeader);
        }

        messagesCursor.close();
    }

    public MergeAdapter getCurrentGroupedAdapter() {
        return groupedAdapter_;
    }

    /**
     * Merges a newer cursor into the lists built by init instead of rebuilding the adapters. It
     * adds new ids, replaces rows with known ids and drops rows whose ids are gone, then shows or
     * hides each header. Unlike init it leaves the cursor open.
     */
    public void swapCursor(Cursor messagesCursor) {
        if (groupedAdapter_ != null) {
            // 0 again stands for "no day yet", so the first row always switches daysMessages to a
            // known day list.
            int currentDateIndex = 0;
            List<Message> daysMessages = new ArrayList<Message>();
            List<String> cursorMessagesIdList = new ArrayList<String>();
            // Records every day seen in the cursor, so days missing from it can be emptied after
            // the loop.
            TreeSet<Integer> daysWithChatNumbers = new TreeSet<Integer>();

            if (messagesCursor.moveToFirst()) {

                do {
                    long messageCreationTime = messagesCursor.
                            getLong(messagesCursor.getColumnIndex("message_create_date_time"));
                    if (TimeConverter.getDayNumber(messageCreationTime) != currentDateIndex) {
                        // Messages that belong to the day just finished but whose ids are not in
                        // the cursor are pruned. cursorMessagesIdList collects ids for the whole
                        // cursor, not one day, so an id only has to appear somewhere in the cursor
                        // to be kept.
                        if (cursorMessagesIdList.size() != 0) {
                            // Matches are gathered first and removed afterwards, because removing
                            // from daysMessages inside the for-each would throw
                            // ConcurrentModificationException.
                            List<Message> messegesForRemoving = new ArrayList<Message>();

                            for (Message messegeObj : daysMessages) {
                                if (!cursorMessagesIdList.contains(messegeObj.getMessageId())) {
                                    messegesForRemoving.add(messegeObj);
                                }
                            }

                            if (messegesForRemoving.size() != 0) {
                                for (Message object : messegesForRemoving) {
                                    daysMessages.remove(object);
                                }
                            }

                            if (daysMessages.size() == 0) {
                                // A day left with no messages has its header hidden, so no empty
                                // date shows.
                                groupedAdapter_.setActive(dateHeaders_.get(currentDateIndex), false);
                            }
                        }
                        currentDateIndex = TimeConverter.getDayNumber(messageCreationTime);
                        daysWithChatNumbers.add(currentDateIndex);
                        // Switches to the list that backs the day's adapter, so the adds and
                        // replacements below change the rows on screen. isAllowedForNewData
                        // returns false when a cursor day has no header.
                        daysMessages = daysWithChatActivity_.get(currentDateIndex);
                    }

                    String messageId = messagesCursor.
                            getString(messagesCursor.getColumnIndex("message_id"));
                    // Ids build up across the whole cursor and feed both pruning passes.
                    cursorMessagesIdList.add(messageId);

                    Message messageToListUpdate = new Message(
                            messagesCursor.getString(messagesCursor.
                                    getColumnIndex("message_id")),
                            messagesCursor.getString(messagesCursor.
                                    getColumnIndex("message_chat_id")),
                            messagesCursor.getString(messagesCursor.
                                    getColumnIndex("message_sender_id")),
                            messageCreationTime,
                            messagesCursor.getString(messagesCursor.
                                    getColumnIndex("message_file_url")),
                            false, messagesCursor.getInt(messagesCursor.
                            getColumnIndex("is_read")) == 1);

                    // A new id is added at the end of its day's list. A known id is replaced at
                    // the same index, so the day's order holds while fields such as the read state
                    // refresh. For example, if id "b" at index 1 becomes read, index 1 now holds
                    // the new read copy.
                    if (!containMessageWithId(daysMessages, messageId)) {
                        daysMessages.add(messageToListUpdate);
                    } else {
                        Message messegeObj = getMessageFromListById(daysMessages, messageId);
                        int index = daysMessages.indexOf(messegeObj);
                        messegeObj = messageToListUpdate;
                        daysMessages.set(index, messegeObj);
                    }

                } while (messagesCursor.moveToNext());

                // Prunes the last day, which never reaches the day-change branch inside the loop.
                if (cursorMessagesIdList.size() != 0) {
                    List<Message> messegesForRemoving = new ArrayList<Message>();

                    for (Message messegeObj : daysMessages) {
                        if (!cursorMessagesIdList.contains(messegeObj.getMessageId())) {
                            messegesForRemoving.add(messegeObj);
                        }
                    }

                    if (messegesForRemoving.size() != 0) {
                        for (Message object : messegesForRemoving) {
                            daysMessages.remove(object);
                        }
                    }

                    if (daysMessages.size() == 0) {
                        groupedAdapter_.setActive(dateHeaders_.get(currentDateIndex), false);
                    }
                }

                // Days absent from the cursor are cleared and their headers hidden. Days present
                // get their headers shown again, which undoes any earlier hiding. A day present in
                // the cursor cannot be empty here, since its own rows were just added.
                for (Map.Entry<Integer, List<Message>> integerListEntry : daysWithChatActivity_.entrySet()) {
                    if (!daysWithChatNumbers.contains(integerListEntry.getKey())) {
                        integerListEntry.getValue().clear();
                        groupedAdapter_.setActive(dateHeaders_.get(integerListEntry.getKey()), false);
                    } else {
                        groupedAdapter_.setActive(dateHeaders_.get(integerListEntry.getKey()), true);
                    }
                }

            } else {
                // An empty cursor empties every day and hides every header, including today's.
                for (Map.Entry<Integer, List<Message>> integerListEntry : daysWithChatActivity_.entrySet()) {
                    integerListEntry.getValue().clear();
                    groupedAdapter_.setActive(dateHeaders_.get(integerListEntry.getKey()), false);
                }
            }

            // One notification after all list edits refreshes the merged list, because the day
            // lists were changed directly rather than through each ArrayAdapter.
            groupedAdapter_.notifyDataSetChanged();
        }
    }

    /**
     * Returns true only after init, and only when every cursor row falls on a day that has a
     * header and has an id already in that day's list. An empty cursor after init returns true.
     * Known rows on day 10 with ids a and b give true, and adding a row with a new id c gives
     * false. The cursor is left open and moved.
     */
    public boolean isAllowedForNewData(Cursor messagesCursor) {
        boolean isAllowedForNewData = false;
        if (groupedAdapter_ != null) {
            isAllowedForNewData = true;
            int currentDateIndex = 0;
            List<Message> daysMessages = new ArrayList<Message>();

            if (messagesCursor.moveToFirst()) {

                do {
                    long messageCreationTime = messagesCursor.
                            getLong(messagesCursor.getColumnIndex("message_create_date_time"));
                    if (TimeConverter.getDayNumber(messageCreationTime) != currentDateIndex) {

                        // A day without a header has no adapter, so swapCursor could not place its
                        // rows.
                        if (dateHeaders_.get(TimeConverter.getDayNumber(messageCreationTime)) == null) {
                            isAllowedForNewData = false;
                            break;
                        }

                        currentDateIndex = TimeConverter.getDayNumber(messageCreationTime);
                        // The list may be null for a day with a header but no adapter entry.
                        // containMessageWithId then reports false and the method returns false.
                        daysMessages = daysWithChatActivity_.get(TimeConverter.getDayNumber(messageCreationTime));
                    }

                    String messageId = messagesCursor.
                            getString(messagesCursor.getColumnIndex("message_id"));

                    if (!containMessageWithId(daysMessages, messageId)) {
                        isAllowedForNewData = false;
                        break;
                    }

                } while (messagesCursor.moveToNext());
            }
        }
        return isAllowedForNewData;
    }

    /**
     * Pauses only when a message is loaded, a listener is attached, and the loaded message id is
     * in messegesId. Otherwise nothing happens.
     */
    public void pausePlayingMessages(List<String> messegesId) {
        if (mediaPlayerAdapter_ != null) {
            if (mediaPlayerAdapter_.getCurrentPlayingMessage() != null) {
                if (mediaPlayerAdapter_.getCurrentVoiceMessagePlaybackListener() != null) {
                    if (messegesId.contains(mediaPlayerAdapter_.getCurrentPlayingMessage())) {
                        mediaPlayerAdapter_.pausePlayingVoiceMessage(mediaPlayerAdapter_.getCurrentPlayingMessage());
                    }
                }
            }
        }
    }

    /**
     * Returns the first message whose id matches, or null when none does. With duplicate ids,
     * later copies are never found.
     */
    private static Message getMessageFromListById(List<Message> messages, String id) {
        for (Message message : messages) {
            if (message.getMessageId().equals(id)) {
                return message;
            }
        }
        return null;
    }

    /**
     * Picks the header text. A day matching both today's day number and year shows the "today"
     * string. A date in another year shows its year, and any other date this year shows without
     * one.
     */
    private String getMessegeDateHeader(long messageDate) {
        String messagesDate;
        if (TimeConverter.getDayNumber(messageDate) == TimeConverter.getDayNumber(System.currentTimeMillis())
                && TimeConverter.getYear(messageDate) == TimeConverter.getYear(System.currentTimeMillis())) {
            messagesDate = context_.getString(R.string.chat_date_today);
        } else {
            if (TimeConverter.getYear(messageDate) != TimeConverter.getYear(System.currentTimeMillis())) {
                messagesDate = TimeConverter.getMessagesDateWithYear(messageDate);
            } else {
                messagesDate = TimeConverter.getMessagesDate(messageDate);
            }
        }
        return messagesDate;
    }

    /**
     * Inflates with no parent, so the MergeAdapter decides the header's layout. An empty or null
     * date leaves the layout's own text in place.
     */
    private View getDateHeaderLayout(String date) {
        LayoutInflater inflater = LayoutInflater.from(context_);
        TextView dateHeaderLayout = (TextView) inflater.inflate(R.layout.item_messages_date, null, false);

        if (!TextUtils.isEmpty(date)) {
            dateHeaderLayout.setText(date);
        }

        return dateHeaderLayout;
    }

    /**
     * A null list counts as not containing the id, so callers can pass the result of a map lookup
     * directly.
     */
    private boolean containMessageWithId(List<Message> messageList, String messageId) {
        if (messageList != null) {
            for (Message message : messageList) {
                if (message.getMessageId().equals(messageId)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * One adapter per day. Its backing list is the same object stored in daysWithChatActivity_, so
     * outer methods edit its contents directly.
     */
    private class MessagesAdapter extends ArrayAdapter<Message> {

        /**
         * The two view types keep ListView recycling apart for the user's own messages and other
         * users' messages, so a reused view has the right side's initView setup.
         */
        private static final int YOUR_MESSAGE_TYPE = 0;
        private static final int ANOTHER_USER_MESSAGE_TYPE = 1;

        private Map<ChatMessageView, MediaPlayerAdapter.VoiceMessagePlaybackListener> playbackListenersList_
                = new HashMap<ChatMessageView, MediaPlayerAdapter.VoiceMessagePlaybackListener>();

        public MessagesAdapter(Context context, List<Message> messageList, int dayNumber) {
            super(context, R.layout.item_chat_message, messageList);
            // A second adapter for the same day replaces the map entry, and only the newest list
            // then receives swapCursor edits.
            daysWithChatActivity_.put(dayNumber, messageList);

        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            final Message item = getItem(position);
            final String authUserId = AuthorizedUserManager.getInstance(getContext()).getId();
            // A message is the user's own when its sender id equals the authorized user's id.
            return authUserId.equals(item.getSenderId()) ? YOUR_MESSAGE_TYPE : ANOTHER_USER_MESSAGE_TYPE;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final Message item = getItem(position);
            final int type = getItemViewType(position);

            // initView runs only when a view is created. A recycled view keeps its first setup,
            // and everything below is rebound on every call.
            if (convertView == null) {
                convertView = new ChatMessageView(getContext());
                switch (type) {
                    case YOUR_MESSAGE_TYPE: {
                        ((ChatMessageView) convertView).
                                initView(AuthorizedUserManager.getInstance(getContext()).getId());
                        break;
                    }
                    case ANOTHER_USER_MESSAGE_TYPE: {
                        ((ChatMessageView) convertView).initView(item.getSenderId());
                        break;
                    }
                }
            }
            // Bind the (possibly reused) view to the current message
            ((ChatMessageView) convertView).setMessageId(item.getMessageId());

            // Read messages get the normal border. Unread messages get the bold border of the
            // matching side.
            if (item.isRead()) {
                switch (type) {
                    case YOUR_MESSAGE_TYPE: {
                        ((ChatMessageView) convertView).getMessageContent().setBackgroundResource(R.drawable.bg_your_message_border);
                        break;
                    }
                    case ANOTHER_USER_MESSAGE_TYPE: {
                        ((ChatMessageView) convertView).getMessageContent().setBackgroundResource(R.drawable.bg_other_user_chat_message_border);
                        break;
                    }
                }
            } else {
                switch (type) {
                    case YOUR_MESSAGE_TYPE: {
                        ((ChatMessageView) convertView).getMessageContent().setBackgroundResource(R.drawable.bg_your_message_bold_border);
                        break;
                    }
                    case ANOTHER_USER_MESSAGE_TYPE: {
                        ((ChatMessageView) convertView).getMessageContent().setBackgroundResource(R.drawable.bg_other_user_chat_message_bold_border);
                        break;
                    }
                }
            }

            // Padding is set again after setBackgroundResource, because a background drawable can
            // replace the view's padding with its own.
            int paddingSize = (int) getContext().getResources().getDimension(R.dimen.message_content_padding);
            ((ChatMessageView) convertView).getMessageContent().setPadding(paddingSize, paddingSize, paddingSize, paddingSize);

            // An empty file url marks a message still being sent. The row shows the "sending" text
            // and measures the file of the id stored under "currentMessageId" in shared
            // preferences, which defaults to 0.
            if (TextUtils.isEmpty(item.getFileUrl())) {
                ((ChatMessageView) convertView).getSentTimeView().setText(getContext().getString(R.string.chat_sending_message));
                String currentId = String.valueOf((PreferenceManager.getDefaultSharedPreferences(getContext())).getLong("currentMessageId", 0));
                String filePath = MessagesTableHelper.getMessageFile(getContext(), currentId).getPath();
                setupUi((ChatMessageView) convertView, item, filePath);
            } else {
                String formattedSentTime = SENT_TIME_FORMAT.format(new Date(item.getCreationTime()));
                ((ChatMessageView) convertView).getSentTimeView().setText(formattedSentTime);

                // The file is not stored locally yet, so the play button is dimmed, unclickable
                // and set to the play icon, and the total time shows the loading text.
                if (!MessagesTableHelper.fileExists(getContext(), item.getMessageId())) {
                    ((ChatMessageView) convertView).getPlayButtonView().setAlpha(0.35f);
                    ((ChatMessageView) convertView).getPlayButtonView().setClickable(false);
                    ((ChatMessageView) convertView).getPlayButtonView().setImageResource(R.drawable.img_chat_play_button);
                    ((ChatMessageView) convertView).getTotalPlayTimeView().setText(getContext().getString(R.string.chat_loading_message));
                    ((ChatMessageView) convertView).getPlaybackProgressView().setProgress(0);

                    // Date(0) in UTC formats as "00:00".
                    String formattedCurrentPlayTime = PLAY_TIME_FORMAT.format(new Date(0));
                    ((ChatMessageView) convertView).getCurrentPlayTimeView().setText(formattedCurrentPlayTime);
                } else {
                    ((ChatMessageView) convertView).getPlayButtonView().setAlpha(1f);
                    ((ChatMessageView) convertView).getPlayButtonView().setClickable(true);
                    // Once the file exists the button is enabled and setupUi reads the real
                    // duration from it.
                    String filePath = MessagesTableHelper.getMessageFile(getContext(), item.getMessageId()).getPath();
                    setupUi((ChatMessageView) convertView, item, filePath);
                }

            }
            ((ChatMessageView) convertView).adaptToListViewChoiceMode(((ListView) parent).getChoiceMode());
            // Returned in both branches. Either the reused view or the new one is rebound to this
            // item.
            return convertView;
        }

        /**
         * Builds callbacks tied to one row view. Each callback acts only when the event's id
         * matches the message the view shows at that moment, so a recycled view that now shows
         * another message ignores the events.
         */
        private MediaPlayerAdapter.VoiceMessagePlaybackListener createVoiceMessagePlaybackListener(ChatMessageView view) {
            if (view == null) {
                return null;
            }
            return new MediaPlayerAdapter.VoiceMessagePlaybackListener() {
                @Override
                public void onStopped(String messageId) {

                    if (messageId.equals(view.getMessageId())) {
                        // Stopping resets the row to "00:00", zero progress and the play icon.
                        String formattedCurrentPlayTime = PLAY_TIME_FORMAT.format(new Date(0));
                        view.getCurrentPlayTimeView().setText(formattedCurrentPlayTime);
                        view.getPlaybackProgressView().setProgress(0);
                        view.getPlayButtonView().setImageResource(R.drawable.img_chat_play_button);
                    }
                }

                @Override
                public void onStarted(String messageId) {

                    if (messageId.equals(view.getMessageId())) {
                        view.getPlayButtonView().setImageResource(R.drawable.img_chat_pause_button);
                    }
                }

                @Override
                public void onProgress(String messageId, int elapsedTime, int totalTime) {

                    if (messageId.equals(view.getMessageId())) {
                        // The progress bar's max is the duration in milliseconds, set in setupUi,
                        // so elapsed milliseconds map straight onto it. For example, 30000 ms
                        // shows "00:30".
                        String formattedCurrentPlayTime = PLAY_TIME_FORMAT.format(new Date(elapsedTime));
                        view.getCurrentPlayTimeView().setText(formattedCurrentPlayTime);
                        view.getPlaybackProgressView().setProgress(elapsedTime);
                    }
                }

                @Override
                public void onPaused(String messageId, int elapsedTime, int totalTime) {

                    if (messageId.equals(view.getMessageId())) {
                        view.getPlayButtonView().setImageResource(R.drawable.img_chat_play_button);
                    }
                }

                @Override
                public View getView() {
                    // Lets setupUi and the click handler tell whether the current listener already
                    // belongs to a given row.
                    return view;
                }
            };
        }

        /**
         * Measures the file's duration with a throwaway MediaPlayer prepared on the calling thread
         * each time a row is bound. It then shows saved progress, moves playback callbacks to this
         * view when its message is playing, and installs the play and pause click handler.
         */
        private void setupUi(final ChatMessageView itemView, final Message message, final String filePath) {

            MediaPlayer mediaPlayer = new MediaPlayer();

            // Stays 0 when the file cannot be read, which gives a progress max of 0 and a total
            // time of "00:00".
            int totalPlayTimeInMilis = 0;
            try {
                mediaPlayer.reset();
                mediaPlayer.setDataSource(filePath);
                mediaPlayer.prepare();
                totalPlayTimeInMilis = mediaPlayer.getDuration();
                mediaPlayer.release();
            } catch (IllegalStateException e) {
                // A bad state transition is rethrown wrapped. An IOException is only logged, and
                // binding goes on with a duration of 0.
                throw new IllegalStateException("Wrong transition between MediaPlayer's states!", e);
            } catch (IOException e) {
                mediaPlayer.release();
                Log.e(TAG, e.getMessage());
            }

            itemView.getPlaybackProgressView().setMax(totalPlayTimeInMilis);
            String formattedTotalPlayTime = PLAY_TIME_FORMAT.format(new Date(totalPlayTimeInMilis));
            itemView.getTotalPlayTimeView().setText(formattedTotalPlayTime);

            int currentPlayTimeInMilis = 0;
            // The media adapter returns null when it holds no elapsed time for the message, and
            // progress then starts at 0.
            if (mediaPlayerAdapter_.getMessageElapsedTime(message.getMessageId()) != null) {
                currentPlayTimeInMilis = mediaPlayerAdapter_.getMessageElapsedTime(message.getMessageId());
            }

            // The pause icon shows only while this exact message is playing.
            if (mediaPlayerAdapter_.isPlaying()
                    && message.getMessageId().equals(mediaPlayerAdapter_.getCurrentPlayingMessage())) {

                itemView.getPlayButtonView().setImageResource(R.drawable.img_chat_pause_button);

                // The playing message's listener still belongs to another view, so the row was
                // bound to a new view. The old view gets onStopped, which resets it only if it
                // still shows this id, and callbacks move to this view.
                if (!mediaPlayerAdapter_.getCurrentVoiceMessagePlaybackListener().getView().equals(itemView)) {

                    if (mediaPlayerAdapter_.getCurrentVoiceMessagePlaybackListener() != null) {
                        mediaPlayerAdapter_.getCurrentVoiceMessagePlaybackListener()
                                .onStopped(message.getMessageId());
                    }

                    // Listeners are cached per view, so rebinding a view reuses its listener
                    // instead of making a new one.
                    if (playbackListenersList_.get(itemView) != null) {
                        mediaPlayerAdapter_.setVoiceMessagePlaybackListener(playbackListenersList_.get(itemView));
                    } else {
                        MediaPlayerAdapter.VoiceMessagePlaybackListener listener = createVoiceMessagePlaybackListener(itemView);
                        playbackListenersList_.put(itemView, listener);
                        mediaPlayerAdapter_.setVoiceMessagePlaybackListener(listener);
                    }
                }

            } else {
                itemView.getPlayButtonView().setImageResource(R.drawable.img_chat_play_button);
            }
            // Restores the saved position, so a row scrolled off and back shows where playback
            // stopped.
            itemView.getPlaybackProgressView().setProgress(currentPlayTimeInMilis);
            String formattedCurrentPlayTime = PLAY_TIME_FORMAT.format(new Date(currentPlayTimeInMilis));
            itemView.getCurrentPlayTimeView().setText(formattedCurrentPlayTime);

            // Each tap marks the message read, moves callbacks to this row, then toggles playback.
            itemView.getPlayButtonView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    markMessageAsRead();
                    // When another view holds the listener, whatever is loaded is paused first and
                    // the listener moves to this view. With no listener yet, this view's listener
                    // is simply attached.
                    if (mediaPlayerAdapter_.getCurrentVoiceMessagePlaybackListener() != null) {
                        if (!mediaPlayerAdapter_.getCurrentVoiceMessagePlaybackListener()
                                .getView().equals(itemView)) {
                            if (mediaPlayerAdapter_.getCurrentVoiceMessagePlaybackListener() != null) {
                                mediaPlayerAdapter_.pausePlayingVoiceMessage(mediaPlayerAdapter_.getCurrentPlayingMessage());
                            }
                            if (playbackListenersList_.get(itemView) != null) {
                                mediaPlayerAdapter_.setVoiceMessagePlaybackListener(playbackListenersList_.get(itemView));
                            } else {
                                MediaPlayerAdapter.VoiceMessagePlaybackListener listener = createVoiceMessagePlaybackListener(itemView);
                                playbackListenersList_.put(itemView, listener);
                                mediaPlayerAdapter_.setVoiceMessagePlaybackListener(listener);
                            }
                        }
                    } else {
                        if (playbackListenersList_.get(itemView) != null) {
                            mediaPlayerAdapter_.setVoiceMessagePlaybackListener(playbackListenersList_.get(itemView));
                        } else {
                            MediaPlayerAdapter.VoiceMessagePlaybackListener listener = createVoiceMessagePlaybackListener(itemView);
                            playbackListenersList_.put(itemView, listener);
                            mediaPlayerAdapter_.setVoiceMessagePlaybackListener(listener);
                        }
                    }

                    // This message playing means the tap pauses it. Anything else, such as a
                    // paused message or one just stopped above, starts this message from its file
                    // path.
                    if (mediaPlayerAdapter_.isPlaying()
                            && message.getMessageId().equals(mediaPlayerAdapter_.getCurrentPlayingMessage())) {
                        mediaPlayerAdapter_.pausePlayingVoiceMessage(message.getMessageId());
                    } else {
                        mediaPlayerAdapter_.startPlayingVoiceMessage(message.getMessageId(), filePath);
                    }
                }

                // Acts only for unread messages from other users. It sends a status change
                // request, and only a successful reply for that request type marks the message
                // read and saves it to the messages table.
                private void markMessageAsRead() {
                    final String authUserId = AuthorizedUserManager.getInstance(getContext()).getId();
                    if (!authUserId.equals(message.getSenderId())) {
                        if (!message.isRead()) {
                            final MFHttpLocalRequestsManager requestManager_ = new MFHttpLocalRequestsManager(getContext());
                            requestManager_.setMFHttpRequestListener(new MFHttpLocalRequestsManager.MFHttpRequestListener() {
                                @Override
                                public void onRequestCompleted(String taskId, MFHttpRequestResult result) {
                                    switch (result.getOutcome()) {
                                        case Success:
                                            if (taskId.equals(ChangeMessageStatusMFHttpRequest.class.getName())) {
                                                message.setReadState(true);
                                                List<Message> messages = new ArrayList<Message>();
                                                messages.add(message);
                                                MessagesTableHelper.insertOrUpdateMessagesInfo(getContext(), messages, message.getChatId());
                                                // Observers are released only after a handled
                                                // success. Other outcomes fall through the switch
                                                // untouched.
                                                requestManager_.releaseObservers();
                                            }
                                            break;
                                    }
                                }
                            });

                            ChangeMessageStatusMFHttpRequest changeMessageRequestRequest = new ChangeMessageStatusMFHttpRequest(
                                    AuthorizedUserManager.getInstance(getContext()).getSecretToken(),
                                    message.getMessageId());

                            // Sent on the queue for short requests, and the result arrives in the
                            // listener set above.
                            requestManager_.startRequest(changeMessageRequestRequest, MFHttpUtils.HttpRequestsQueueType.ShortRequests);
                        }
                    }
                }
            });
        }
    }
}
