package com.torneza.activities;

import android.content.DialogInterface;
import android.content.Intent;

final class TweetAccountClickListener implements DialogInterface.OnClickListener
{
	
	private TweetActivity activity;
	
	TweetAccountClickListener( TweetActivity activity )
	{ //ctr
		this.activity = activity;
	}

	public final void onClick( DialogInterface dialog, int which )
	{
		Intent intent = new Intent( activity, EditAccountActivity.class );
		// Request code 310 is shared with TweetEditAccountClickListener.
		activity.startActivityForResult( intent, 310 );
	}
	
}
