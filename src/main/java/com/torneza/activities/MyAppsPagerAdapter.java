/*
 * Single-page title provider for MyAppsActivity whose one page is titled with the
 * bigtitle_installedapps string.
 */
package com.torneza.activities;

import com.torneza.R;
import com.torneza.widgets.pager.PageTitleProvider;

final class MyAppsPagerAdapter implements PageTitleProvider {

    private MyAppsActivity activity;

    MyAppsPagerAdapter(MyAppsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final int getCount() {
        // The count is fixed at 1, and getPageTitle ignores its position argument.
        return 1;
    }

    @Override
    public final String getPageTitle(int position) {
        return activity.getString(R.string.bigtitle_installedapps);
    }
}
