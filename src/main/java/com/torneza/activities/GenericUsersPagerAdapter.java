/*
 * Single-page title provider for GenericUsersActivity.
 */
package com.torneza.activities;

import com.torneza.widgets.pager.PageTitleProvider;

final class GenericUsersPagerAdapter implements PageTitleProvider {

    private GenericUsersActivity activity;

    GenericUsersPagerAdapter(GenericUsersActivity activity) {
        this.activity = activity;
    }

    @Override
    public final int getCount() {
        return 1;
    }

    @Override
    public final String getPageTitle(int position) {
        // The title is read from the activity on every call, so a changed title shows the next
        // time the pager asks.
        return activity.title;
    }
}
