/*
 * Dialog click listener that, whichever button is pressed, logs a Click/Home/AvatarInfo event
 * through HomeActivity.trackEvent and then opens MyFriendsActivity.
 */
package com.torneza.activities;

import android.content.DialogInterface;
import android.content.Intent;

final class MyFriendsClickListener implements DialogInterface.OnClickListener
{
	private HomeActivity activity;
	
	MyFriendsClickListener( HomeActivity activity )
	{
		this.activity = activity;
	}
	
	public final void onClick( DialogInterface dialog, int which )
	{
		HomeActivity.trackEvent(
				"Click",
				"Home",
				"AvatarInfo" );
		activity.startActivity( new Intent(activity, MyFriendsActivity.class) );
	}
	
}
