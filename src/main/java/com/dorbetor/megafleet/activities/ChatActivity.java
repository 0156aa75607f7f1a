/*
 * Shows the messages of one voice chat, records push-to-talk voice messages and deletes selected
 * messages. onCreate resolves the chat from the launch intent, either at once or after a
 * chat-creation broadcast, and setUpUi binds the views and the grouped adapter to it.
 * startChatHisltoryLoading then asks MessagesInfoUpdateService for the history. When that sync
 * completes, the activity starts polling every five seconds and starts a CursorLoader whose
 * results reach onLoadFinished. A touch on the talk button records to a file named by a local
 * message id that is kept in default shared preferences, and releasing it hands the file to
 * MessageFileProcessingService for upload.
 */
package com.dorbetor.megafleet.activities;

import android.app.LoaderManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.commonsware.cwac.merge.MergeAdapter;
import com.dorbetor.megafleet.MessagesGroupManager;
import com.dorbetor.megafleet.R;
import com.dorbetor.megafleet.content.database.ChatsTableHelper;
import com.dorbetor.megafleet.content.database.MegaFleetContentProvider;
import com.dorbetor.megafleet.content.database.MessagesTableHelper;
import com.dorbetor.megafleet.content.services.ChatsInfoUpdateService;
import com.dorbetor.megafleet.content.services.MegaFleetService;
import com.dorbetor.megafleet.content.services.MessageFileProcessingService;
import com.dorbetor.megafleet.content.services.MessagesInfoUpdateService;
import com.dorbetor.megafleet.java.models.Message;
import com.dorbetor.megafleet.java.models.VoiceChat;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ChatActivity extends MegaFleetActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Key in default shared preferences under which the last successfully recorded local message
     * id is kept; public so other code can read the same counter.
     */
    public static final String KEY_CURRENT_MESSAGE_ID = "currentMessageId";
    private static final String TAG = "MegaFleet - " + ChatActivity.class.getName();
    /**
     * Intent extra keys read back in onCreate; CHAT_ID_KEY instead names the chat id inside the
     * Bundle given to the loader.
     */
    private static final String USER_ID_ON_SERVER_KEY = "user_id_on_server_key";
    private static final String EXTRA_CHAT_ID = "EXTRA_CHAT_ID";
    private static final String CHAT_ID_KEY = "chat_id_key";
    /**
     * Used only to reset the chronometer text once a recording stops.
     */
    private static final SimpleDateFormat CHRONOMETR_TIME_FORMAT = new SimpleDateFormat("m:ss", Locale.US);
    /**
     * Polling period of 5 * 1000 = 5000 ms, used by both places that schedule
     * getMessagesHistoryTask_.
     */
    private static final int NEW_MESSAGES_UPDATE_RATE = 5 * 1000;
    /**
     * The only loader id accepted by the three LoaderCallbacks methods; any other id throws.
     */
    private static final int MESSAGES_LOADER_ID = 0;
    /**
     * Child indexes of the header and footer ViewFlippers: 0 shows normal viewing, 1 shows the
     * delete-mode controls.
     */
    private static final int HEADER_VIEW_MODE_VIEW_INDEX = 0;
    private static final int HEADER_DELETE_MODE_VIEW_INDEX = 1;
    private static final int FOOTER_VIEW_MODE_VIEW_INDEX = 0;
    private static final int FOOTER_DELETE_MODE_VIEW_INDEX = 1;
    private static final String LAUNCH_MODE_KEY = "launch_mode_key";
    private ListView messages_;
    private Button talkButton_;
    /**
     * Set only after MediaRecorder.start succeeds, so stopRecording can ignore a touch release
     * when nothing is recording.
     */
    private boolean isRecorderWorking_ = false;
    private Chronometer chronometer_;
    private MediaRecorder recorder_;
    private ViewFlipper header_;
    private ViewFlipper footer_;
    private TextView chatNameTextView_;
    private VoiceChat currentChat_;
    private MessagesGroupManager messagesGroupManager_;
    /**
     * Message count from the previous load, starting at 0, so the first non-empty load counts as
     * growth and scrolls to the bottom.
     */
    private int latestKnownMessagesCount_;
    private BroadcastReceiver messagesActionReciver_;
    private BroadcastReceiver chatActionReciver_;
    private File recordingAudioFile_;
    /**
     * Incremented before each recording and used as both the audio file name and the id sent for
     * upload; written to preferences only after a recording stops successfully.
     */
    private long currentMessageId_;
    private View progressBarPanel_;
    /**
     * Built inside the history-sync receiver, so it stays null until the first sync completion
     * broadcast arrives.
     */
    private Runnable getMessagesHistoryTask_;
    private ScheduledThreadPoolExecutor scheduledThreadPoolExecutor_;

    /**
     * Builds the intent for an existing chat, identified by its server-side id, in OpenChat mode.
     */
    public static Intent createOpenChatIntent(Context context, String chatIdOnServer) {
        Intent intent = new Intent(context, ChatActivity.class);
        intent.putExtra(LAUNCH_MODE_KEY, ChatActivityLaunchMode.OpenChat);
        intent.putExtra(EXTRA_CHAT_ID, chatIdOnServer);
        return intent;
    }

    /**
     * Builds the intent for a chat with a user, identified by the user's server-side id, in
     * NewChat mode; the chat is created if none exists yet.
     */
    public static Intent createNewChatIntent(Context context, String userIdOnServer) {
        Intent intent = new Intent(context, ChatActivity.class);
        intent.putExtra(LAUNCH_MODE_KEY, ChatActivityLaunchMode.NewChat);
        intent.putExtra(USER_ID_ON_SERVER_KEY, userIdOnServer);
        return intent;
    }

    /**
     * Resolves currentChat_ from the launch extras and builds the UI once it is known. Missing
     * extras, a missing launch mode or a missing id throws RuntimeException and ends the activity.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_chat);

        messages_ = (ListView) findViewById(R.id.messages_list);
        // The progress footer is created here and shown before any data arrives; hideProgress
        // removes it once a sync finishes or a network error is reported.
        progressBarPanel_ = getLayoutInflater().inflate(R.layout.progress_bar, null, false);
        showProgress();

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            ChatActivityLaunchMode launchMode = (ChatActivityLaunchMode) extras.getSerializable(LAUNCH_MODE_KEY);
            if (launchMode != null) {
                switch (launchMode) {
                    case NewChat:
                        String userId = extras.getString(USER_ID_ON_SERVER_KEY);
                        if (userId != null) {
                            // For NewChat, an already stored chat with this user is shown at once;
                            // otherwise the activity waits for the service to report the created
                            // chat.
                            currentChat_ = ChatsTableHelper.getChatByUserId(this, userId);
                            if (currentChat_ != null) {
                                setUpUi(currentChat_);
                            } else {
                                chatActionReciver_ = new BroadcastReceiver() {
                                    @Override
                                    public void onReceive(Context context, Intent intent) {
                                        // Broadcasts without a chat id, and ids not yet found in
                                        // the table, leave the receiver registered so a later
                                        // broadcast can still succeed.
                                        if (intent.getAction().equals(ChatsInfoUpdateService.NEW_CHAT_CREATED_ACTION)) {
                                            String chatId = ChatsInfoUpdateService.getMessage(intent);
                                            if (chatId == null) {
                                                return;
                                            }
                                            currentChat_ = ChatsTableHelper.getVoiceChatByIdOnServer(ChatActivity.this, chatId);
                                            if (currentChat_ != null) {
                                                setUpUi(currentChat_);
                                                // The receiver unregisters itself once the chat is
                                                // found. History loading starts here because
                                                // onResume already ran while currentChat_ was null
                                                // and so loaded nothing.
                                                LocalBroadcastManager.getInstance(ChatActivity.this).unregisterReceiver(chatActionReciver_);
                                                startChatHisltoryLoading();
                                            }
                                        }
                                    }
                                };
                                LocalBroadcastManager.getInstance(this).registerReceiver(chatActionReciver_,
                                        new IntentFilter(ChatsInfoUpdateService.NEW_CHAT_CREATED_ACTION));
                                startService(ChatsInfoUpdateService.createCreateOrUpdateChatIntent(this, userId));
                            }
                        } else throw new RuntimeException("User Id is not provided");
                        break;
                    case OpenChat:
                        String chatId = extras.getString(EXTRA_CHAT_ID);
                        if (chatId != null) {
                            // OpenChat does not start loading here; onResume, which always follows
                            // onCreate, calls startChatHisltoryLoading once currentChat_ is set.
                            currentChat_ = ChatsTableHelper.getVoiceChatByIdOnServer(this, chatId);
                            if (currentChat_ != null) {
                                setUpUi(currentChat_);
                            }
                        } else throw new RuntimeException("Chat Id is not provided");
                        break;
                }
            } else throw new RuntimeException("Launch mode is not provided");
        } else throw new RuntimeException("Data is not provided");
    }

    @Override
    protected void onPause() {
        // shutdownNow cancels the polling task and interrupts it if it is running, and purge drops
        // the cancelled task from the queue.
        if (scheduledThreadPoolExecutor_ != null) {
            scheduledThreadPoolExecutor_.shutdownNow();
            scheduledThreadPoolExecutor_.purge();
        }
        if (chatActionReciver_ != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(chatActionReciver_);
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(messagesActionReciver_);

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A chat still being created is waited for again, since onPause unregistered its receiver.
        if (chatActionReciver_ != null && currentChat_ == null) {
            LocalBroadcastManager.getInstance(this).registerReceiver(chatActionReciver_,
                    new IntentFilter(ChatsInfoUpdateService.NEW_CHAT_CREATED_ACTION));
        }
        // Does nothing while currentChat_ is still null, for example while a new chat is being
        // created.
        startChatHisltoryLoading();
        // Polling is restarted only when an executor exists and was shut down, which means a sync
        // already completed before the pause; on the first resume it is null and polling waits for
        // the sync receiver.
        if (scheduledThreadPoolExecutor_ != null && scheduledThreadPoolExecutor_.isShutdown()) {
            scheduledThreadPoolExecutor_ = new ScheduledThreadPoolExecutor(1);
            scheduledThreadPoolExecutor_.scheduleAtFixedRate(getMessagesHistoryTask_, 0, NEW_MESSAGES_UPDATE_RATE,
                    TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Enters delete mode by clearing earlier choices, allowing multiple checked rows and flipping
     * the header and footer to their delete children; notifyDataSetChanged redraws the rows in the
     * new mode.
     */
    public void onEditClicked(View v) {
        messages_.clearChoices();
        messages_.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        header_.setDisplayedChild(HEADER_DELETE_MODE_VIEW_INDEX);
        footer_.setDisplayedChild(FOOTER_DELETE_MODE_VIEW_INDEX);
        messages_.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        messagesGroupManager_.getCurrentGroupedAdapter().notifyDataSetChanged();
    }

    public void onCancelClicked(View v) {
        exitEditingMode();
    }

    public void onBackClick(View v) {
        finish();
    }

    /**
     * Collects the message ids at the checked list positions. getCheckedItemPositions can hold
     * entries whose value is false, so valueAt is checked. Positions index into the MergeAdapter,
     * whose items are cast to Message.
     */
    public void onDeleteClicked(View v) {
        ArrayList<String> messageIds = new ArrayList<>();
        SparseBooleanArray ids = messages_.getCheckedItemPositions();
        MergeAdapter adapter = messagesGroupManager_.getCurrentGroupedAdapter();
        for (int i = 0; i < ids.size(); i++) {
            if (ids.valueAt(i)) {
                messageIds.add(((Message) adapter.getItem(ids.keyAt(i))).getMessageId());
            }
        }
        // Playback of the chosen messages is paused before the service deletes them. Edit mode
        // stays on; onLoadFinished clears the checks when the count drops.
        messagesGroupManager_.pausePlayingMessages(messageIds);
        startService(MessageFileProcessingService.createDeleteMessagesIntent(this, messageIds));
    }

    /**
     * Configures MediaRecorder in the order its state machine requires: source, output format,
     * encoder, output file, prepare, start. Calling these out of order throws
     * IllegalStateException. The output is a 3GPP file with AMR narrowband audio.
     */
    private synchronized void startRecording() throws IllegalStateException, IOException {
        currentMessageId_++;
        recordingAudioFile_ = MessagesTableHelper.getMessageFile(this, String.valueOf(currentMessageId_));
        recorder_ = new MediaRecorder();
        recorder_.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder_.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        recorder_.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        recorder_.setOutputFile(recordingAudioFile_.getAbsolutePath());
        recorder_.prepare();
        recorder_.start();
        isRecorderWorking_ = true;
    }

    /**
     * Ends the recording and queues its upload. The synchronized modifier keeps it from
     * overlapping with startRecording.
     */
    private synchronized void stopRecording(String chatId) {
        if (recorder_ == null || !isRecorderWorking_) {
            return;
        }
        try {
            // MediaRecorder.stop throws a RuntimeException when no valid data was captured, for
            // example when the button is released right after being pressed. In that case the id
            // is rolled back so the next recording reuses the same number, and no upload starts.
            recorder_.stop();
        } catch (RuntimeException stopException) {
            Toast.makeText(this, getString(R.string.chat_error_too_short_message), Toast.LENGTH_LONG).show();
            recorder_.release();
            currentMessageId_--;
            return;
        }
        recorder_.release();
        isRecorderWorking_ = false;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor edit = prefs.edit();
        // commit writes synchronously, so the new id is stored before the upload service is
        // started with it.
        edit.putLong(KEY_CURRENT_MESSAGE_ID, currentMessageId_);
        edit.commit();

        startService(MessageFileProcessingService.createUploadMessageIntent(this, String.valueOf(currentMessageId_),
                chatId));
    }

    /**
     * Reverses onEditClicked by clearing the checks, turning off choice mode and flipping the
     * header and footer back to viewing.
     */
    private void exitEditingMode() {
        messages_.clearChoices();
        messages_.setChoiceMode(ListView.CHOICE_MODE_NONE);
        header_.setDisplayedChild(HEADER_VIEW_MODE_VIEW_INDEX);
        footer_.setDisplayedChild(FOOTER_VIEW_MODE_VIEW_INDEX);
        messages_.setChoiceMode(ListView.CHOICE_MODE_NONE);
        messagesGroupManager_.getCurrentGroupedAdapter().notifyDataSetChanged();
    }

    /**
     * Binds the views and fills the list from a cursor queried directly on the chat id, so stored
     * messages appear before any server sync. It then selects the list's last row.
     */
    private void setUpUi(final VoiceChat currentChat) {
        header_ = (ViewFlipper) findViewById(R.id.header);
        footer_ = (ViewFlipper) findViewById(R.id.footer);
        talkButton_ = (Button) findViewById(R.id.record_button);
        chronometer_ = (Chronometer) findViewById(R.id.chronometer);
        chatNameTextView_ = (TextView) findViewById(R.id.chat_name);
        messagesGroupManager_ = new MessagesGroupManager(this);
        Cursor messagesCursor = MessagesTableHelper.getAllMessagesInfoByChatId(this, currentChat.getId());
        messagesGroupManager_.init(messagesCursor);
        messages_.setAdapter(messagesGroupManager_.getCurrentGroupedAdapter());

        messages_.setSelection(messages_.getCount() - 1);
        chatNameTextView_.setText(currentChat.getChatOpponent().getNickname());
        // Continue local message numbering from the last saved id
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The default of 0 makes the first recording on a fresh install use id 1.
        currentMessageId_ = sharedPreferences.getLong(KEY_CURRENT_MESSAGE_ID, 0);

        // Push-to-talk handler. Returning true on ACTION_DOWN is what lets the matching ACTION_UP
        // reach this listener; returning false after a failure ends the gesture so no stop is
        // attempted. Other actions return false.
        talkButton_.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Recording writes to external storage, so it is refused before a recorder
                        // is created.
                        if (!MessagesTableHelper.isExternalStorageWritable()) {
                            onErrorMessageReceived(getString(R.string.alert_dialog_external_storage_not_available));
                            return false;
                        }
                        try {
                            startRecording();
                        } catch (IllegalStateException error) {
                            Log.e(TAG, error.getMessage());
                            recorder_.release();
                            onErrorMessageReceived(getString(R.string.alert_dialog_chat_message_error, error.getLocalizedMessage()));
                            return false;
                        } catch (IOException error) {
                            Log.e(TAG, error.getMessage());
                            recorder_.release();
                            onErrorMessageReceived(getString(R.string.alert_dialog_chat_message_error, error.getLocalizedMessage()));
                            return false;
                        }
                        talkButton_.setBackgroundResource(R.drawable.bg_button_pressed_);
                        chronometer_.setBackgroundResource(R.drawable.bg_chronometer_on);

                        // Setting the base to the current elapsed time makes the chronometer count
                        // up from zero for this recording.
                        chronometer_.setBase(SystemClock.elapsedRealtime());
                        chronometer_.start();

                        break;
                    case MotionEvent.ACTION_UP:
                        stopRecording(currentChat.getId());
                        chronometer_.stop();
                        talkButton_.setBackgroundResource(R.drawable.bg_button_);
                        chronometer_.setBackgroundResource(R.drawable.bg_chronometer_off);
                        chronometer_.setText(CHRONOMETR_TIME_FORMAT.format(0));
                        break;
                    default:
                        return false;
                }
                return true;
            }
        });
    }

    /**
     * Requests a full history sync for the current chat, and does nothing if there is none. The
     * receiver is created once and reused across pause and resume. It is registered once per
     * action with separate filters. The initial request passes true, while polling requests pass
     * false.
     */
    private void startChatHisltoryLoading() {
        if (currentChat_ != null) {
            if (messagesActionReciver_ == null) {
                messagesActionReciver_ = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        if (intent.getAction().equals(MessagesInfoUpdateService.MESSAGE_HISTORY_SYNCHRONIZATION_COMPLETED_ACTION)) {
                            Cursor messagesCursor = MessagesTableHelper.getAllMessagesInfoByChatId(ChatActivity.this,
                                    currentChat_.getId());
                            // If the manager accepts the new cursor it is swapped into the
                            // existing adapter; otherwise the manager is rebuilt and its new
                            // adapter is set on the list.
                            if (messagesGroupManager_.isAllowedForNewData(messagesCursor)) {
                                messagesGroupManager_.swapCursor(messagesCursor);
                            } else {
                                messagesGroupManager_.init(messagesCursor);
                                messages_.setAdapter(messagesGroupManager_.getCurrentGroupedAdapter());
                            }
                            messages_.setSelection(messages_.getCount() - 1);
                            hideProgress();
                            Bundle params = new Bundle();
                            params.putString(CHAT_ID_KEY, currentChat_.getId());
                            // A new polling task is created on every sync completion and always
                            // reads the current chat id when it runs.
                            getMessagesHistoryTask_ = new Runnable() {
                                @Override
                                public void run() {
                                    startService(MessagesInfoUpdateService.createLoadMessagesHistoryIntent(ChatActivity.this,
                                            currentChat_.getId(), false));
                                }
                            };
                            // Polling starts only after the first history sync completes. It runs
                            // with no initial delay and then every NEW_MESSAGES_UPDATE_RATE ms,
                            // which is every 5000 ms. A sync after each onResume replaces the
                            // polling that onResume started, which is shut down first.
                            if (scheduledThreadPoolExecutor_ != null) {
                                scheduledThreadPoolExecutor_.shutdownNow();
                            }
                            scheduledThreadPoolExecutor_ = new ScheduledThreadPoolExecutor(1);
                            scheduledThreadPoolExecutor_.scheduleAtFixedRate(getMessagesHistoryTask_, 0,
                                    NEW_MESSAGES_UPDATE_RATE, TimeUnit.MILLISECONDS);
                            // After the first sync this starts the CursorLoader, whose later
                            // change-driven reloads arrive in onLoadFinished. On later syncs
                            // initLoader reuses the existing loader and its original params.
                            getLoaderManager().initLoader(MESSAGES_LOADER_ID, params, ChatActivity.this);
                        } else if (intent.getAction().equals(MessageFileProcessingService.MESSAGE_DOWNLOAD_COMPLETED_ACTION)) {
                            // A finished download changes a row's content without changing the
                            // cursor, so only the rows are redrawn.
                            messagesGroupManager_.getCurrentGroupedAdapter().notifyDataSetChanged();
                        }
                    }
                };
            }
            LocalBroadcastManager.getInstance(this).registerReceiver(messagesActionReciver_,
                    new IntentFilter(MessagesInfoUpdateService.MESSAGE_HISTORY_SYNCHRONIZATION_COMPLETED_ACTION));
            LocalBroadcastManager.getInstance(this).registerReceiver(messagesActionReciver_,
                    new IntentFilter(MessageFileProcessingService.MESSAGE_DOWNLOAD_COMPLETED_ACTION));
            startService(MessagesInfoUpdateService.createLoadMessagesHistoryIntent(this, currentChat_.getId(), true));
        }
    }

    @Override
    protected void onNetworkErrorReceived(MegaFleetService.NetworkErrorType error) {
        // Stops polling after a network error; since the executor is then shut down, the next
        // onResume restarts polling. Hides the progress footer before the base class handles the
        // error.
        if (scheduledThreadPoolExecutor_ != null) {
            scheduledThreadPoolExecutor_.shutdownNow();
            scheduledThreadPoolExecutor_.purge();
        }
        hideProgress();
        super.onNetworkErrorReceived(error);
    }

    /**
     * The footer count is used to avoid adding the panel twice, so the progress panel must be the
     * only footer this list gets.
     */
    private void showProgress() {
        if (messages_.getFooterViewsCount() == 0) {
            messages_.addFooterView(progressBarPanel_, null, false);
        }
    }

    private void hideProgress() {
        if (messages_.getFooterViewsCount() != 0) {
            messages_.removeFooterView(progressBarPanel_);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle params) {
        switch (id) {
            case MESSAGES_LOADER_ID:
                String chatId = null;
                if (params != null) {
                    chatId = params.getString(CHAT_ID_KEY);
                }
                if (chatId == null) {
                    throw new IllegalArgumentException("ChatId should be specified.");
                }
                CursorLoader cursorLoader = new CursorLoader(this);
                cursorLoader.setUri(MegaFleetContentProvider.CONTENT_URI_MESSAGES_LIST);
                cursorLoader.setSelection("message_chat_id LIKE ?");
                cursorLoader.setSelectionArgs(new String[]{chatId});
                cursorLoader.setUpdateThrottle(1000);
                return cursorLoader;
            default:
                throw new IllegalArgumentException("Unknown CursorLoader with id: " + id);
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        switch (loader.getId()) {
            case MESSAGES_LOADER_ID:
                messagesGroupManager_.swapCursor(cursor);
                if (messages_.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE
                        && cursor.getCount() < latestKnownMessagesCount_) {
                    SparseBooleanArray ids = messages_.getCheckedItemPositions();
                    for (int i = 0; i < ids.size(); i++) {
                        if (ids.valueAt(i)) {
                            messages_.setItemChecked(ids.keyAt(i), false);
                        }
                    }
                }
                if (cursor.getCount() > latestKnownMessagesCount_) {
                    messages_.setSelection(messages_.getCount() - 1);
                }
                latestKnownMessagesCount_ = cursor.getCount();
                break;
            default:
                throw new IllegalArgumentException("Unknown CursorLoader with id: " + loader.getId());
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        switch (loader.getId()) {
            case MESSAGES_LOADER_ID:
                break;
            default:
                throw new IllegalArgumentException("Unknown CursorLoader with id: " + loader.getId());
        }
    }

    /**
     * Disables the talk button and dims it to 30% opacity.
     */
    @SuppressWarnings("unused")
    private void disableTalkButton() {
        talkButton_.setEnabled(false);
        talkButton_.setAlpha(0.3f);
    }

    /**
     * Stored as a Serializable intent extra by the two intent factories and read back with
     * getSerializable in onCreate.
     */
    private enum ChatActivityLaunchMode {
        NewChat, OpenChat;
    }
}
