/*
 * Supplies two pages for the user activity's pager: position 0 shows the user's apps and any other
 * position shows games, both as UserAppsFragment for the activity's userId with type 0 or 1.
 * Titles come from string resources through PageTitleProvider, using the same position test so
 * each title matches its page.
 */
package com.torneza.activities;

import android.support.v4.app.Fragment;

import com.torneza.R;
import com.torneza.fragments.UserAppsFragment;
import com.torneza.widgets.pager.PageTitleProvider;

public final class UserFragmentPagerAdapter extends android.support.v4.app.FragmentPagerAdapter implements PageTitleProvider {
	
	private UserFragmentActivity activity;

	public UserFragmentPagerAdapter(UserFragmentActivity activity, android.support.v4.app.FragmentManager fm) {
		super(fm);
		this.activity = activity;
	}
	
	@Override
	public final int getCount() {
		// Must match getPageTitle and getItem(), which only distinguish position 0 from the rest.
		return 2;
	}

	@Override
	public final String getPageTitle(int position) {
		return position == 0 ? this.activity.getString(R.string.bigtitle_apps) : this.activity.getString(R.string.bigtitle_games);
	}

	@Override
	public final Fragment getItem(int position) {
		Fragment f;
		if (position == 0) {
			f = UserAppsFragment.newInstance(activity.userId, 0);
		} else {
			// showed as games
			f = UserAppsFragment.newInstance(activity.userId, 1);
		}
		return f; 
	}
}
