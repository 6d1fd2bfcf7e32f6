/*
 * Single-page title provider for UserFriendsActivity whose only page is titled with the
 * bigtitle_friends string, whatever position is asked for.
 */
package com.torneza.activities;

import com.torneza.R;
import com.torneza.widgets.pager.PageTitleProvider;

final class UserFriendsPagerAdapter implements PageTitleProvider {

    private UserFriendsActivity activity;

    UserFriendsPagerAdapter(UserFriendsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final int getCount() {
        return 1;
    }

    @Override
    public final String getPageTitle(int position) {
        return activity.getString(R.string.bigtitle_friends);
    }
}
