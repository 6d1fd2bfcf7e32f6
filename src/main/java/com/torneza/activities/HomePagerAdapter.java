/*
 * Feeds HomeActivity's five-page pager: history, apps grid, friends feed, around me and worldwide,
 * in that order. getItem and getPageTitle share the same position numbering, so reordering one
 * switch without the other would put wrong titles over pages. FragmentPagerAdapter keeps the
 * fragments it creates and calls getItem only for positions not yet created.
 */
package com.torneza.activities;

import android.support.v4.app.Fragment;

import com.torneza.R;
import com.torneza.fragments.AroundMeFragment;
import com.torneza.fragments.HistoryFragment;
import com.torneza.fragments.HomeGridFragment;
import com.torneza.fragments.WallFragment;
import com.torneza.fragments.WorldwideFragment;
import com.torneza.widgets.pager.PageTitleProvider;

public final class HomePagerAdapter extends android.support.v4.app.FragmentPagerAdapter implements
        PageTitleProvider {

    private HomeActivity activity;

    /**
     * Constructor
     * 
     * @param activity
     * @param fragmentManager
     */
    public HomePagerAdapter(HomeActivity activity,
            android.support.v4.app.FragmentManager fragmentManager) {
        super(fragmentManager);
        this.activity = activity;
    }

    /**
     * Get fragment count
     */
    @Override
    public int getCount() {
        // Must equal the number of cases in both switches; a larger count would make getItem
        // return null.
        return 5;
    }

    /**
     * Get fragment at position
     */
    @Override
    public Fragment getItem(int position) {
        Fragment fragment = null;
        switch (position) {
        case 0:
            fragment = new HistoryFragment();
            break;
        case 1:
            fragment = new HomeGridFragment();
            break;
        case 2:
            fragment = new WallFragment();
            break;
        case 3:
            fragment = new AroundMeFragment();
            break;
        case 4:
            fragment = new WorldwideFragment();
            break;
        }
        return fragment;
    }

    /**
     * Get page title at position
     */
    @Override
    public String getPageTitle(int position) {
        // Unknown positions give null here, not an empty string as in FriendsPagerAdapter.
        String title = null;
        switch (position) {
        case 0:
            title = activity.getString(R.string.bigtitle_history);
            break;
        case 1:
            title = activity.getString(R.string.bigtitle_apps);
            break;
        case 2:
            title = activity.getString(R.string.bigtitle_friends_feed);
            break;
        case 3:
            title = activity.getString(R.string.bigtitle_around_me);
            break;
        case 4:
            title = activity.getString(R.string.bigtitle_worldwide);
            break;
        }
        return title;
    }

}
