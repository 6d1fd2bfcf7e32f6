package com.torneza.activities;

import android.content.DialogInterface;

final class BookmarksRetryClickListener implements DialogInterface.OnClickListener
{
	
	private BookmarksActivity activity;
	
	BookmarksRetryClickListener( BookmarksActivity activity )
	{
		this.activity = activity;
	}

	/**
	 * Same action as BookmarksRefreshClickListener: only the empty view is refreshed.
	 */
	public final void onClick( DialogInterface dialog, int which )
	{
		activity.startClearBookmarks();
	}
	
}
