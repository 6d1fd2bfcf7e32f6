/*
 * Supplies what BaseListFragment needs for the history list: the account/history.json request,
 * parsing into FeedEvent items and a HistoryAdapter. Its cache check is keyed on this class name,
 * the key WebLoginTask invalidates after a login. A receiver for the app hidden and unhidden
 * broadcasts is registered in onCreate and removed in onDestroy, so it lives as long as the
 * fragment. Taps open replies, a user or the app, depending on the event type.
 */
package com.torneza.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.torneza.R;
import com.torneza.activities.AppActivity;
import com.torneza.activities.RepliesActivity;
import com.torneza.activities.UserActivity;
import com.torneza.adapters.BaseListAdapter;
import com.torneza.adapters.HistoryAdapter;
import com.torneza.model.FeedEvent;
import com.torneza.utils.ApiRequest;
import com.torneza.utils.ApiPathRequest;
import com.torneza.utils.HttpMethod;
import com.torneza.utils.AppState;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The user's own history, first page of the home pager. Reloads when another screen marks it for
 * refresh under its class name, and greys out the events of apps hidden from it.
 */
public final class HistoryFragment extends BaseListFragment {

    private HiddenAppsReceiver hiddenAppsReceiver = new HiddenAppsReceiver(this);

    @Override
    public final int getLayoutId() { return R.layout.include_list; }

    @Override
    public final BaseListAdapter createAdapter(List items) {
        // A null list becomes an empty one with room for 20, so the adapter never starts on null.
        return new HistoryAdapter(getActivity(), (items != null) ? items : new ArrayList(20));
    }

    @Override
    public final List parseItems(JSONArray jsonArray) {
        return FeedEvent.parseList(getActivity(), jsonArray);
    }

    @Override
    public final void onPageHeader(JSONObject jsonObject) { }

    @Override
    public final void handleIntent(Intent intent) { }

    @Override
    public final ApiRequest buildRequest() {
        return new ApiPathRequest(HttpMethod.GET, "account/history.json").build();
    }

    @Override
    public final Context getContext() { return getActivity(); }

    @Override
    public final boolean isCached() { return AppState.wasInvalidated(getActivity(), HistoryFragment.class.getName()); }

    public final BaseListAdapter getAdapter() {
        return listHelper.adapter;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both actions go to the one receiver. It is registered on the activity, so onDestroy must
        // unregister it from the same activity.
        IntentFilter filter = new IntentFilter("com.torneza.BROADCAST_APP_HIDDEN");
        filter.addAction("com.torneza.BROADCAST_APP_UNHIDDEN");
        getActivity().registerReceiver(hiddenAppsReceiver, filter);
    }

    @Override
    public final void onDestroy() {
        getActivity().unregisterReceiver(hiddenAppsReceiver);
        super.onDestroy();
    }

    @Override
    public final void onListItemClick(final ListView listView, final View view, final int position, final long id) {
        FeedEvent event = (FeedEvent) listHelper.adapter.getItem(position);
        // A comment opens its own thread and a reply opens the thread it answers. friend_add with
        // an empty id does nothing, and any other type, including unknown ones, opens the event's
        // app.
        if ("comment".equals(event.eventType))
            RepliesActivity.openReplies(event.eventId, getActivity());
        else if ("reply".equals(event.eventType) && event.replyTo != null)
            RepliesActivity.openReplies(event.replyTo, getActivity());
        else if ("friend_add".equals(event.eventType)) {
            if (event.otherUid != null && event.otherUid.length() > 0)
                UserActivity.openUser(event.otherUid, getActivity());
        } else
            AppActivity.openApp(event.packageName, getActivity());
    }
}
