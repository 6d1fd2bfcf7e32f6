package com.torneza.activities;

import com.torneza.R;
import com.torneza.widgets.pager.PageTitleProvider;

/**
 * Single page. The title follows showBookmarks at the time it is read.
 */
final class UserAppsPagerAdapter implements PageTitleProvider {
    private UserAppsActivity activity;

    UserAppsPagerAdapter(UserAppsActivity fragment) {
        activity = fragment;
    }

    public final int getCount() {
        return 1;
    }

    public final String getPageTitle(int paramInt) {
        if (activity.showBookmarks) {
            return activity.getString(R.string.bigtitle_bookmarks);
        }
        return activity.getString(R.string.bigtitle_apps);
    }
}
