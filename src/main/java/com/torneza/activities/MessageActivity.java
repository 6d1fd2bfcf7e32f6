/*
 * Screen for writing a private message to one user. startMessage starts it with the recipient's
 * id, name and picture as extras. onCreate finishes when no account or no recipient id is present
 * and otherwise shows the name as the header. OK hands the text to sendMessage, which starts a
 * single SendMessageTask. Dialog 2 offers a retry through SendMessageClickListener or a dismiss
 * through NoOpClickListener.
 */
package com.torneza.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.torneza.R;
import com.torneza.activities.tracked.TrackedActivity;
import com.torneza.model.Account;

public class MessageActivity extends TrackedActivity implements View.OnClickListener {
	
	private TextView 		headerText;
	EditText 				messageField;
	private Account account;

	private String 			picture = null;
	private String 			username = null;
	String 					userId = null;
	
	SendMessageTask 		sendTask = null;

	public static void startMessage(Context context, String userId, String username, String imageUrl) {
		Intent intent = new Intent(context, MessageActivity.class);
		// These extra keys must match the ones onCreate reads.
		intent.putExtra("uid", userId);
		intent.putExtra("username", username);
		intent.putExtra("picture", imageUrl);
		
		context.startActivity(intent);
	}
	
	
	/**
	 * Send the message to the user
	 * 
	 * @param message
	 */
	final void sendMessage(String message) {
		// Ignored while a send task exists, or when the recipient or message is null or blank; for
		// example '   ' trims to length 0 and is dropped.
		if (sendTask != null || userId == null || message == null || userId.trim().length() == 0 || message.trim().length() == 0)
			return;
		
		// The event value is the trimmed length, but the task receives the untrimmed message.
		trackEvent("SendMessage", MessageActivity.class.getName(), "", message.trim().length());

		(sendTask = new SendMessageTask(this, message)).execute();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		
		case R.id.Button_OK:
			sendMessage(messageField.getText().toString());
			break;
			
			
		case R.id.buttonClose:
		case R.id.Button_Cancel:
			finish();
			break;
			
		}
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Load user account
		account = Account.load(this);
		// finish() only schedules closing, so the setup below still runs.
		if (account == null)
			finish();
		
		setContentView(R.layout.activity_message);
		
		headerText = (TextView) findViewById(R.id.message_header);
		messageField = (EditText) findViewById(R.id.message);
		

		findViewById(R.id.Button_OK).setOnClickListener(this);
		findViewById(R.id.buttonClose).setOnClickListener(this);
		findViewById(R.id.Button_Cancel).setOnClickListener(this);
		

		// Read the recipient from the intent extras
		Intent intent = getIntent();
		if (intent != null && intent.getExtras() != null) {
			userId = intent.getExtras().getString("uid");
			username = intent.getExtras().getString("username");
			picture = intent.getExtras().getString("picture");
		}

		// As above, onCreate goes on after finish(); the header line still runs.
		if (userId == null)
			finish();

		// The header keeps its layout text when the name is null or blank.
		if (username != null && username.trim().length() > 0)
			headerText.setText( username );
	}
	
	
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		
		switch (id) {
		
            // Not cancelable, so the user must choose retry or cancel.
            case (2): {
                dialog = new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage(R.string.message_not_sent)
                    .setCancelable(false)
                    .setPositiveButton(R.string.button_retry, new SendMessageClickListener(this))
                    .setNegativeButton(android.R.string.cancel, new NoOpClickListener(this))
                    .create();
                break;
            }
			
		
            default:
            	dialog = super.onCreateDialog(id);
            	break;
		}
		return dialog;
	}

	
	@Override
	protected void onStart() {
		super.onStart();
		com.google.android.apps.analytics.tracker.AnalyticsTracker.getInstance().trackPageView("/sendPrivateMessage");
	}
	
}
