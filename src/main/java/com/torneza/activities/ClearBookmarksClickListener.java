/*
 * Dialog listener that hands every press to the owning BookmarksActivity's startClearBookmarks,
 * whichever dialog or button produced it.
 */
package com.torneza.activities;

import android.content.DialogInterface;

final class ClearBookmarksClickListener implements DialogInterface.OnClickListener
{
	
	private BookmarksActivity activity;
	
	ClearBookmarksClickListener( BookmarksActivity activity )
	{
		this.activity = activity;
	}

	/**
	 * Starts clearing the bookmarks: Yes in the confirm dialog and Retry after a failed clear.
	 */
	public final void onClick( DialogInterface dialog, int which )
	{
		activity.startClearBookmarks();
	}
	
}
