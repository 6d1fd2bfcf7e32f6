package com.torneza.activities;

import android.content.DialogInterface;

final class BookmarksRefreshClickListener implements DialogInterface.OnClickListener
{
	
	private BookmarksActivity activity;
	
	BookmarksRefreshClickListener( BookmarksActivity activity )
	{
		this.activity = activity;
	}

	/**
	 * Same action as BookmarksRetryClickListener: only the empty view is refreshed.
	 */
	public final void onClick( DialogInterface dialog, int which )
	{
		activity.startClearBookmarks();
	}
	
}
