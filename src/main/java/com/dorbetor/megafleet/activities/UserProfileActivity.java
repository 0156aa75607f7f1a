/*
 * Shows the signed-in user's nickname and avatar from AuthorizedUserManager and keeps them current
 * through a change listener that is registered in onCreate and unregistered in onDestroy. A
 * nickname edit or a picked photo becomes a request run by MFHttpLocalRequestsManager. A
 * non-cancelable loading dialog stays up until a request of one of those two classes completes. On
 * success the activity does not update its views itself: it asks the manager to reload the user
 * data, and the listener redraws them. Failures become error dialogs chosen by outcome and status
 * code.
 */
package com.dorbetor.megafleet.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.dorbetor.megafleet.AuthorizedUserManager;
import com.dorbetor.megafleet.ErrorDialogsManager;
import com.dorbetor.megafleet.GCMRegistrationHelper;
import com.dorbetor.megafleet.R;
import com.dorbetor.megafleet.android.view.RoundedImageView;
import com.dorbetor.megafleet.content.database.MessagesTableHelper;
import com.dorbetor.megafleet.java.models.MegafleetDialog;
import com.dorbetor.megafleet.java.validators.BaseValidatorConditionChecker;
import com.dorbetor.megafleet.java.validators.RegexpChecker;
import com.dorbetor.megafleet.mfhttp.MFHttpLocalRequestsManager;
import com.dorbetor.megafleet.mfhttp.MFHttpRequestResult;
import com.dorbetor.megafleet.mfhttp.MFHttpUtils;
import com.dorbetor.megafleet.mfhttp.webapi.ChangeAvatarMFHttpRequest;
import com.dorbetor.megafleet.mfhttp.webapi.ChangeNicknameMFHttpRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The signed-in user's own profile: shows and changes the nickname and the avatar, opens the
 * blocked users list and signs out.
 */
public class UserProfileActivity extends MegaFleetActivity {

    private static final String TAG = "MegaFleet - " + UserProfileActivity.class.getName();
    /**
     * Matched in onActivityResult so that only the photo picker's result starts an avatar upload.
     */
    private static final int PICK_PHOTO_REQUEST_CODE = 1;
    /**
     * A fixed name in the cache directory, so each upload overwrites the previous copy instead of
     * leaving a new file behind.
     */
    private static final String AVATAR_FILE_NAME = "avatar.jpg";

    private RoundedImageView avatarImageView_;
    private EditText nicknameEditText_;
    private MegafleetDialog loadingDialog_;
    /**
     * Created in onCreate; its listener is detached and its observers released in onPause once the
     * activity is finishing.
     */
    private MFHttpLocalRequestsManager requestManager_;
    /** Kept in a field because AuthorizedUserManager holds its listeners weakly. */
    private AuthorizedUserManager.OnUserDataChangesListener userDataChangesListener_;

    /**
     * No extras are needed, because everything the screen shows is read from
     * AuthorizedUserManager.
     */
    public static Intent createIntent(Context context) {
        return new Intent(context, UserProfileActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_user_profile);

        avatarImageView_ = (RoundedImageView) findViewById(R.id.user_profile_avatar);
        nicknameEditText_ = (EditText) findViewById(R.id.user_profile_nickname);

        loadingDialog_ = MegafleetDialog.createDialog(this, R.layout.dlg_loading);
        // The user cannot dismiss the dialog while a request is in flight; only onRequestCompleted
        // closes it.
        loadingDialog_.setCancelable(false);

        // Final so that the request listener below can call updateAuthorizedData on it.
        final AuthorizedUserManager userManager = AuthorizedUserManager.getInstance(this);
        // These are the starting values from the stored user data; later changes arrive through
        // the listener.
        nicknameEditText_.setText(userManager.getNickName());
        ImageLoader.getInstance().displayImage(userManager.getAvatarUrl(), avatarImageView_);

        // Mirrors each change the manager reports onto the views and shows the manager's own
        // errors as dialogs.
        userDataChangesListener_ = new AuthorizedUserManager.OnUserDataChangesListener() {
            @Override
            public void onNicknameChanged(String nickname) {
                nicknameEditText_.setText(nickname);
            }

            @Override
            public void onAvatarChanged(String avatarUrl) {
                ImageLoader.getInstance().displayImage(avatarUrl, avatarImageView_);
            }

            @Override
            public void onErrorHappens(String message) {
                ErrorDialogsManager.getInstance().showErrorDialog(UserProfileActivity.this, message);
            }
        };
        userManager.registerChangesListener(userDataChangesListener_);

        requestManager_ = new MFHttpLocalRequestsManager(this);
        // The callback hears about requests by class name, so it must filter for the ones this
        // screen started.
        requestManager_.setMFHttpRequestListener(new MFHttpLocalRequestsManager.MFHttpRequestListener() {
            @Override
            public void onRequestCompleted(String requestClassName, MFHttpRequestResult result) {
                boolean isNicknameRequest = requestClassName.equals(ChangeNicknameMFHttpRequest.class.getName());
                // Any other request class returns here and leaves the loading dialog as it is.
                if (!isNicknameRequest && !requestClassName.equals(ChangeAvatarMFHttpRequest.class.getName())) {
                    return;
                }
                // Dismissed before the switch, so every handled completion closes the dialog,
                // including outcomes the switch does not list.
                loadingDialog_.dismiss();

                // Outcomes other than the three cases below do nothing beyond dismissing the
                // dialog.
                switch (result.getOutcome()) {
                    case Success:
                        // The new nickname or avatar reaches the screen through the change
                        // listener once the user data is reloaded.
                        userManager.updateAuthorizedData();
                        break;
                    case HttpResponseException:
                        // 409 Conflict: the nickname is already taken, as at registration
                        if (isNicknameRequest && result.getStatusCode() == 409) {
                            // The field is trimmed the same way as when the request was sent, so
                            // the message names the nickname that was rejected.
                            MegafleetDialog.createErrorDialog(UserProfileActivity.this, getString(
                                    R.string.registration_failed_response_nickname, nicknameEditText_.getText().toString().trim())).show();
                        } else {
                            // Any other HTTP error, including a 409 for an avatar upload, is
                            // reported as the server being unavailable.
                            ErrorDialogsManager.getInstance().showErrorDialog(UserProfileActivity.this, getString(R.string.server_not_available));
                        }
                        break;
                    case ConnectException:
                        ErrorDialogsManager.getInstance().showErrorDialog(UserProfileActivity.this, getString(R.string.no_internet_connection));
                        break;
                }
            }
        });
    }

    @Override
    protected void onPause() {
        // Only a real finish detaches the listener. A pause such as while the photo picker is open
        // keeps the listener, so the request's result still arrives.
        if (isFinishing()) {
            // Cleared before the observers are released, so no late callback reaches a finishing
            // activity's dialog or views.
            requestManager_.setMFHttpRequestListener(null);
            requestManager_.releaseObservers();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate, so the manager stops notifying this activity's
        // views.
        AuthorizedUserManager.getInstance(this).unregisterChangesListener(userDataChangesListener_);
        super.onDestroy();
    }

    public void onBackClick(View view) {
        finish();
    }

    /**
     * Checks the nickname as registration does: 5 to 12 characters, then the nickname pattern.
     */
    public void onChangeNicknameClick(View view) {
        // Trimming keeps surrounding spaces from making an unchanged nickname look new and from
        // failing the pattern.
        String nickname = nicknameEditText_.getText().toString().trim();
        String incorrectNicknameMessage = getString(R.string.incorrect_nickname);

        // An unchanged nickname sends nothing and shows nothing.
        if (nickname.equals(AuthorizedUserManager.getInstance(this).getNickName())) {
            return;
        } else if (nickname.length() > BaseValidatorConditionChecker.MAX_NICKNAME_LENGHT
                || nickname.length() < BaseValidatorConditionChecker.MIN_NICKNAME_LENGHT) {
            // Length is tested before the pattern, so a wrong length gets the size message rather
            // than the generic one.
            MegafleetDialog.createErrorDialog(this, getString(R.string.incorrect_nickname_size)).show();
        } else if (!RegexpChecker.createNicknameRegexpChecker(incorrectNicknameMessage).checkCondition(nickname)) {
            MegafleetDialog.createErrorDialog(this, incorrectNicknameMessage).show();
        } else {
            // Shown before the request starts; dismissed in onRequestCompleted.
            loadingDialog_.show();
            requestManager_.startRequest(new ChangeNicknameMFHttpRequest(MFHttpUtils.getMegafleetToken(this), nickname),
                    MFHttpUtils.HttpRequestsQueueType.ShortRequests);
        }
    }

    public void onChooseAvatarClick(View view) {
        // The avatar choice is made in AvatarListActivity; this screen waits for no result from
        // it.
        startActivity(AvatarListActivity.createIntent(this));
    }

    public void onUploadPhotoClick(View view) {
        // ACTION_GET_CONTENT with an image type lets any app that provides content return a
        // picture; the answer comes back in onActivityResult.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(intent, PICK_PHOTO_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, another request code, or a result without a URI is ignored.
        if (requestCode == PICK_PHOTO_REQUEST_CODE && resultCode == RESULT_OK && data != null && data.getData() != null) {
            // The picked image is copied into the app's cache, so the queued upload reads a file
            // of its own.
            File avatarFile = new File(getCacheDir(), AVATAR_FILE_NAME);
            try {
                copyToFile(data.getData(), avatarFile);
            } catch (IOException e) {
                // A failed copy shows an error and starts no upload.
                Log.e(TAG, "Unable to read the picked photo: " + e.getMessage());
                ErrorDialogsManager.getInstance().showErrorDialog(this, getString(R.string.user_profile_photo_not_read));
                return;
            }
            // Shown only after the copy succeeds; dismissed when the avatar request completes.
            loadingDialog_.show();
            // Only the upload queue sends a file body.
            requestManager_.startRequest(new ChangeAvatarMFHttpRequest(MFHttpUtils.getMegafleetToken(this), avatarFile),
                    MFHttpUtils.HttpRequestsQueueType.Upload);
        }
    }

    public void onBlockedUsersClick(View view) {
        startActivity(UserListActivity.createIntent(this, UserListActivity.LaunchMode.BlockedUsers));
    }

    /**
     * Forgets the user and the push registration, deletes the voice messages and returns to the
     * login screen in a new task.
     */
    public void onSignOutClick(View view) {
        // Local user data is cleared first, so LoginActivity starts with no signed-in user.
        AuthorizedUserManager.getInstance(this).clearData();
        // Uses the application context because this activity finishes right after this call.
        new GCMRegistrationHelper(getApplicationContext()).unregister();
        // Deletes the signed-out user's stored voice message files.
        MessagesTableHelper.deleteMessagesFolder(this);
        startActivity(LoginActivity.createIntent(this));
        // Removes the profile screen, so going back from the login screen cannot return to it.
        finish();
    }

    /**
     * Streams the content behind the URI into the file, overwriting it. It throws IOException when
     * the resolver returns no stream.
     */
    private void copyToFile(Uri uri, File file) throws IOException {
        InputStream input = getContentResolver().openInputStream(uri);
        if (input == null) {
            throw new IOException("No content at " + uri);
        }
        OutputStream output = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int count;
            // read returns -1 at the end. A read can fill less than the buffer, so only count
            // bytes are written; for example, a 10000-byte image is written as 8192 bytes and then
            // 1808.
            while ((count = input.read(buffer)) != -1) {
                output.write(buffer, 0, count);
            }
        } finally {
            input.close();
            output.close();
        }
    }
}
