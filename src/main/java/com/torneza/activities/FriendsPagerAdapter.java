/*
 * Feeds MyFriendsActivity's two-page pager: position 0 is the friends list and 1 the friend
 * requests, and titles use the same positions. FragmentPagerAdapter calls getItem only for
 * positions it has not created yet and keeps those fragments.
 */
package com.torneza.activities;

import android.support.v4.app.Fragment;

import com.torneza.R;
import com.torneza.fragments.BaseListFragment;
import com.torneza.fragments.FriendRequestsFragment;
import com.torneza.fragments.FriendsListFragment;
import com.torneza.widgets.pager.PageTitleProvider;

final class FriendsPagerAdapter extends android.support.v4.app.FragmentPagerAdapter implements
		PageTitleProvider {

	/* The owner activity */
	private MyFriendsActivity activity;

	/**
	 * Constructor
	 * 
	 * @param activity
	 * @param fragmentManager
	 */
	public FriendsPagerAdapter(MyFriendsActivity activity,
			android.support.v4.app.FragmentManager fragmentManager) {
		super(fragmentManager);
		this.activity = activity;
	}

	/**
	 * Get fragment count
	 */
	@Override
	public int getCount() {
		return 2;
	}

	/**
	 * Get page title at position
	 */
	@Override
	public String getPageTitle(int position) {
		// Positions other than 0 and 1 get an empty title.
		String title = "";
		switch (position) {
		case 0:
			title = activity.getString(R.string.bigtitle_friends);
			break;
		case 1:
			title = activity.getString(R.string.bigtitle_request);
			break;
		}
		return title;
	}

	/**
	 * Get fragment at position
	 */
	@Override
	public Fragment getItem(int position) {
		// Positions outside 0 to 1 return null; getCount keeps the pager from asking for them.
		BaseListFragment fragment = null;
		switch (position) {
		case 0:
			fragment = new FriendsListFragment();
			break;
		case 1:
			fragment = new FriendRequestsFragment();
			break;
		}
		return fragment;
	}
}
