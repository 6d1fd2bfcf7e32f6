package com.torneza.activities;

import com.torneza.widgets.pager.PageTitleProvider;

final class GenericAppsPagerAdapter implements PageTitleProvider
{
	
	private GenericAppsActivity activity;
	
	GenericAppsPagerAdapter( GenericAppsActivity activity )
	{ //ctr
		this.activity = activity;
	}

	/**
	 * Single page, titled with the activity's title as read on each call.
	 */
	public final int a()
	{
		return 1;
	}

	public final String a( int pos )
	{
		return activity.title;
	}
	
}
