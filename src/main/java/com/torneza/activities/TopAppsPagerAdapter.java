/*
 * Backs a four-page pager of top-app lists: trending, popular, paid and updated. Each position
 * gets a PrefFilterFragment built from an apps/top.json path with the matching t value and the
 * activity's two filter storage keys.
 */
package com.torneza.activities;

import android.support.v4.app.Fragment;

import com.torneza.R;
import com.torneza.fragments.PrefFilterFragment;
import com.torneza.widgets.pager.PageTitleProvider;

public final class TopAppsPagerAdapter extends android.support.v4.app.FragmentPagerAdapter implements PageTitleProvider
{
	
	private TopAppsActivity activity;
	
	public TopAppsPagerAdapter( TopAppsActivity activity, android.support.v4.app.FragmentManager fm )
	{ //ctr
		super( fm );
		this.activity = activity;
	}

	public int getCount()
	{
		return 4;
	}

	public String getPageTitle( int pos )
	{
		switch ( pos )
		{
			case 0:
				return activity.getString( R.string.bigtitle_trending );
			case 1:
				return activity.getString( R.string.bigtitle_popular );
			case 2:
				return activity.getString( R.string.bigtitle_paid );
			case 3:
				return activity.getString( R.string.bigtitle_updated );
		}
		// Positions outside 0 to 3 get an empty title, while getItem returns null for them.
		return "";
	}

	public Fragment getItem( int pos )
	{
		// The keys are read on every getItem call, category first and timeframe second, so a page
		// built later uses the filters in effect at that moment.
		String[] filter = new String[]
		{
				activity.categoryFilter.getStorageKey(),
				activity.timeframeFilter.getStorageKey()
		};
		
		switch ( pos )
		{
			case 0:
				return PrefFilterFragment.newInstance(
					"apps/top.json?t=trending",
					filter );
			case 1:
				return PrefFilterFragment.newInstance(
					"apps/top.json?t=popular",
					filter );
			case 2:
				return PrefFilterFragment.newInstance(
					"apps/top.json?t=paid",
					filter );
			case 3:
				return PrefFilterFragment.newInstance(
					"apps/top.json?t=updated",
					filter );
		}
		return null;
	}
	
}
