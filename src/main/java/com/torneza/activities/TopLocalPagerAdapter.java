/*
 * Single-page adapter for TopLocalActivity. Its title names the selected country, and its page
 * lists top apps for the chosen category and country filters.
 */
package com.torneza.activities;

import android.support.v4.app.Fragment;

import com.torneza.fragments.PrefFilterFragment;
import com.torneza.model.FilterOption;
import com.torneza.widgets.pager.PageTitleProvider;

public final class TopLocalPagerAdapter extends android.support.v4.app.FragmentPagerAdapter implements PageTitleProvider {

    private TopLocalActivity activity;

    public TopLocalPagerAdapter(TopLocalActivity activity, android.support.v4.app.FragmentManager fm) {
        super(fm);
        this.activity = activity;
    }

    @Override
    public final int getCount() {
        return 1;
    }

    @Override
    public final String getPageTitle(int position) {
        String countryCode = activity.countryFilter.getSelectedValue();
        String countryName = FilterOption.countryName(countryCode);
        // A country name of Spain, for example, yields TOP IN SPAIN, and toUpperCase applies the
        // default locale.
        return ("Top in " + countryName).toUpperCase();
    }

    @Override
    public final Fragment getItem(int position) {
        // Every call builds a new fragment with the same fixed query, passing the two filters'
        // storage keys rather than their selected values.
        return PrefFilterFragment.newInstance("apps/top.json?t=country&d=month", new String[] {
                activity.categoryFilter.getStorageKey(),
                activity.countryFilter.getStorageKey()});
    }
}
