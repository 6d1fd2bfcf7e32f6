/*
 * Shows the friends wall from friends/wall.json as Event rows and routes each tap by event type.
 * Comments and replies open the replies screen, friend additions open the other user's profile,
 * and every other type opens the event's app. The feed reloads on every resume while AppState
 * reports this class name invalidated.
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
import com.torneza.utils.HttpMethod;
import com.torneza.utils.AppState;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class WallFragment extends BaseListFragment {

    @Override
    public final int getLayoutId() { return R.layout.fragment_wall; }
	
    @Override
    public final BaseListAdapter createAdapter(List items) {
		return new WallAdapter(getActivity(), (items!=null) ? items : new ArrayList(20), false);
	}

    @Override
    public final List parseItems(JSONArray jsonArray) {
        return Event.parseList(getActivity(), jsonArray);
    }

    @Override
    public final void onPageHeader(JSONObject jsonObject) { }

    /**
     * Keeps the empty-state retry button that the friend and search lists hide.
     */
    @Override
    public final boolean showRetryButton() { return true; }

    @Override
    public final String getEmptyText() {
        return getString(R.string.wall_empty);
    }

    @Override
    public final void handleIntent(Intent intent) { }

    @Override
	public final void onListItemClick(final ListView listView, final View view, final int position, final long id) {

        // No header view is added, so position is the adapter index.
        Event event = (Event) listHelper.adapter.getItem(position);
        // A reply opens the thread it answers when replyTo is set and otherwise opens the app. A
        // friend_add event whose otherUid is null or empty opens nothing.
        if ("comment".equals(event.eventType))
            RepliesActivity.openReplies(event.id, getActivity());
        else if ("reply".equals(event.eventType))
            if (event.replyTo!=null)
                RepliesActivity.openReplies(event.replyTo, getActivity());
            else
                AppActivity.openApp(event.packageName, getActivity());
        else if ("friend_add".equals(event.eventType)) {
            if (event.otherUid!=null && event.otherUid.length()>0)
                UserActivity.openUser(event.otherUid, getActivity());
        } else
            AppActivity.openApp(event.packageName, getActivity());
        // Logged only for avatar events and after navigation; a null packageName is sent as an
        // empty label.
        if (event.avatar) {
            com.google.android.apps.analytics.tracker.AnalyticsTracker.getInstance().trackEvent("Avatar/" + event.eventType, "FriendsFeed/Click", event.packageName == null ? "" : event.packageName, 1);
        }
    }

    @Override
    public final boolean isCached() { return AppState.wasInvalidated(getActivity(), WallFragment.class.getName()); }

    @Override
    public final ApiRequest buildRequest() {
        // Fixed endpoint built per call, so setRequest has no effect here.
        return new ApiPathRequest(HttpMethod.GET, "friends/wall.json").build();
    }

    @Override
    public final Context getContext() { return getActivity(); }
}
