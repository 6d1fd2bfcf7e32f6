/*
 * Shows users from whatever request setRequest installed, rendered by the relationship user
 * adapter with no relationship mode, and opens a user's profile on tap.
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
import com.torneza.model.UserEntry;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Plain user list. buildRequest is not overridden, so the request must come from setRequest.
 */
public class UserListFragment extends BaseListFragment {

    @Override
    public final int getLayoutId() {
        return R.layout.include_list;
    }

    @Override
    public final BaseListAdapter createAdapter(List items) {
        // Unlike the friend lists, no Relationship is passed to the adapter.
        return new RelationshipUserListAdapter(getActivity(), (items!=null) ? items : new ArrayList(20));
    }

    @Override
    public final List parseItems(JSONArray jsonArray) {
        return UserEntry.fromJsonArray(jsonArray);
    }

    @Override
    public final void onListItemClick(ListView listView, View view, int position, long id) {

        // The ListFragment handler runs first. The item at the same position is then opened, and a
        // null item is skipped.
        super.onListItemClick(listView, view, position, id);

        UserEntry userProfile = (UserEntry) listHelper.adapter.getItem(position);
        if (userProfile != null)
            UserActivity.openUser(userProfile.getId(), getActivity());
    }

    @Override
    public final void handleIntent(Intent intent) { }

    @Override
    public final void onPageHeader(JSONObject jsonObject) { }

    @Override
    public final Context getContext() { return getActivity(); }
}
