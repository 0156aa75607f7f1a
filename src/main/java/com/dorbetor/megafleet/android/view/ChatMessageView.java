/*
 * A chat list row that shows one message's author, content area, send time and playback controls,
 * and acts as a Checkable so list selection maps onto its check mark. The constructor inflates the
 * base layout into the view itself. After that, initView must be called once before any getter or
 * Checkable method, since it looks up every child view and builds the author-specific body. That
 * body comes from one of two layouts: one for messages by the signed-in user, whose avatar comes
 * from the account, and one for other users, whose nickname and thumbnail are read from the users
 * table.
 */
package com.dorbetor.megafleet.android.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Checkable;
import android.widget.CheckedTextView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.dorbetor.megafleet.AuthorizedUserManager;
import com.dorbetor.megafleet.R;
import com.dorbetor.megafleet.content.database.UsersTableHelper;
import com.dorbetor.megafleet.java.models.User;

public class ChatMessageView extends RelativeLayout implements Checkable {

    private CheckedTextView selectedCheck_;
    private RelativeLayout messageBodyContaner_;
    private RelativeLayout messageBodyLayout_;
    private RelativeLayout messageContent_;
    private TextView currentPlayTime_;
    private TextView totalPlayTime_;
    private ImageButton playButton_;
    private ProgressBar playbackProgress_;
    private ImageView avatar_;
    private TextView sentTime_;
    private TextView name_;
    private String messageId_;

    public ChatMessageView(Context context) {
        super(context);
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        layoutInflater.inflate(R.layout.item_chat_message, this, true);
    }

    /**
     * The signed-in user's id is compared with equals, so it must be non-null. Calling this twice
     * would add a second body into the message_body container.
     */
    public void initView(String userId) {
        selectedCheck_ = (CheckedTextView) findViewById(R.id.selected_check);

        messageBodyContaner_ = (RelativeLayout) findViewById(R.id.message_body);

        if (AuthorizedUserManager.getInstance(getContext()).getId().equals(userId)) {
            messageBodyLayout_ = (RelativeLayout) LayoutInflater.from(getContext()).inflate(R.layout.item_your_chat_message, null, false);
            String avatarUrl = AuthorizedUserManager.getInstance(getContext()).getAvatarUrl();

            avatar_ = (ImageView) messageBodyLayout_.findViewById(R.id.avatar);
            name_ = (TextView) messageBodyLayout_.findViewById(R.id.name);
            messageContent_ = (RelativeLayout) messageBodyLayout_.findViewById(R.id.message_content);

            ImageLoader.getInstance().displayImage(avatarUrl, avatar_);

        } else {
            // The body is inflated without a parent and attached to the container after both
            // branches.
            messageBodyLayout_ = (RelativeLayout) LayoutInflater.from(getContext()).inflate(R.layout.item_other_user_chat_message, null, false);

            // The returned user is dereferenced directly, so userId must match a stored user.
            User user = UsersTableHelper.getUserById(getContext(), userId);
            String avatarUrl = user.getPhotoThumbUrl();
            String nickName = user.getNickname();

            avatar_ = (ImageView) messageBodyLayout_.findViewById(R.id.avatar);
            name_ = (TextView) messageBodyLayout_.findViewById(R.id.name);
            name_.setText(nickName);

            messageContent_ = (RelativeLayout) messageBodyLayout_.findViewById(R.id.message_content);

            ImageLoader.getInstance().displayImage(avatarUrl, avatar_);
        }
        messageBodyContaner_.addView(messageBodyLayout_);

        sentTime_ = (TextView) findViewById(R.id.sent_time);
        playbackProgress_ = (ProgressBar) findViewById(R.id.playback_progress);
        totalPlayTime_ = (TextView) findViewById(R.id.total_play_time);
        currentPlayTime_ = (TextView) findViewById(R.id.current_play_time);
        playButton_ = (ImageButton) findViewById(R.id.play_button);

        // A focusable child inside a list row keeps the row from receiving item clicks, so the
        // play button is made non-focusable.
        playButton_.setFocusable(false);
        playButton_.setFocusableInTouchMode(false);
    }

    /**
     * All three Checkable methods delegate to the check mark, which initView must already have
     * found.
     */
    @Override
    public boolean isChecked() {
        return selectedCheck_.isChecked();
    }

    @Override
    public void setChecked(boolean checked) {
        selectedCheck_.setChecked(checked);
    }

    @Override
    public void toggle() {
        selectedCheck_.toggle();
    }

    public ImageView getAvatarView() {
        return avatar_;
    }

    public TextView getNameView() {
        return name_;
    }

    public TextView getSentTimeView() {
        return sentTime_;
    }

    public ProgressBar getPlaybackProgressView() {
        return playbackProgress_;
    }

    public TextView getTotalPlayTimeView() {
        return totalPlayTime_;
    }

    public TextView getCurrentPlayTimeView() {
        return currentPlayTime_;
    }

    public ImageButton getPlayButtonView() {
        return playButton_;
    }

    /**
     * Multiple choice swaps the avatar for the check mark, and no choice restores the avatar.
     * Other modes, such as single choice, leave visibility unchanged.
     */
    public void adaptToListViewChoiceMode(int choiceMode) {

        switch (choiceMode) {
        case ListView.CHOICE_MODE_MULTIPLE:
            selectedCheck_.setVisibility(View.VISIBLE);
            avatar_.setVisibility(View.GONE);
            break;

        case ListView.CHOICE_MODE_NONE:
            selectedCheck_.setVisibility(View.GONE);
            avatar_.setVisibility(View.VISIBLE);
            break;
        }
    }

    public RelativeLayout getMessageContent() {
        return messageContent_;
    }

    /**
     * Holds the id of the message this row shows, so callers can map a row back to its message.
     */
    public void setMessageId(String messageId) {
        messageId_ = messageId;
    }

    public String getMessageId() {
        return messageId_;
    }
    
}
