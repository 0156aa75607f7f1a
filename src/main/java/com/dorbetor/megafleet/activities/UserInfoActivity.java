/*
 * Shows one user's profile, looked up by server id, and lets the viewer change friendship or block
 * state. onCreate shows a non-cancelable loading dialog and starts a CursorLoader over the users
 * list filtered by id_on_server. Each delivered row rebuilds user_, fills the views and picks
 * which child each ViewAnimator shows. Action handlers show the dialog again and start
 * UserInfoUdateService with a launch mode and the user's id. The next load cancels the dialog and
 * compares the new row with the previous user_ to toast what changed. Network and error callbacks
 * from the base activity also close the dialog.
 */
package com.dorbetor.megafleet.activities;

import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import com.google.android.gms.maps.model.LatLng;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dorbetor.megafleet.ErrorDialogsManager;
import com.dorbetor.megafleet.R;
import com.dorbetor.megafleet.android.view.RoundedImageView;
import com.dorbetor.megafleet.content.database.MegaFleetContentProvider;
import com.dorbetor.megafleet.content.services.MegaFleetService;
import com.dorbetor.megafleet.content.services.UserInfoUdateService;
import com.dorbetor.megafleet.java.models.MegafleetDialog;
import com.dorbetor.megafleet.java.models.User;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoActivity extends MegaFleetActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = "MegaFleet - " + UserInfoActivity.class.getName();

    /**
     * One key serves both as the Intent extra and as the loader Bundle entry.
     */
    private static final String ID_ON_SERVER_KEY = "id_on_server";
	private static final int USER_LOADER_ID = 0;

	private TextView nicknameText_;
    private RoundedImageView userAvatarRoundedImageView_;
    private ImageButton locateImageButton_;
    private ImageButton talkImageButton_;
	private ImageView stateImageView_;
	private ViewAnimator friendshipViewAnimator_;
	private ViewAnimator blockUserViewAnimator_;
	/**
	 * Null until the first load; later loads compare against it to detect block or friendship
	 * changes.
	 */
	private User user_;

    /**
     * Shown at creation and by every action handler; canceled when a load is delivered or an error
     * arrives.
     */
    private MegafleetDialog loadingDialog_;

    public static Intent createIntent(Context context, String idOnServer) {
        Intent intent = new Intent(context, UserInfoActivity.class);
        intent.putExtra(ID_ON_SERVER_KEY, idOnServer);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_user_info);

        nicknameText_ = (TextView) findViewById(R.id.user_info_nickname);
        userAvatarRoundedImageView_= (RoundedImageView) findViewById(R.id.profile_photo_image);
        locateImageButton_ = (ImageButton) findViewById(R.id.profile_locate_button);
        talkImageButton_ = (ImageButton) findViewById(R.id.user_info_talk);
        // Stays hidden until a load reports the Friend status.
        talkImageButton_.setVisibility(View.GONE);
		stateImageView_ = (ImageView) findViewById(R.id.online_state);
		friendshipViewAnimator_ = (ViewAnimator) findViewById(R.id.user_info_friendship_view_animator);
		blockUserViewAnimator_ = (ViewAnimator) findViewById(R.id.user_info_block_user_view_animator);

        loadingDialog_ = MegafleetDialog.createDialog(this, R.layout.dlg_loading);
        loadingDialog_.setCancelable(false);
        loadingDialog_.show();

        //get user id on the server and data initialization.
       String idOnServer = getIntent().getStringExtra(ID_ON_SERVER_KEY);
        // Without an id no loader starts; the dialog is closed and an error dialog shown over this
        // activity, which stays open.
        if(idOnServer == null) {
            loadingDialog_.cancel();
            ErrorDialogsManager.getInstance().
                    showErrorDialog(this, getString(R.string.alert_dialog_user_not_detected_error));
        }
        else {
            Bundle bundle = new Bundle();
            bundle.putString(ID_ON_SERVER_KEY, idOnServer);
            // initLoader reuses an existing loader with this id, so the bundle is read only when
            // the loader is first created.
            getLoaderManager().initLoader(USER_LOADER_ID, bundle, this);
        }
    }

    @Override
    protected void onDestroy() {
        // Dismissed here so the dialog window does not outlive the activity.
        loadingDialog_.dismiss();
        super.onDestroy();
    }

    @Override
    protected void onNetworkErrorReceived(MegaFleetService.NetworkErrorType errorType) {
        if (loadingDialog_ != null && loadingDialog_.isShowing()) {
            loadingDialog_.cancel();
        }
        super.onNetworkErrorReceived(errorType);
    }

    @Override
    protected void onErrorMessageReceived(String errorMessage) {
        if (loadingDialog_ != null && loadingDialog_.isShowing()) {
            loadingDialog_.cancel();
        }
        super.onErrorMessageReceived(errorMessage);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        switch (id) {
            case USER_LOADER_ID:
                String idOnServer = null;
                if (bundle != null) {
                    idOnServer = bundle.getString(ID_ON_SERVER_KEY);
                }
                // The id comes only from the bundle built in onCreate, so a missing one means the
                // loader was started some other way.
                if (idOnServer == null) {
                    throw new IllegalArgumentException("IdOnServer should be specified.");
                }

                CursorLoader cursorLoader = new CursorLoader(this);
                cursorLoader.setUri(MegaFleetContentProvider.CONTENT_URI_USERS_LIST);
                // The id is bound as a selection argument rather than pasted into the selection
                // string.
                cursorLoader.setSelection("id_on_server=?");
                cursorLoader.setSelectionArgs(new String[]{idOnServer});
                // Limits reloads to at most one per 1000 ms when the underlying data changes.
                cursorLoader.setUpdateThrottle(1000L);
                return cursorLoader;
            default:
                throw new IllegalArgumentException("Unknown CursorLoader with id: " + id);
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        switch (loader.getId()) {
            case USER_LOADER_ID:
                // Also ends the dialog shown by an action handler, since the result of that action
                // arrives through this reload.
                loadingDialog_.cancel();
                // An empty cursor means no stored user has this id, so the screen closes with a
                // short toast.
                if (cursor.moveToFirst()) {
					String idOnServer = cursor.getString(cursor.getColumnIndex("id_on_server"));
                    String nickname = cursor.getString(cursor.getColumnIndex("nickname"));
                    String email = cursor.getString(cursor.getColumnIndex("email"));
					String photoUrl = cursor.getString(cursor.getColumnIndex("photo_url"));
					String photoThumbUrl = cursor.getString(cursor.getColumnIndex("photo_thumb_url"));
					User.FriendshipStatus friendshipStatus =
							User.FriendshipStatus.getFriendshipStatusById(cursor.getInt(cursor.getColumnIndex("friendship_status")));
					// Flags are stored as integers; only 1 counts as true, any other value as
					// false.
					boolean isOnline = (cursor.getInt(cursor.getColumnIndex("is_online")) == 1);
					boolean isBlocked = (cursor.getInt(cursor.getColumnIndex("is_blocked")) == 1);
					// Skipped on the first load. A block change takes precedence, so a friendship
					// toast appears only when the block state is unchanged.
					if (user_ != null) {
						if (isBlocked != user_.isBlocked()) {
							if (isBlocked) {
								Toast.makeText(this,
									R.string.user_info_block_user,
									Toast.LENGTH_LONG).show();
							}
							else {
								Toast.makeText(this,
									R.string.user_info_unblock_user,
									Toast.LENGTH_LONG).show();
							}
						}
						else if (!friendshipStatus.equals(user_.getFriendshipStatus())) {
							friendshipStatusChanged(user_.getFriendshipStatus(), friendshipStatus);
						}
					}
                    JSONObject positionJson = null;
                    try {
                        String positionJsonString = cursor.getString(cursor.getColumnIndex("position_json"));
                        // A null or empty column gives a null position, as does invalid JSON after
                        // logging; fillUIControls then disables the locate button.
                        positionJson = !TextUtils.isEmpty(positionJsonString) ? new JSONObject(positionJsonString) : null;
                    } catch (JSONException e) {
                        Log.e(TAG, "JSON parsing was failed" + e.getMessage());
                    }

					// Replaced only after the comparison above, which needs the previous state.
					user_ = new User(idOnServer, nickname, email, photoUrl, photoThumbUrl,
							friendshipStatus, positionJson, isOnline, isBlocked);
                    fillUIControls();
					updateButtons(user_);
                }
                else {
                    Toast.makeText(this, R.string.alert_dialog_user_not_detected_error, Toast.LENGTH_SHORT).show();
                    finish();
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown CursorLoader with id: " + loader.getId());
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

	/**
	 * Handler for "back" button click.
	 * @param view the view which raises the event.
	 */
	public void onBackClick(View view) {
		finish();
	}

	/**
	 * Handler for "talk" button click.
	 * @param view the view which raises the event.
	 */
    public void onTalkClick(View view) {
        // Reachable only while the talk button is visible, which updateButtons allows only for
        // friends.
        Intent chatIntent = ChatActivity.createNewChatIntent(this, user_.getIdOnServer());
        startActivity(chatIntent);
    }

	/**
	 * Handler for "locate" button click.
	 * @param view the view which raises the event.
	 */
    public void onLocateClick(View view) {
        JSONObject positionJson = user_.getPositionJson();
		// isNull is true for missing keys too, so nothing happens unless both coordinates are
		// present.
		if (!positionJson.isNull("Latitude") &&
				!positionJson.isNull("Longitude")) {
			try {
				Double lat = positionJson.getDouble("Latitude");
				Double lng = positionJson.getDouble("Longitude");
				LatLng location = new LatLng(lat, lng);
				startActivity(MapActivity.createIntent(this, location));
			} catch (JSONException e) {
				Log.e(TAG, "Wrong Json format of position: " + e.getMessage());
			}
		}
    }

	/**
	 * Handler for "add to friend" button click.
	 * @param view the view which raises the event.
	 */
	public void onAddToFriendClick(View view) {
		// The dialog stays up until the next load delivers the changed row or an error callback
		// cancels it.
		loadingDialog_.show();
		Intent onAddToFriendIntent =
				UserInfoUdateService.createIntent(this, UserInfoUdateService.UserInfoUpdateLaunchMode.SendFrienship, user_.getIdOnServer());
		startService(onAddToFriendIntent);
	}

	/**
	 * Handler for "remove from friends" button click.
	 * @param view the view which raises the event.
	 */
	public void onRemoveFromFriendsClick(View view) {
		loadingDialog_.show();
		Intent onRemoveFromFriendsIntent =
				UserInfoUdateService.createIntent(this, UserInfoUdateService.UserInfoUpdateLaunchMode.DeleteFriendship, user_.getIdOnServer());
		startService(onRemoveFromFriendsIntent);
	}

	/**
	 * Handler for "accept friendship" button click.
	 * @param view the view which raises the event.
	 */
	public void onAcceptFriendshipClick(View view) {
		loadingDialog_.show();
		Intent onAcceptFriendshipIntent =
				UserInfoUdateService.createIntent(this, UserInfoUdateService.UserInfoUpdateLaunchMode.AcceptFriendship, user_.getIdOnServer());
		startService(onAcceptFriendshipIntent);
	}

	/**
	 * Handler for "decline friendship" button click.
	 * @param view the view which raises the event.
	 */
	public void onDeclineFriendshipClick(View view) {
		loadingDialog_.show();
		Intent onDeclineFriendshipIntent =
				UserInfoUdateService.createIntent(this, UserInfoUdateService.UserInfoUpdateLaunchMode.DeclineFriendship, user_.getIdOnServer());
		startService(onDeclineFriendshipIntent);
	}

	/**
	 * Handler for "block user" button click.
	 * @param view the view which raises the event.
	 */
	public void onBlockUserClick(View view) {
		// Block and unblock send the same toggle mode, so the Intent carries no direction.
		setToggleBlockUser();
	}

	/**
	 * Handler for "unblock user" button click.
	 * @param view the view which raises the event.
	 */
    public void onUnblockUserClick(View view) {
		setToggleBlockUser();
    }

	private void setToggleBlockUser() {
		loadingDialog_.show();
		Intent setToggleBlockIntent =
				UserInfoUdateService.createIntent(this, UserInfoUdateService.UserInfoUpdateLaunchMode.ToggleBlockUser, user_.getIdOnServer());
		startService(setToggleBlockIntent);
	}

	/**
	 * Child choice: when blocked the friendship area is hidden and the block animator shows child
	 * 1. Otherwise Invited shows child 2 in both, Unknown shows top 0 and bottom 0, and any other
	 * status shows top 1 and bottom 0. For example, an unblocked Invited user gets top 2 and
	 * bottom 2.
	 */
	private void updateButtons(User user) {
		if (user.getFriendshipStatus() == User.FriendshipStatus.Friend) {
			talkImageButton_.setVisibility(View.VISIBLE);
		}
		else {
			talkImageButton_.setVisibility(View.GONE);
		}
		if (user_.isBlocked()) {
			friendshipViewAnimator_.setVisibility(View.GONE);
			updateBottomButton(1);
		}
		else {
			friendshipViewAnimator_.setVisibility(View.VISIBLE);
			if (user.getFriendshipStatus() == User.FriendshipStatus.Invited) {
				updateTopButton(2);
				updateBottomButton(2);
			}
			else {
				updateBottomButton(0);
				if (user.getFriendshipStatus() == User.FriendshipStatus.Unknown) {
					updateTopButton(0);
				}
				else {
					updateTopButton(1);
				}
			}
		}
	}

	private void updateTopButton(int childView) {
		// Switches only when the requested child differs from the one already shown.
		if (friendshipViewAnimator_.getDisplayedChild() != childView) {
			friendshipViewAnimator_.setDisplayedChild(childView);
		}
	}

	private void updateBottomButton(int childView) {
		if (blockUserViewAnimator_.getDisplayedChild() != childView) {
			blockUserViewAnimator_.setDisplayedChild(childView);
		}
	}

	private void fillUIControls() {
		if (user_ != null) {
			nicknameText_.setText(user_.getNickname());
			ImageLoader.getInstance().displayImage(user_.getPhotoUrl(), userAvatarRoundedImageView_);
			// With no position the button is disabled and dimmed to 20% alpha, which keeps
			// onLocateClick from reading a null position.
			if (user_.getPositionJson() == null) {
				locateImageButton_.setEnabled(false);
				locateImageButton_.setAlpha(0.2f);
			}
			else {
				locateImageButton_.setEnabled(true);
				locateImageButton_.setAlpha(1.0f);
			}
			if (user_.isOnline()) {
				stateImageView_.setBackgroundResource(R.drawable.profile_online);
			}
			else {
				stateImageView_.setBackgroundResource(R.drawable.profile_offline);
			}
		}
	}

	/**
	 * Maps a status transition to a message. For example, Invited to Friend gives the accept text,
	 * and Unknown to WaitingForAcceptance gives the request-sent text. A transition not matched
	 * here keeps the empty string.
	 */
	private void friendshipStatusChanged(User.FriendshipStatus oldStatus, User.FriendshipStatus newStatus) {
		String toastMessage = "";
		if (oldStatus == User.FriendshipStatus.Unknown
				&& newStatus == User.FriendshipStatus.WaitingForAcceptance) {
			toastMessage = getString(R.string.user_info_friendship_request_sent);
		}
		if (oldStatus == User.FriendshipStatus.Invited) {
			if (newStatus == User.FriendshipStatus.Friend) {
				toastMessage = getString(R.string.user_info_accept_friendship);
			}
			if (newStatus == User.FriendshipStatus.Unknown) {
				toastMessage = getString(R.string.user_info_decline_friendship);
			}
		}
		// Leaving a friendship or withdrawing a pending request, both ending in Unknown, share the
		// delete-friend message.
		if ((oldStatus == User.FriendshipStatus.Friend
			|| oldStatus == User.FriendshipStatus.WaitingForAcceptance)
				&& newStatus == User.FriendshipStatus.Unknown) {
			toastMessage = getString(R.string.user_info_delete_friend);
		}
		Toast.makeText(this, toastMessage, Toast.LENGTH_LONG).show();
	}
}
