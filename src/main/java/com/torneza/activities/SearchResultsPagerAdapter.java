/*
 * Backs the two-page search results pager: position 0 holds app results and position 1 user
 * results. Each getItem call builds a new fragment and stores it on the activity, so appsFragment
 * and usersFragment refer to the latest instance created.
 */
package com.torneza.activities;

import android.support.v4.app.Fragment;

import com.torneza.R;
import com.torneza.fragments.SearchAppsFragment;
import com.torneza.fragments.SearchFragment;
import com.torneza.widgets.pager.PageTitleProvider;

public final class SearchResultsPagerAdapter extends android.support.v4.app.FragmentPagerAdapter implements PageTitleProvider
{
	
	private SearchResultsActivity activity;
	
	public SearchResultsPagerAdapter( SearchResultsActivity activity, android.support.v4.app.FragmentManager fm )
	{ //ctr
		super( fm );
		this.activity = activity;
	}

	public int getCount()
	{
		return 2;
	}

	public String getPageTitle( int pos )
	{
		// Any position other than 0 and 1 gets a null title.
		switch ( pos )
		{
			case 0:
				return activity.getString( R.string.bigtitle_apps );
			case 1:
			{
				return activity.getString( R.string.bigtitle_users );
			}
		}
		return null;
	}

	public Fragment getItem( int pos )
	{
		switch ( pos )
		{
			case 0:
				activity.appsFragment = new SearchAppsFragment();
				// The search runs here only when pageIndicator.getCurrentPage() equals this position. The
				// other page gets no query from this call.
				if ( activity.pageIndicator.getCurrentPage() == 0 )
				{
					activity.appsFragment.search( activity.query );
				}
				return activity.appsFragment;
			case 1:
			{
				activity.usersFragment = new SearchFragment();
				if ( 1 == activity.pageIndicator.getCurrentPage() )
				{
					activity.usersFragment.search( activity.query );
				}
				return activity.usersFragment;
			}
		}
		// Any position other than 0 and 1 yields null; getCount limits the pager to those two.
		return null;
	}
	
}
