/*
 * Lets the user edit and post a tweet: the message and heading arrive prefilled from intent
 * extras, and OK posts through a PostTweetTask. The account is loaded in onCreate and again in
 * each onResume. With no account the screen finishes at once; without a Twitter connection, dialog
 * 3 offers to connect through TweetEditAccountClickListener. onCreateDialog also builds an
 * unauthorized prompt (1023) and a non-cancelable retry prompt (2), whose buttons use listener
 * classes that receive this activity.
 */
package com.torneza.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.torneza.R;
import com.torneza.activities.tracked.TrackedActivity;
import com.torneza.model.Account;
import com.torneza.widgets.FrameImageView;

public class TweetActivity extends TrackedActivity implements View.OnClickListener {

	private FrameImageView headImage;
	EditText messageInput;
	private TextView headingText;
	Account account;

	private String tweetMessage = null;
	private String tweetHeading = null;

	/**
	 * Non-null once a post has started; sendTweet checks it, so repeated taps start at most one
	 * task while it stays set.
	 */
	PostTweetTask tweetTask = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_tweet);
		
		headImage = (FrameImageView) findViewById(R.id.framedHead);
		messageInput = (EditText) findViewById(R.id.tweetMessage);
		headingText = (TextView) findViewById(R.id.tweetHeading);
		
		findViewById(R.id.Button_OK).setOnClickListener(this);
		findViewById(R.id.buttonClose).setOnClickListener(this);
		findViewById(R.id.Button_Cancel).setOnClickListener(this);
		
		Intent intent = getIntent();
		if (intent != null && intent.getExtras() != null) {
			tweetMessage = intent.getExtras().getString("tweetMessage");
			tweetHeading = intent.getExtras().getString("tweetHeading");
		}
		
		// Blank or whitespace-only extras keep the layout's own text.
		if (tweetMessage != null && tweetMessage.trim().length() > 0) {
			messageInput.setText(tweetMessage);
		}
		if (tweetHeading != null && tweetHeading.trim().length() > 0) {
			headingText.setText(tweetHeading);
		}

		// Loaded after the views are set up; onResume loads it again.
		account = Account.load(this);
		
		if (account != null) {
			if (!account.isTwitterConnected()) {
				showDialog(3);
			}
		} else {
			// no account ?
			// we don't show anything
			finish();
		}
		
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog d = null;
		switch (id) {
		case 3: 
			// twitter not connected yet
			d = new AlertDialog.Builder(this)
				.setTitle(R.string.profile_connect_twitter)
				.setMessage(R.string.profile_connect_twitter_hint)
				.setPositiveButton(R.string.button_connect, new TweetEditAccountClickListener(this))
				.setNegativeButton(android.R.string.cancel, null)
				.create();
			break;
		// An unauthorized post offers the same connect action as dialog 3, with a different
		// message.
		case 1023: 
			// tweet was not authorized
			d = new AlertDialog.Builder(this)
				.setTitle(R.string.profile_connect_twitter)
				.setMessage(R.string.tweet_unauthorized)
				.setPositiveButton(R.string.button_connect, new TweetEditAccountClickListener(this))
				.setNegativeButton(android.R.string.cancel, null)
				.create();
			break;
		// The retry dialog cannot be dismissed with back; the user must pick retry or cancel.
		case 2: 
			// retry posting
			d = new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setMessage(R.string.message_retry)
				.setCancelable(false)
				.setPositiveButton(R.string.button_retry, new TweetPostClickListener(this))
			    .setNegativeButton(android.R.string.cancel, new TweetNoOpClickListener(this))
			    .create();
			break;
		default:
			d = super.onCreateDialog(id);
			break;
		}
		return d;
	}

	/**
	 * A null or blank message is ignored silently; the tracked value is the trimmed length, so a
	 * message of "  hi " records 2.
	 */
	final void sendTweet(String message) {
		if (tweetTask == null) {
			if (message != null && message.trim().length() != 0) {
				trackEvent("Click", "InviteFriend", "Twitter", message.trim().length());
				(tweetTask = new PostTweetTask(this, message)).execute();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloaded on every resume, so a Twitter connection made on another screen is seen by the
		// OK handler.
		account = Account.load(this);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.buttonClose:
			finish();
			break;
		case R.id.Button_OK:
			// Prompts to connect only when an account exists and lacks Twitter; otherwise the
			// current text goes to sendTweet.
			if (account != null && !account.isTwitterConnected()) {
				// prompt user to configure twitter account
				showDialog(3);
			} else {
				sendTweet(messageInput.getText().toString());
			}
			break;
		case R.id.Button_Cancel:
			// just close this activity: user choose Cancel
			finish();
			break;
		}
	}
	
}
