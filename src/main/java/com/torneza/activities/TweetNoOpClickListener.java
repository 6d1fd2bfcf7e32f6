/*
 * Dialog click listener for TweetActivity whose onClick takes no action, whichever button is
 * pressed.
 */
package com.torneza.activities;

import android.content.DialogInterface;

final class TweetNoOpClickListener implements DialogInterface.OnClickListener
{
	
	private TweetActivity activity;
	
	TweetNoOpClickListener( TweetActivity activity )
	{ //ctr
		this.activity = activity;
	}

	public final void onClick( DialogInterface dialog, int which )
	{
		//ignore
	}
	
}
