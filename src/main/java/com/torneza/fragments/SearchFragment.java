/*
 * A user list that loads search results from "users/search.json". Nothing is requested until
 * search supplies a query, and the loading label is replaced with a searching message.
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

/**
 * Lists users matching a search query.
 */
public final class SearchFragment extends UserListFragment {
	private String query;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The label can be changed only after super.onCreateView has inflated the view that
		// contains textLoading.
		View view = super.onCreateView(inflater, container, savedInstanceState);
		((TextView)view.findViewById(R.id.textLoading)).setText(R.string.searching_dots);
		
		return view;
	}

	@Override
	public boolean showRetryButton() {
		return false;
	}

	public String getQuery() {
		return query;
	}
	
	@Override
	public String getEmptyText() {
		return getString(R.string.search_users_empty);
	}

	public void search(String searchQuery) {
		// Each search replaces the request; query keeps the latest term for getQuery.
		setRequest(new ApiPathRequest(HttpMethod.GET, "users/search.json").addParam("q", searchQuery).build());
		// The raw search term is appended to the tracked page path.
		com.google.android.apps.analytics.tracker.AnalyticsTracker.getInstance().trackPageView("/search/users/" + searchQuery);
		query = searchQuery;
	}
}
