/*
 * Dialog click listener that, whichever button is pressed, reads the current text of the
 * activity's messageInput and passes it to sendTweet.
 */
package com.torneza.activities;

import android.content.DialogInterface;

final class TweetPostClickListener implements DialogInterface.OnClickListener
{
	
	private TweetActivity activity;
	
	TweetPostClickListener( TweetActivity activity )
	{ //ctr
		this.activity = activity;
	}

	public final void onClick( DialogInterface dialog, int which )
	{
		String m = activity.messageInput.getText().toString();
		activity.sendTweet( m );
	}
	
}
