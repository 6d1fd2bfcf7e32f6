/*
 * Dialog click listener that dismisses the dialog, then parses the stored URI string into an
 * Intent and starts it; a string that fails to parse starts nothing.
 */
package com.torneza.activities;

import android.content.DialogInterface;
import android.content.Intent;

import java.net.URISyntaxException;

final class UriIntentClickListener implements DialogInterface.OnClickListener
{
	
	private final String uri;
	private HomeActivity activity;
	
	UriIntentClickListener( HomeActivity activity, final String uri )
	{ //ctr
		this.activity = activity;
		this.uri = uri;
	}

	public final void onClick( DialogInterface dialog, int which )
	{
		dialog.dismiss();
		try
		{
			activity.startActivity( Intent.parseUri(uri, 0) );
		}
		catch ( URISyntaxException err )
		{
			// Ignore
		}
	}
	
}
