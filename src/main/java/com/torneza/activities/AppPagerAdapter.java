/*
 * Supplies the two pages of the app screen's pager, details first and discussions second, together
 * with their titles from string resources. The details fragment is cached on the activity and
 * reused. A new comments fragment is built on each getItem call, given the activity's packageName
 * and stored on the activity.
 */
package com.torneza.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.torneza.R;
import com.torneza.fragments.AppDetailsFragment;
import com.torneza.fragments.CommentsFragment;
import com.torneza.widgets.pager.PageTitleProvider;

final class AppPagerAdapter extends android.support.v4.app.FragmentPagerAdapter implements PageTitleProvider {
    private AppActivity activity;

    public AppPagerAdapter(AppActivity activity, FragmentManager fm) {
        super(fm);
        this.activity = activity;
    }

    @Override
    public final int getCount() {
        // Must match the cases in getPageTitle and getItem; any other position yields null there.
        return 2;
    }

    @Override
    public final String getPageTitle(int position) {
        switch (position) {
            case 0:
                return this.activity.getString(R.string.bigtitle_details);

            case 1:
                return this.activity.getString(R.string.bigtitle_discussions);
        }
        return null;
    }

    @Override
    public final Fragment getItem(int position) {
        switch (position) {
            case 0:
                // Created once and kept in activity.details, so later calls return the same
                // instance.
                if (null == this.activity.details) {
                    this.activity.details = new AppDetailsFragment();
                }
                return this.activity.details;
                
            case 1:
                // Each call replaces any earlier fragment in commentsFragment, so the activity
                // holds the latest one built.
                CommentsFragment comments = new CommentsFragment();
                Bundle args = new Bundle();
                args.putString("package_name", this.activity.packageName);
                comments.setArguments(args);
                this.activity.commentsFragment = comments;
                return this.activity.commentsFragment;
        }
        return null;
    }
}
