/*
 * Lists users fetched from avatars/show.json with the normal relationship state and opens a user's
 * profile when a row is tapped. The retry button is hidden, and the search key starts a search
 * flagged as a user search.
 */
package com.torneza.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.torneza.R;
import com.torneza.adapters.BaseListAdapter;
import com.torneza.adapters.RelationshipUserListAdapter;
import com.torneza.model.Relationship;
import com.torneza.model.UserEntry;
import com.torneza.utils.ApiRequest;
import com.torneza.utils.ApiPathRequest;
import com.torneza.utils.HttpMethod;
import com.torneza.widgets.AbstractListActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AvatarsActivity extends AbstractListActivity {

	public AvatarsActivity () {
	}
	
	/**
	 * A null list means nothing is loaded yet, so the adapter starts empty until the parsed users
	 * arrive.
	 */
	@Override
	public final BaseListAdapter createAdapter (List avatars) {
		if (avatars == null) { // not loaded yet
			avatars = new ArrayList<UserEntry>();
		}
		return new RelationshipUserListAdapter(this, avatars, Relationship.NORMAL);
	}
	
	@Override
    public final List parseItems(JSONArray data) {
		return UserEntry.fromJsonArray(data);
    }
	
	@Override
	public final void handleIntent(Intent intent) {
	}
	
	@Override
	public final void onPageHeader(JSONObject json) {
	}
	
	@Override
	public final boolean showRetryButton () {
		return false;
	}
	
	@Override
	protected void onListItemClick (ListView listView, View v, int position, long id) {
		// The adapter holds UserEntry items, so this cast matches createAdapter.
		UserEntry profile = (UserEntry) controller.adapter.getItem(position);
		UserActivity.openUser(profile.getId(), this);
	}
	
	@Override
	public final ApiRequest buildRequest () {
		return new ApiPathRequest(HttpMethod.GET, "avatars/show.json").build();
	}
	
	/**
	 * The extra in the app-data bundle marks the search as a user search; startSearch gets no
	 * initial query, and returning true tells the platform the request was handled.
	 */
	@Override
	public boolean onSearchRequested() {
	    Bundle bundle = new Bundle();
	    bundle.putBoolean("com.torneza.activities.SEARCH_USER", true);
	    startSearch(null, false, bundle, false);
	    return true;
	}
	
	@Override
	public final int getLayoutId() {
		return R.layout.activity_avatars;
	}
}
