/*
 * Supplies titles for a one-page pager: getCount always returns one, and every position gets the
 * bigtitle_bookmarks string from the activity's resources.
 */
package com.torneza.activities;

import com.torneza.R;
import com.torneza.widgets.pager.PageTitleProvider;

final class BookmarksPagerAdapter implements PageTitleProvider
{
	
	private BookmarksActivity activity;
	
	BookmarksPagerAdapter( BookmarksActivity activity )
	{ //ctr
		this.activity = activity;
	}

	public final int getCount()
	{
		return 1;
	}

	public final String getPageTitle(int pos)
	{
		return activity.getString( R.string.bigtitle_bookmarks );
	}
	
}
