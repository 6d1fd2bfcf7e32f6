/*
 * Adds app search on top of AppListFragment. search installs a request to apps/search.json with
 * the query as q, logs a page view and keeps the query. AppListFragment reads that query when an
 * item is tapped, to pass to openAppLink.
 */
package com.torneza.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torneza.R;
import com.torneza.utils.ApiPathRequest;
import com.torneza.utils.HttpMethod;

public final class SearchAppsFragment extends AppListFragment {

    /**
     * Package-private so AppListFragment.onListItemClick can read it. It is null until search is
     * called.
     */
    String query;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // The layout must contain textLoading, since a missing view would throw on setText.
        TextView loadingText = (TextView) view.findViewById(R.id.textLoading);
        loadingText.setText(R.string.searching_dots);
        return view;
    }

    public final void search(String _query) {
        // Only sets the request; no load is started here.
        setRequest(new ApiPathRequest(HttpMethod.GET, "apps/search.json").addParam("q", _query).build());
        com.google.android.apps.analytics.tracker.AnalyticsTracker.getInstance().trackPageView("/search/apps/" + _query);
        query = _query;
    }

    @Override
    public final boolean showRetryButton() {
        return false;
    }

    @Override
    public final String getEmptyText() {
        return getString(R.string.search_apps_empty);
    }

    public final String getQuery() { return query; }
}
