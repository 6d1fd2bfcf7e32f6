/*
 * Shows a wall of events from the "apps/location.json" endpoint, requested with the device's
 * location parameters, in the shared fragment_wall layout with a WallAdapter. The base list
 * fragment drives loading: it calls buildRequest, hands the JSON array from the response to
 * parseItems, and wraps the resulting Event list with createAdapter. This class only supplies
 * those hooks and routes taps. The empty-list text and the retry button both depend on whether
 * network location is enabled.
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
 * Wall of app events near the user's location.
 */
public class AroundMeFragment extends BaseListFragment {

	@Override
	public final int getLayoutId() {
		return R.layout.fragment_wall;
	}

	@Override
	public final ApiRequest buildRequest() {
		return new ApiPathRequest(HttpMethod.GET, "apps/location.json")
		.addParams(AppUtils.getLocationParams(getActivity()))
		.build();
	}

	@Override
	public final boolean isCached() {
		// Reads the invalidation flag that AppState keeps under this class's fully qualified name,
		// so other code that marks that key changes what this returns.
		return AppState.wasInvalidated(getActivity(), AroundMeFragment.class.getName());
	}

	@Override
	public final boolean showRetryButton() {
		// The retry button appears only when network location is off.
		return !AppUtils.isNetworkLocationEnabled(getActivity());
	}
	
	@Override
	public final String getEmptyText() {
		if (AppUtils.isNetworkLocationEnabled(getActivity())) {
			return getString(R.string.empty_list);
		}
		
		return getString(R.string.around_me_loc_disabled);
	}
	
	@Override
	public final Context getContext() {
		return getActivity();
	}
	
	@Override
	public final BaseListAdapter createAdapter(List items) {
		// A null item list is replaced with an empty list (initial capacity 20) so the adapter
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
    	// Taps are routed by eventType. A comment opens its own replies thread. A reply opens the
    	// thread it answers, or the app if replyTo is null. friend_add opens the other user only
    	// when otherUid is non-empty. Any other type, including a null eventType, opens the app by
    	// package name.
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
    	
    	// Avatar events are also tracked, with the event type in the category. A null package name
    	// is sent as an empty string.
    	if (event.avatar) {
        	String pkgName = (event.packageName!=null) ? event.packageName : "";
        	com.google.android.apps.analytics.tracker.AnalyticsTracker.getInstance().trackEvent("Avatar/" + event.eventType, "Aroundme/Click", pkgName, 1);
    	}
    }

}
