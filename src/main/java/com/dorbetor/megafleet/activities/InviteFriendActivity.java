/*
 * Shows an invitation screen for one device contact, whose id arrives in the intent built by
 * createIntent. onCreate reads that id and looks up the contact's first phone number and first
 * email address in the system contacts provider. It then enables only the buttons whose value was
 * found. Each button hands off to an external app with preset invitation text. Without the id
 * extra the activity finishes at once.
 */
package com.dorbetor.megafleet.activities;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.ShareCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.dorbetor.megafleet.R;
import com.dorbetor.megafleet.java.models.MegafleetDialog;
import com.dorbetor.megafleet.mfhttp.MFHttpLocalRequestsManager;
import com.dorbetor.megafleet.mfhttp.MFHttpRequestResult;
import com.dorbetor.megafleet.mfhttp.webapi.InviteUsersMFHttpRequest;

public class InviteFriendActivity extends MegaFleetActivity {
	/**
	 * Key shared by createIntent, which writes the contact id, and onCreate, which checks for it
	 * before reading it.
	 */
	private static final String EXTRA_CONTACT_ID = "EXTRA_CONTACT_ID";
	
	private Button inviteViaSms_;
	private Button inviteViaEmail_;
	/**
	 * Filled from the intent in onCreate and used only as the selection argument of the two
	 * contact lookups.
	 */
	private long contactId_;
	/**
	 * Stay null when the contact has no phone or email row, and updateUI then disables the
	 * matching button.
	 */
	private String email_, phone_;
	private MFHttpLocalRequestsManager requestManager_;
	private MegafleetDialog progressDialog_;

	public static Intent createIntent(Context context, long contactId) {
		Intent intent = new Intent(context, InviteFriendActivity.class);
		intent.putExtra(EXTRA_CONTACT_ID, contactId);
		return intent;
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.slide_out_top, R.anim.slide_in_top);
		setContentView(R.layout.ac_invite_friend);
		inviteViaSms_ = (Button) findViewById(R.id.invite_via_sms);
		inviteViaEmail_ = (Button) findViewById(R.id.invite_via_email);		
		// The lookups below need a contact id, so a launch without the extra closes the screen
		// instead.
		if (getIntent().hasExtra(EXTRA_CONTACT_ID)) {
		    requestManager_ = new MFHttpLocalRequestsManager(this);
		    requestManager_.setMFHttpRequestListener(new MFHttpLocalRequestsManager.MFHttpRequestListener() {
                @Override
                public void onRequestCompleted(String requestClassName, MFHttpRequestResult result) {
                    // The listener is told about every completed request, so only the invite
                    // request's class name triggers the close-and-toast path.
                    if (InviteUsersMFHttpRequest.class.getName().equals(requestClassName)) {
                        progressDialog_.cancel();
                        Toast.makeText(InviteFriendActivity.this, R.string.invite_email_was_sent, Toast.LENGTH_SHORT).show();
                        finish();
                    }
                }
            });
            // The -1 default cannot be returned here because hasExtra was checked just above.
            contactId_ = getIntent().getLongExtra(EXTRA_CONTACT_ID, -1);
            // Must run before updateUI, which reads phone_ and email_ to decide which buttons are
            // usable.
            checkContactData();			
            updateUI();
		} else {
			finish();
		}		
	}
	
	public void onCancelClick(View v) {
		finish();
		// Plays the same slide animations as onCreate when the screen closes.
		overridePendingTransition(R.anim.slide_out_top, R.anim.slide_in_top);
	}
	
	public void onEmailInviteClick(View v) {
		ShareCompat.IntentBuilder builder = ShareCompat.IntentBuilder.from(this);
		// The message/rfc822 MIME type narrows the chooser to apps that handle email.
		builder.setType("message/rfc822");
		builder.addEmailTo(email_);
		builder.setSubject(getString(R.string.email_invitation_subject));
		builder.setText(getString(R.string.email_invitation_message));
		builder.setChooserTitle(R.string.chooser_title);
		builder.startChooser();
	}
	
	public void onTextInviteClick(View v) {
        // An sms: URI opened with ACTION_VIEW starts a messaging app addressed to phone_, and the
        // sms_body extra prefills the text.
        Uri uri = Uri.parse("sms:" + phone_);
        Intent it = new Intent(Intent.ACTION_VIEW, uri);
        it.putExtra("sms_body", getString(R.string.text_invitation_message));
        startActivity(it);
    }
	
	private void checkContactData() {
		Cursor cursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
				null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID+"=?",
				new String[]{String.valueOf(contactId_)}, null);
		// Only the first matching row is used, so for a contact with several numbers the one the
		// provider returns first wins.
		if (cursor.moveToFirst()) {
			phone_ = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
		}		
		cursor.close();
		
		cursor = getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, 
				ContactsContract.CommonDataKinds.Email.CONTACT_ID+"=?", 
				new String[]{String.valueOf(contactId_)}, null);
		if (cursor.moveToFirst()) {
			email_ = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
		}
		cursor.close();
	}
	
	private void updateUI() {
		// TextUtils.isEmpty counts both null and "" as empty, so a missing value disables the
		// button and dims it to half opacity.
		inviteViaSms_.setEnabled(!TextUtils.isEmpty(phone_));
		inviteViaSms_.setAlpha(TextUtils.isEmpty(phone_) ? 0.5f : 1.0f);
		inviteViaEmail_.setEnabled(!TextUtils.isEmpty(email_));
		inviteViaEmail_.setAlpha(TextUtils.isEmpty(email_) ? 0.5f : 1.0f);
	}
}
