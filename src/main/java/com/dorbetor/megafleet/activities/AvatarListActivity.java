/*
 * Shows the built-in avatars listed in resources and checks the row whose resource name matches
 * the file name in the user's current avatar URL. Tapping a row opens a confirmation dialog. Save
 * sends a change-avatar request unless that avatar is already the current one. On success it
 * registers a listener with AuthorizedUserManager and asks for fresh user data. When that data
 * reports the new avatar, the check mark is recomputed and both dialogs close. Row positions,
 * avatars_ indexes and adapter order must stay aligned, because clicks and check marks use
 * position as an index into avatars_.
 */
package com.dorbetor.megafleet.activities;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.dorbetor.megafleet.AuthorizedUserManager;
import com.dorbetor.megafleet.ErrorDialogsManager;
import com.dorbetor.megafleet.R;
import com.dorbetor.megafleet.activities.adapters.AvatarsAdapter;
import com.dorbetor.megafleet.android.view.DialogButtonView;
import com.dorbetor.megafleet.android.view.RoundedImageView;
import com.dorbetor.megafleet.content.services.MegaFleetService;
import com.dorbetor.megafleet.java.models.Avatar;
import com.dorbetor.megafleet.java.models.MegafleetDialog;
import com.dorbetor.megafleet.mfhttp.MFHttpLocalRequestsManager;
import com.dorbetor.megafleet.mfhttp.MFHttpRequestResult;
import com.dorbetor.megafleet.mfhttp.MFHttpUtils;
import com.dorbetor.megafleet.mfhttp.webapi.ChangeAvatarFromDefaultsMFHttpRequest;

import java.util.ArrayList;
import java.util.List;

public class AvatarListActivity extends MegaFleetActivity {

	/**
	 * Filled once in onCreate with the same entries, in the same order, as avatars_.
	 */
	private ArrayAdapter<Avatar> adapter_;

	private ListView avatarsList_;
	/**
	 * Rebuilt in onCreate. Its order matches the adapter's, so list positions index into it
	 * directly.
	 */
	private List<Avatar> avatars_ = new ArrayList<Avatar>();

	/**
	 * Replaced with a new listener after each successful change request.
	 */
	private AuthorizedUserManager.OnUserDataChangesListener userDataChangesListener_;
	/**
	 * A new manager is created on every Save click. onPause detaches the latest one when the
	 * activity finishes.
	 */
	private MFHttpLocalRequestsManager requestManager_;

	public static Intent createIntent(Context context){
		return new Intent(context, AvatarListActivity.class);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_avatar_list);

		adapter_ = new AvatarsAdapter(this);

		avatarsList_ = (ListView) findViewById(android.R.id.list);
		avatarsList_.setTextFilterEnabled(true);
		// Single-choice mode keeps at most one row checked, which checkAvatarList relies on.
		avatarsList_.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
		avatarsList_.setAdapter(adapter_);

		final Resources res = getResources();

		avatarsList_.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// In single-choice mode the tapped row becomes checked. This call moves the mark
				// back to the avatar actually saved.
				checkAvatarList();

				final Avatar avatar = avatars_.get(position);
				final MegafleetDialog dialog = MegafleetDialog.createDialog(AvatarListActivity.this, R.layout.dlg_avatar_saving);

				RoundedImageView avatarImage = (RoundedImageView) dialog.findViewById(R.id.avatar_image);
				TextView title = (TextView) dialog.findViewById(R.id.title);
				DialogButtonView saveButton = (DialogButtonView) dialog.findViewById(R.id.button_save);
				ImageButton closeButton = (ImageButton) dialog.findViewById(R.id.close_button);

				title.setText(avatar.getTitle());
				avatarImage.setImageResource(avatar.getResourceId());

				saveButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View saver) {
						final MegafleetDialog loadingDialog = MegafleetDialog.createDialog(AvatarListActivity.this, R.layout.dlg_loading);
						// Not cancelable, so it stays up until a request outcome or a user-data
						// callback dismisses it.
						loadingDialog.setCancelable(false);

						requestManager_ = new MFHttpLocalRequestsManager(AvatarListActivity.this);
						requestManager_.setMFHttpRequestListener(new MFHttpLocalRequestsManager.MFHttpRequestListener() {
							@Override
							public void onRequestCompleted(String requestClassName, MFHttpRequestResult requestResult) {
								// Results for other request classes are ignored.
								if(requestClassName.equals(ChangeAvatarFromDefaultsMFHttpRequest.class.getName())){
									switch (requestResult.getOutcome()){
										case Success:
											// The request only succeeded on the server, so the
											// list is re-marked once the refreshed user data
											// reports the new avatar.
											userDataChangesListener_ = new AuthorizedUserManager.OnUserDataChangesListener() {

												@Override
												public void onNicknameChanged(String nickname) {
												}

												@Override
												public void onErrorHappens(String errorMessage) {
													dialog.dismiss();

													if (loadingDialog != null && loadingDialog.isShowing()){
														loadingDialog.dismiss();
													}

													ErrorDialogsManager.getInstance().showErrorDialog(AvatarListActivity.this, errorMessage);
												}

												@Override
												public void onAvatarChanged(String avatarUrl) {
													// Recomputes the check mark against the new avatar
													// URL.
													checkAvatarList();

													dialog.dismiss();

													if (loadingDialog != null && loadingDialog.isShowing()){
														loadingDialog.dismiss();
													}
												}
											};

											// The listener is registered before
											// updateAuthorizedData so it is in place when the
											// refresh reports back.
											AuthorizedUserManager.getInstance(AvatarListActivity.this).registerChangesListener(userDataChangesListener_);

											// we need to update information about user, so Avatar list will be updated
											AuthorizedUserManager.getInstance(AvatarListActivity.this).updateAuthorizedData();
											break;

										// Network failures close both dialogs and go to the
										// inherited network-error handler.
										case HttpResponseException:
											dialog.dismiss();
											loadingDialog.dismiss();
											onNetworkErrorReceived(MegaFleetService.NetworkErrorType.HttpResponseError);
											break;
										case ConnectException:
											dialog.dismiss();
											loadingDialog.dismiss();
											onNetworkErrorReceived(MegaFleetService.NetworkErrorType.ConnectionError);
											break;
									}
								}
							}
						});

						// The resource entry name, e.g. "cat" for a drawable named cat, is what
						// gets compared with the file name in the avatar URL.
						String avatarName = res.getResourceEntryName(avatar.getResourceId());

						String oldAvatarPath = AuthorizedUserManager.getInstance(AvatarListActivity.this).getAvatarUrl();
						if (!TextUtils.isEmpty(oldAvatarPath)){
							// Takes the file name after the last slash and drops its extension, so
							// ".../cat.png" becomes "cat"; a name with no dot is kept whole.
							String oldAvatarName = oldAvatarPath.substring(oldAvatarPath.lastIndexOf("/") + 1);
							if (oldAvatarName.contains(".")) {
								oldAvatarName = oldAvatarName.substring(0, oldAvatarName.lastIndexOf("."));
							}

							// Choosing the current avatar, compared case-insensitively, just
							// closes the dialog. No request is sent and the loading dialog is
							// never shown.
							if(avatarName.equalsIgnoreCase(oldAvatarName)){
								dialog.dismiss();
								return;
							}
						}

						loadingDialog.show();

						// The request carries the user's secret token and the avatar's resource
						// name, and runs on the short-requests queue.
						requestManager_.startRequest(new ChangeAvatarFromDefaultsMFHttpRequest(
								AuthorizedUserManager.getInstance(AvatarListActivity.this).getSecretToken(), avatarName),
								MFHttpUtils.HttpRequestsQueueType.ShortRequests);
					}
				});

				closeButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});

				dialog.show();
			}
		});

		avatars_ = new ArrayList<Avatar>();
		// default_avatars holds two array references: index 0 is titles and index 1 is drawables.
		// A missing reference falls back to 0.
		TypedArray defaultAvatarsData = res.obtainTypedArray(R.array.default_avatars);
		TypedArray avatarsDrawableResources = res.obtainTypedArray(defaultAvatarsData.getResourceId(1, 0));
		TypedArray avatarsTitles = res.obtainTypedArray(defaultAvatarsData.getResourceId(0, 0));

		// Titles are read at the same index as drawables. Entries without a drawable (-1) are
		// skipped, so avatars_ can be shorter than the resource arrays.
		for (int i = 0; i< avatarsDrawableResources.length(); i++){
			int avatarDrawableResourceId = avatarsDrawableResources.getResourceId(i, -1);
			if (avatarDrawableResourceId != -1){
				String avatarTitle = avatarsTitles.getString(i);
				// A missing title falls back to a generic "unknown" string.
				if (avatarTitle == null){
					avatarTitle = getResources().getString(R.string.default_avatar_unknown);
				}

				avatars_.add(new Avatar(avatarTitle, avatarDrawableResourceId));
			}
		}

		// TypedArrays must be recycled after use, and each one is read before this point.
		defaultAvatarsData.recycle();
		avatarsDrawableResources.recycle();
		avatarsTitles.recycle();

		// The adapter receives the same avatars in the same order, keeping positions aligned with
		// avatars_.
		adapter_.addAll(avatars_);
		adapter_.notifyDataSetChanged();

		// Marks the current avatar as soon as the list opens.
		checkAvatarList();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// The listener is detached only when finishing, so a paused-but-alive activity still gets
		// its request results.
		if (isFinishing() && requestManager_ != null){
			requestManager_.setMFHttpRequestListener(null);
			requestManager_.releaseObservers();
		}
	}

	public void onBackClick(View v){
		finish();
	}

	private void checkAvatarList(){
		// With no avatars or an empty list there is nothing to mark.
		if (avatars_ == null || avatars_.size() == 0 || avatarsList_ == null || avatarsList_.getCount() == 0){
			return;
		}

		String oldAvatarPath = AuthorizedUserManager.getInstance(AvatarListActivity.this).getAvatarUrl();
		// An empty avatar URL leaves every check state as it is.
		if (!TextUtils.isEmpty(oldAvatarPath)){
			String oldAvatarName = oldAvatarPath.substring(oldAvatarPath.lastIndexOf("/") + 1);
			if (oldAvatarName.contains(".")) {
				oldAvatarName = oldAvatarName.substring(0, oldAvatarName.lastIndexOf("."));
			}

			for (Avatar avatar : avatars_){
				String avatarName = getResources().getResourceEntryName(avatar.getResourceId());

				if(avatarName.equalsIgnoreCase(oldAvatarName)){
					// indexOf returns the first equal element, which matches this avatar's
					// position as long as the entries are distinct.
					avatarsList_.setItemChecked(avatars_.indexOf(avatar), true);
				}else{
					avatarsList_.setItemChecked(avatars_.indexOf(avatar), false);
				}
			}
		}
	}
}
