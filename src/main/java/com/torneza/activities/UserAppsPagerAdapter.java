/*
 * Titles a one-page pager: the page reads bigtitle_bookmarks while the activity's showBookmarks
 * flag is set and bigtitle_apps otherwise, checked on every call.
 */
package com.torneza.activities;

import com.torneza.R;
import com.torneza.widgets.pager.PageTitleProvider;

final class UserAppsPagerAdapter implements PageTitleProvider {
    private UserAppsActivity activity;

    UserAppsPagerAdapter(UserAppsActivity activity) {
        this.activity = activity;
    }

    public final int getCount() {
        return 1;
    }

    public final String getPageTitle(int position) {
        if (activity.showBookmarks) {
            return activity.getString(R.string.bigtitle_bookmarks);
        }
        return activity.getString(R.string.bigtitle_apps);
    }
}
