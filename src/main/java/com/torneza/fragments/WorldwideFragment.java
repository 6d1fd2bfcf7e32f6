/*
 * Shows a wall of events for all users from "apps/worldwide.json", requested with the device's
 * location parameters. It uses the same layout and WallAdapter as the location-based wall. The
 * base list fragment calls buildRequest, passes the response's JSON array to parseItems, and wraps
 * the Event list with createAdapter. This class supplies those hooks and routes taps. The retry
 * button is always offered, and the empty text never depends on location settings.
 */
package com.torneza.fragments;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.torneza.R;
import com.torneza.activities.AppActivity;
import com.torneza.activities.RepliesActivity;
import com.torneza.activities.UserActivity;
import com.torneza.adapters.BaseListAdapter;
import com.torneza.adapters.WallAdapter;
import com.torneza.model.Event;
import com.torneza.utils.ApiRequest;
import com.torneza.utils.ApiPathRequest;
import com.torneza.utils.AppUtils;
import com.torneza.utils.HttpMethod;
import com.torneza.utils.AppState;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Wall of app events from all users.
 */
public class WorldwideFragment extends BaseListFragment {
	
	@Override
	public final int getLayoutId() {
		return R.layout.fragment_wall;
	}

	@Override
	public final ApiRequest buildRequest() {
		return new ApiPathRequest(HttpMethod.GET, "apps/worldwide.json")
		.addParams(AppUtils.getLocationParams(getActivity()))
		.build();
	}
	
	@Override
	public final boolean isCached() {
		// Reads the invalidation flag that AppState keeps under this class's fully qualified name.
		return AppState.wasInvalidated(getActivity(), WorldwideFragment.class.getName());
	}

	@Override
	public final boolean showRetryButton() {
		return true;
	}
	
	@Override
	public final String getEmptyText() {
		return getString(R.string.empty_list);
	}
	
	@Override
	public final Context getContext() {
		return getActivity();
	}
	
	@Override
	public final BaseListAdapter createAdapter(List items) {
		// A null item list is replaced with an empty list of initial capacity 20 so the adapter
		// always has a backing list.
		return new WallAdapter(getActivity(), (items != null) ? items : new ArrayList(20), true);
	}
	
	@Override
	public final void handleIntent(Intent intent) {}
	
	@Override
	public final void onPageHeader(JSONObject json) {}
	
	@Override
	public final List parseItems(JSONArray jsonEvents) {
		return Event.parseList(getActivity(), jsonEvents);
	}
	
    @Override
    public final void onListItemClick(ListView l, View v, int position, long id) {
    	// A comment opens its own replies thread. A reply opens the thread it answers, or the app
    	// when replyTo is null. friend_add opens the other user only for a non-empty otherUid, and
    	// otherwise does nothing. Any other type opens the app.
    	Event event = (Event)listHelper.adapter.getItem(position);
    	
    	if ("comment".equals(event.eventType)) {
    		RepliesActivity.openReplies(event.id, getActivity());
    	} else if ("reply".equals(event.eventType)) {
    		if (event.replyTo != null) {
    			RepliesActivity.openReplies(event.replyTo, getActivity());
    		} else {
    			AppActivity.openApp(event.packageName, getActivity());
    		}
    	} else if ("friend_add".equals(event.eventType)) {
    		if (event.otherUid != null && event.otherUid.length() > 0) {
    			UserActivity.openUser(event.otherUid, getActivity());
    		}
    	} else {
    		AppActivity.openApp(event.packageName, getActivity());
    	}
    	
    	// Avatar events are tracked under the Worldwide/Click action, and a null package name is
    	// sent as an empty string.
    	if (event.avatar) {
    		String pkgName = (event.packageName!=null) ? event.packageName : "";
    		com.google.android.apps.analytics.tracker.AnalyticsTracker.getInstance().trackEvent("Avatar/" + event.eventType, "Worldwide/Click", pkgName, 1);
    	}
    }
}
