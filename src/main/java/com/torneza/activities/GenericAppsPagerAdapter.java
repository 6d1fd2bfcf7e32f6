/*
 * Titles a one-page pager: getCount returns one, and every position shows the activity's title
 * field as it reads at call time.
 */
package com.torneza.activities;

import com.torneza.widgets.pager.PageTitleProvider;

final class GenericAppsPagerAdapter implements PageTitleProvider
{
	
	private GenericAppsActivity activity;
	
	GenericAppsPagerAdapter( GenericAppsActivity activity )
	{ //ctr
		this.activity = activity;
	}

	public final int getCount()
	{
		return 1;
	}

	public final String getPageTitle(int pos)
	{
		return activity.title;
	}
	
}
