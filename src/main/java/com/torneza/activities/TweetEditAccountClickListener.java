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
		// Both connect dialogs (3 and 1023) use this listener, so both arrive with request code 310.
		activity.startActivityForResult( intent, 310 );
	}
	
}
