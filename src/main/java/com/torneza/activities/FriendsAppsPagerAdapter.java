/*
 * Backs the friends' apps pager: the page count is read from FriendsAppsActivity.pageCount, and
 * each getItem call builds a new fragment for its position.
 */
package com.torneza.activities;

import android.support.v4.app.Fragment;

import com.torneza.R;
import com.torneza.fragments.FriendsAppsFragment;
import com.torneza.fragments.FriendsTopAppsFragment;
import com.torneza.widgets.pager.PageTitleProvider;

public final class FriendsAppsPagerAdapter extends android.support.v4.app.FragmentPagerAdapter implements PageTitleProvider
{
	
	private FriendsAppsActivity activity;
	
	public FriendsAppsPagerAdapter( FriendsAppsActivity activity, android.support.v4.app.FragmentManager fm )
	{ //ctr
		super( fm );
		this.activity = activity;
	}

	public int getCount()
	{
		return FriendsAppsActivity.pageCount;
	}

	public String getPageTitle( int pos )
	{
		// Position 0 is titled bigtitle_topapps and every other position bigtitle_topgames.
		return pos == 0 ? activity.getString( R.string.bigtitle_topapps ) :
			   activity.getString( R.string.bigtitle_topgames );
	}

	public Fragment getItem( int pos )
	{
		// Position 1 gets FriendsAppsFragment; position 0 and any other position get
		// FriendsTopAppsFragment.
		return pos == 1 
			   ? new FriendsAppsFragment()
			   : new FriendsTopAppsFragment();
	}
	
}
