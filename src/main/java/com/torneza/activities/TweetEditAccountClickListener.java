package com.torneza.activities;

import android.content.DialogInterface;
import android.content.Intent;

final class TweetEditAccountClickListener implements DialogInterface.OnClickListener
{
	
	private TweetActivity activity;
	
	TweetEditAccountClickListener( TweetActivity activity )
	{ //ctr
		this.activity = activity;
	}

	public final void onClick( DialogInterface dialog, int which )
	{
		Intent intent = new Intent( activity, EditAccountActivity.class );
		// Request code 310 is shared with TweetAccountClickListener, so both arrive with the same
		// result code.
		activity.startActivityForResult( intent, 310 );
	}
	
}
