/*
 * Lists pending friend requests fetched from account/friend_requests.json with all=true and shown
 * through the relationship user adapter. Tapping a row opens that user's profile, and the empty
 * state uses its own text with no retry button.
 */
package com.torneza.fragments;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.torneza.R;
import com.torneza.activities.UserActivity;
import com.torneza.adapters.BaseListAdapter;
import com.torneza.adapters.RelationshipUserListAdapter;
import com.torneza.model.Relationship;
import com.torneza.model.UserEntry;
import com.torneza.utils.ApiRequest;
import com.torneza.utils.ApiPathRequest;
import com.torneza.utils.HttpMethod;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class FriendRequestsFragment extends BaseListFragment {

    @Override
    public final int getLayoutId() {
        return R.layout.include_list;
    }

    @Override
    public final BaseListAdapter createAdapter(List items) {
        // Passes Relationship.FRIEND_REQUEST to the shared user adapter, where UserListFragment
        // passes no relationship.
        return new RelationshipUserListAdapter(getActivity(), (items != null) ? items : new ArrayList(20), Relationship.FRIEND_REQUEST);
    }

    @Override
    public final List parseItems(JSONArray jsonArray) {
        return UserEntry.fromJsonArray(jsonArray);
    }

    @Override
    public final void onListItemClick(ListView listView, View view, int position, long id) {
        // Position is the adapter index directly because this fragment adds no header views.
        UserEntry user = (UserEntry) listHelper.adapter.getItem(position);
        UserActivity.openUser(user.getId(), getActivity());
    }

    @Override
    public final void onPageHeader(JSONObject jsonObject) {
    }

    @Override
    public final void handleIntent(Intent intent) {
    }

    @Override
    public final ApiRequest buildRequest() {
        // Overrides the base request, so setRequest has no effect. A new request is built on each
        // call.
        return new ApiPathRequest(HttpMethod.GET, "account/friend_requests.json").addParam("all", "true").build();
    }

    @Override
    public final Context getContext() { return getActivity(); }

    @Override
    public final boolean showRetryButton() {
        return false;
    }

    @Override
    public final String getEmptyText() {
        return getString(R.string.friends_request_empty);
    }
}
