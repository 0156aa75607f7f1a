/*
 * Shows users from a cursor in three row layouts: blocked users, users with a pending invitation
 * in either direction, and everyone else. getItemViewType classifies a row from its is_blocked and
 * friendship_status columns. getView uses that type both to inflate the matching layout and to
 * decide which extra fields to bind. Tapping a row opens a chat or the user's profile, depending
 * on the launch mode, and the location icon opens the map at the user's stored position. The
 * adapter starts with no cursor, so one must be supplied before the list asks for rows.
 */
package com.dorbetor.megafleet.activities.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dorbetor.megafleet.R;
import com.dorbetor.megafleet.activities.ChatActivity;
import com.dorbetor.megafleet.activities.MapActivity;
import com.dorbetor.megafleet.activities.UserInfoActivity;
import com.dorbetor.megafleet.activities.UserListActivity;
import com.dorbetor.megafleet.java.models.User;

import org.json.JSONException;
import org.json.JSONObject;

public class UsersCursorAdapter extends SimpleCursorAdapter {
	private class ViewHolder {
		protected TextView name;
		protected TextView friendRequest;
		protected ImageView locationIcon;
		protected ImageView photo;
	}

	private static final int BLOCKED_USER = 0;
	private static final int INVITED_OR_WAITING_FOR_ACCEPTANCE_USER = 1;
	private static final int OTHERS_USER = 2;

	private static final String[] DATA_COLUMNS = { "nickname" };
	private static final int[] VIEW_IDS = { R.id.name };

	private UserListActivity.LaunchMode launchMode_;
	private LayoutInflater inflater_;
	private Context context_;

	boolean isBlocked_;

	public UsersCursorAdapter(Context context, UserListActivity.LaunchMode launchMode) {
		super(context, R.layout.item_user, null, DATA_COLUMNS, VIEW_IDS, 0);
		launchMode_ = launchMode;
		context_ = context;
		inflater_ = LayoutInflater.from(context);
	}

	/**
	 * Must match the three type constants, which cover 0 to 2 as the framework expects from
	 * getItemViewType.
	 */
	@Override
	public int getViewTypeCount() {
		return 3;
	}

	@Override
	public int getItemViewType(int position) {
		int view_type;

		// Moves the shared cursor; getView calls this with the same position, so its own cursor
		// position stays valid.
		final Cursor cursor = getCursor();
		cursor.moveToPosition(position);

		boolean isBlocked = cursor.getInt(cursor
				.getColumnIndex("is_blocked")) == 1;
		// Blocked status wins over friendship status, so a blocked invitee still gets the blocked
		// layout.
		if (isBlocked) {
			view_type = BLOCKED_USER;
		} else {

			User.FriendshipStatus friendshipStatus = User.FriendshipStatus
					.getFriendshipStatusById(cursor.getInt(cursor
							.getColumnIndex("friendship_status")));
			switch (friendshipStatus) {
			case Invited:
			case WaitingForAcceptance:
				view_type = INVITED_OR_WAITING_FOR_ACCEPTANCE_USER;
				break;
			default:
				view_type = OTHERS_USER;
			}
		}

		return view_type;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {

		final Cursor cursor = getCursor();
		cursor.moveToPosition(position);

		ViewHolder holder;

		// Views are only recycled within the same view type, so a holder's fields always match the
		// layout it was built with. Blocked rows leave friendRequest and locationIcon null, and
		// the bind switch below never touches them for that type.
		if (view == null) {
			holder = new ViewHolder();
			int view_type = getItemViewType(position);
			switch (view_type) {
			case BLOCKED_USER:
				view = inflater_.inflate(R.layout.item_blocked_user, parent,
						false);
				break;
			case OTHERS_USER:
				view = inflater_.inflate(R.layout.item_user, parent, false);
				holder.locationIcon = (ImageView) view
						.findViewById(R.id.location_status_button);
				break;
			case INVITED_OR_WAITING_FOR_ACCEPTANCE_USER:
				view = inflater_.inflate(R.layout.item_invited_or_waiting_user,
						parent, false);
				holder.friendRequest = (TextView) view
						.findViewById(R.id.friend_request);
				holder.locationIcon = (ImageView) view
						.findViewById(R.id.location_status_button);
				break;
			}
			holder.name = (TextView) view.findViewById(R.id.name);
			holder.photo = (ImageView) view.findViewById(R.id.avatar);

			view.setTag(holder);

		} else {
			holder = (ViewHolder) view.getTag();
		}

		// Captured as final for the listeners. A new listener is set on each bind, so a recycled
		// row never opens a previous user, and rows with an empty id do nothing when tapped.
		final String idOnServer = cursor
				.getString(cursor
						.getColumnIndex("id_on_server"));

		// In NewChat mode the adapter's context must be an Activity, because it is finished after
		// the chat is started.
		if (launchMode_ == UserListActivity.LaunchMode.NewChat) {
			view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (!TextUtils.isEmpty(idOnServer)) {
						context_.startActivity(ChatActivity
								.createNewChatIntent(v.getContext(), idOnServer));
						((Activity) context_).finish();
					}
				}
			});
		} else {
			view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (!TextUtils.isEmpty(idOnServer)) {

						Intent intent = UserInfoActivity.createIntent(
								context_, idOnServer);
						context_.startActivity(intent);
					}
				}
			});
		}

		CharSequence name = cursor.getString(cursor
				.getColumnIndex("nickname"));

		// An empty or null nickname is replaced by the placeholder string rendered in italics.
		if (TextUtils.isEmpty(name)) {
			name = Html
					.fromHtml(String.format(
							"<i>%s</i>",
							context_.getResources().getString(
									R.string.user_list_name_unknown)));
		}

		holder.name.setText(name);

		final String avatarUrl = cursor
				.getString(cursor
						.getColumnIndex("photo_url"));
		ImageLoader.getInstance().displayImage(avatarUrl, holder.photo);

		// Invited rows fall through into the OTHERS_USER case, since both of those layouts have a
		// location icon.
		switch (getItemViewType(position)) {
		case INVITED_OR_WAITING_FOR_ACCEPTANCE_USER:
			final User.FriendshipStatus friendshipStatus = User.FriendshipStatus
					.getFriendshipStatusById(cursor.getInt(cursor
							.getColumnIndex("friendship_status")));
			switch (friendshipStatus) {
			case Invited:
				holder.friendRequest
						.setText(R.string.user_list_friend_request);
				holder.friendRequest.setVisibility(View.VISIBLE);
				break;
			case WaitingForAcceptance:
				holder.friendRequest
						.setText(R.string.user_list_friend_request_awaiting);
				holder.friendRequest.setVisibility(View.VISIBLE);
				break;
			}
		case OTHERS_USER:
			final String positionJsonString = cursor.getString(cursor
					.getColumnIndex("position_json"));
			// An empty position_json shows the off icon; the click handler checks the string again
			// and does nothing in that case.
			if (TextUtils.isEmpty(positionJsonString)) {
				holder.locationIcon.setImageResource(R.drawable.img_locate_off);
				holder.locationIcon.setClickable(false);
			} else {
				holder.locationIcon.setImageResource(R.drawable.img_locate_on);
				holder.locationIcon.setClickable(true);
			}
			holder.locationIcon.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (!TextUtils.isEmpty(positionJsonString)) {
						try {
							JSONObject positionJson = new JSONObject(
									positionJsonString);
							double lat = positionJson.getDouble("Latitude");
							double lng = positionJson.getDouble("Longitude");

							// A coordinate of exactly zero in either field counts as no position,
							// e.g. latitude 0 with longitude 34.5 opens nothing. A missing key or
							// malformed JSON throws JSONException, which is only logged.
							if (lat != 0 && lng != 0) {
								context_.startActivity(MapActivity
										.createIntent(context_, new LatLng(
												lat, lng)));
							}
						} catch (JSONException e) {
							Log.e("MegaFleet",
									"Wrong formatted JSON in server response:"
											+ e.getMessage());
						}
					}
				}
			});
			break;
		case BLOCKED_USER:

			break;
		default:
			break;
		}
		return view;
	}
}
