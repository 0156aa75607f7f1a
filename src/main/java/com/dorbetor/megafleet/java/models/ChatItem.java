/*
 * Builds one chat-list entry from a database cursor row and turns the raw columns into display
 * values. getChatInfoFromCursor is the only way to create one, because the constructor is private
 * and the setters that read the stored Context need it set first. A missing nickname becomes a
 * localized unknown-name string, the last-change time becomes prefixed relative-time text, and the
 * position JSON decides whether the opponent counts as visible.
 */
package com.dorbetor.megafleet.java.models;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.dorbetor.megafleet.R;
import com.dorbetor.megafleet.TimeConverter;

public class ChatItem {
	private String opponentName_;
	private boolean isOpponentVisible_;
	private String avatarUrl_;
	private String lastMessage_;
	private int newMsgsCount_;
	private Context context_;
	private String positionJsonString_;
	private long lastUpdate_;

	public boolean isOpponentVisible() {
		return isOpponentVisible_;
	}

	public String getOpponentName() {
		return opponentName_;
	}

	public void setOpponentName(String opponentName) {
		// An empty or null name is replaced by the localized unknown-name string, which is why
		// context_ must already be set.
		opponentName_ = TextUtils.isEmpty(opponentName) ? context_.getResources().getString(R.string.user_list_name_unknown) : opponentName;
	}

	public String getAvatarUrl() {
		return avatarUrl_;
	}

	public void setAvatarUrl(String avatarUrl) {
		this.avatarUrl_ = avatarUrl;
	}

	public String getPositionJsonString() {
		return positionJsonString_;
	}

	public String getLastMessage() {
		return lastMessage_;
	}

	public void setLastMessage(long lastUpdateTime) {
		// A zero time means there was no change, so the text stays null instead of formatting the
		// epoch.
		if (lastUpdateTime == 0) {
			this.lastMessage_ = null;
		} else {
			this.lastMessage_ = context_.getString(R.string.chat_list_last_message) + " " + TimeConverter.convertLastUpdateDate(context_, lastUpdateTime);
		}
	}

	public int getNewMsgsCount() {
		return newMsgsCount_;
	}

	public void setNewMsgsCount(int newMsgsCount) {
		this.newMsgsCount_ = newMsgsCount;
	}

	public void setPositionJsonString(String positionJsonString) {
		// Visible only when the JSON is neither empty nor the bare empty object; for example null,
		// "" and "{}" all give false.
		this.isOpponentVisible_ = !TextUtils
				.isEmpty(positionJsonString) && !positionJsonString.equals("{}");
		this.positionJsonString_ = positionJsonString;
	}

	/**
	 * Columns are looked up by name, and the cursor must already be positioned on the row to read.
	 */
	public static ChatItem getChatInfoFromCursor(Context context, Cursor cursor) {
		ChatItem chatInfo = new ChatItem(context);

		String opponentName = cursor.getString(cursor.getColumnIndex("member_nickname"));
		// A null nickname column takes the setter's empty-name fallback.
		chatInfo.setOpponentName(opponentName);

		String avatarUrl = cursor.getString(cursor
				.				getColumnIndex("member_avatar_url"));
		chatInfo.setAvatarUrl(avatarUrl);

		String positionJson = cursor.getString(cursor
				.				getColumnIndex("member_position_json"));
		chatInfo.setPositionJsonString(positionJson);

		long lastUpdate = cursor.getLong(cursor
				.				getColumnIndex("chat_last_changes_time"));
		chatInfo.setLastMessage(lastUpdate);

		int msgCount = cursor.getInt(cursor
				.				getColumnIndex("count_of_new_messages"));

		chatInfo.setNewMsgsCount(msgCount);
		return chatInfo;
	}

	private ChatItem(Context context) {
		this.context_ = context;
	}
}
