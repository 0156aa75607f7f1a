/*
 * Plays voice messages one at a time through a single MediaPlayer, tracking its state in
 * mediaPlayerState_ alongside the id of the loaded message. Starting a different message saves and
 * reports the old one's position before switching. Pausing saves the position too, and a later
 * start of that message seeks back to it. While playing, a main-thread handler reports progress
 * every 500 ms. When a message plays to its end, its saved position is cleared, the player is
 * reset and the listener hears the stop. After release the player cannot be used again.
 */
package com.dorbetor.megafleet.activities.adapters;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.dorbetor.megafleet.R;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class MediaPlayerAdapter implements MediaPlayer.OnCompletionListener {

    private static final String TAG = "MegaFleet - " + MediaPlayerAdapter.class.getName();

    private static final String PLAYING_MESSAGE_ID_NONE = "";
    /**
     * Milliseconds between progress callbacks.
     */
    private static final int PROGRESS_UPDATE_RATE = 500;
    private String playingMessageId_ = PLAYING_MESSAGE_ID_NONE;

    /**
     * Saved position in milliseconds per message id. It is set on pause or when switching away,
     * and removed when the message plays to its end.
     */
    private Map<String, Integer> messagesPlaybackPositions_ = new HashMap<>();

    private MediaPlayer mediaPlayer_;
    /**
     * MediaPlayer has no getter for its state, so each transition made here updates this field by
     * hand.
     */
    private MediaPlayerState mediaPlayerState_;
    private VoiceMessagePlaybackListener listener_;

    private Handler playProgressUpdateHandler_;

    private Context context_;

    public MediaPlayerAdapter(Context context) {
        this.mediaPlayer_ = new MediaPlayer();
        // The partial wake lock keeps the CPU running during playback while the screen is off; it
        // requires the WAKE_LOCK permission.
        mediaPlayer_.setWakeMode(context, PowerManager.PARTIAL_WAKE_LOCK);
        mediaPlayer_.setOnCompletionListener(this);

        mediaPlayerState_ = MediaPlayerAdapter.MediaPlayerState.Idle;
        // Tied to the main looper, so listener calls from the progress loop run on the UI thread.
        playProgressUpdateHandler_ = new Handler(Looper.getMainLooper());

        context_ = context;
    }

    /**
     * Callbacks receive the message id; progress and maxProgress are the player's position and
     * duration in milliseconds.
     */
    public interface VoiceMessagePlaybackListener {

        View getView();

        void onStarted(String messageId);

        void onProgress(String messageId, int progress, int maxProgress);

        void onPaused(String messageId, int progress, int maxProgress);

        void onStopped(String messageId);
    }

    public enum MediaPlayerState {
        Idle,
        Initialized,
        Preparing,
        Prepared,
        Started,
        Paused,
        Stopped,
        PlaybackCompleted,
        End,
        Error
    }

    public void setVoiceMessagePlaybackListener(VoiceMessagePlaybackListener listener) {
        listener_ = listener;
    }

    /**
     * Does nothing if this message is already Started. Otherwise it stops any other message that
     * is Started or Paused, keeping its position. It then reloads the file, unless this same
     * message is only Paused, seeks to any saved position and starts.
     */
    public void startPlayingVoiceMessage(final String messageId, String path) {
        if (!this.playingMessageId_.equals(messageId)
                || this.mediaPlayerState_ != MediaPlayerState.Started) {

            // Runs only when a different message is loaded; onPaused tells the listener to show
            // the old message as paused.
            if (!TextUtils.isEmpty(playingMessageId_) && !playingMessageId_.equals(messageId)) {
                if (mediaPlayerState_ == MediaPlayerState.Started
                        || mediaPlayerState_ == MediaPlayerState.Paused) {

                    // setting saved progress for each of paused/stopped messages after stopping previous playback
                    messagesPlaybackPositions_.put(playingMessageId_, mediaPlayer_.getCurrentPosition());

                    if (listener_ != null) {
                        listener_.onPaused(playingMessageId_, mediaPlayer_.getCurrentPosition(), mediaPlayer_.getDuration());
                    }

                    mediaPlayer_.stop();
                    mediaPlayerState_ = MediaPlayerState.Stopped;
                }
            }

            // A Paused same message skips the reload. Example: pause message A, then start A
            // again; there is no reset, the player seeks to A's saved position and starts.
            if (!this.playingMessageId_.equals(messageId) || mediaPlayerState_ != MediaPlayerState.Paused) {
                playingMessageId_ = messageId;
                mediaPlayer_.reset();
                mediaPlayerState_ = MediaPlayerState.Idle;

                try {
                    this.mediaPlayer_.setDataSource(path);
                    mediaPlayerState_ = MediaPlayerState.Initialized;
                    // prepare is synchronous: it returns once the file is ready or it throws.
                    this.mediaPlayer_.prepare();
                    mediaPlayerState_ = MediaPlayerState.Preparing;

                } catch (IllegalStateException e) {

                    // An illegal state here means the tracked state is out of step with the
                    // player, so it is rethrown rather than handled.
                    throw new IllegalStateException("Wrong transition between MediaPlayer's states!", e);

                } catch (IOException e) {
                    // A missing or unreadable file resets to no message loaded and shows a toast,
                    // so the next start begins from Idle.
                    Log.e(TAG, e.getMessage());
                    mediaPlayer_.reset();
                    mediaPlayerState_ = MediaPlayerState.Idle;
                    playingMessageId_ = PLAYING_MESSAGE_ID_NONE;
                    Toast.makeText(context_, context_.getString(R.string.chat_error_message_not_found), Toast.LENGTH_LONG).show();
                    return;
                }
            }

            mediaPlayerState_ = MediaPlayerState.Prepared;
            // A message never paused or switched away from has no entry and starts from the
            // beginning.
            if (messagesPlaybackPositions_.get(messageId) != null) {
                mediaPlayer_.seekTo(messagesPlaybackPositions_.get(messageId));
            }
            mediaPlayer_.start();
            mediaPlayerState_ = MediaPlayerState.Started;

            if (listener_ != null) {
                listener_.onStarted(playingMessageId_);
            }

            // Reposts itself every 500 ms while Started; any other state ends the loop. A loop
            // still pending from an earlier start is dropped, so only one runs.
            playProgressUpdateHandler_.removeCallbacksAndMessages(null);
            // The runnable reads the fields on each run, so after a switch it reports the newly
            // loaded message's id.
            Runnable progressRunnable = new Runnable() {
                public void run() {
                    if (mediaPlayerState_ == MediaPlayerState.Started) {
                        if (listener_ != null) {
                            listener_.onProgress(playingMessageId_, mediaPlayer_.getCurrentPosition(), mediaPlayer_.getDuration());
                        }
                        playProgressUpdateHandler_.postDelayed(this, PROGRESS_UPDATE_RATE);
                    }
                }
            };
            playProgressUpdateHandler_.postDelayed(progressRunnable, PROGRESS_UPDATE_RATE);
        }
    }

    public void pausePlayingVoiceMessage(String messageId) {
        // A pause for any id other than the loaded one is ignored. Setting Paused also ends the
        // progress loop, because its next run does not repost.
        if (this.playingMessageId_.equals(messageId)) {
            this.mediaPlayer_.pause();
            mediaPlayerState_ = MediaPlayerState.Paused;

            // setting saved progress for each of paused/stopped messages after stopping previous playback
            messagesPlaybackPositions_.put(playingMessageId_, mediaPlayer_.getCurrentPosition());

            if (listener_ != null) {
                listener_.onPaused(messageId, mediaPlayer_.getCurrentPosition(), mediaPlayer_.getDuration());
            }
        }
    }

    /**
     * Called by MediaPlayer when playback reaches the end. The listener hears the id before it is
     * cleared, and dropping the saved position makes the next play start from the beginning.
     */
    public void onCompletion(MediaPlayer mp) {
        messagesPlaybackPositions_.remove(playingMessageId_);
        if (listener_ != null) {
            listener_.onStopped(playingMessageId_);
        }
        this.mediaPlayer_.reset();
        mediaPlayerState_ = MediaPlayerState.Idle;
        playingMessageId_ = PLAYING_MESSAGE_ID_NONE;
    }

    public void release() {
        // Frees the player's resources; this adapter cannot play again afterward.
        this.mediaPlayer_.release();
        this.mediaPlayerState_ = MediaPlayerState.End;
    }

    public boolean isPlaying() {
        // Asks the player directly rather than reading mediaPlayerState_.
        return this.mediaPlayer_.isPlaying();
    }

    public String getCurrentPlayingMessage() {
        return this.playingMessageId_;
    }

    /**
     * Returns null for a message with no saved position.
     */
    public Integer getMessageElapsedTime(String messageId) {
        return this.messagesPlaybackPositions_.get(messageId);
    }

    public VoiceMessagePlaybackListener getCurrentVoiceMessagePlaybackListener() {
        return this.listener_;
    }


}
