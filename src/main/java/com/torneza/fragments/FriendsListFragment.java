/*
 * Shows the account's friends from account/friends.json and keeps the stored friend count in step
 * with each page header. When a header carries number_friends, the count is saved to the stored
 * Account and sent out as ACTION_REFRESH_FRIENDS_COUNT, limited to this app's package. The list
 * reloads on every resume while AppState reports this class name invalidated.
 */
package com.torneza.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.torneza.R;
import com.torneza.activities.UserActivity;
import com.torneza.adapters.RelationshipUserListAdapter;
import com.torneza.adapters.BaseListAdapter;
import com.torneza.model.Relationship;
import com.torneza.model.Account;
import com.torneza.model.UserEntry;
import com.torneza.utils.ApiRequest;
import com.torneza.utils.ApiPathRequest;
import com.torneza.utils.HttpMethod;
import com.torneza.utils.AppState;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The user's friends. Receives ACTION_REFRESH_FRIENDS broadcasts from onCreate until
 * onDestroy.
 */
public class FriendsListFragment extends BaseListFragment {

    /**
     * Registration in onCreate and unregistration in onDestroy are both skipped when no activity
     * is attached.
     */
    private BroadcastReceiver friendsReceiver = new RefreshReceiver(this);

    @Override
    public final int getLayoutId() {
        return R.layout.include_list;
    }

    @Override
    public final BaseListAdapter createAdapter(List items) {
        return new RelationshipUserListAdapter(getActivity(), (items != null) ? items : new ArrayList(20), Relationship.FRIEND);
    }

    @Override
    public final List parseItems(JSONArray jsonArray) {
        return UserEntry.fromJsonArray(jsonArray);
    }

    @Override
    public final void onDestroy() {
        if (getActivity() != null)
            getActivity().unregisterReceiver(friendsReceiver);
        super.onDestroy();
    }

    @Override
    public final void handleIntent(Intent intent) {
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getActivity() != null)
            getActivity().registerReceiver(friendsReceiver, new IntentFilter("com.torneza.ACTION_REFRESH_FRIENDS"));
    }

    @Override
    public final void onListItemClick(ListView listView, View view, int position, long id) {
        // No null check; every position is assumed to hold a UserEntry since no header views
        // are added.
        UserEntry user = (UserEntry) listHelper.adapter.getItem(position);
        UserActivity.openUser(user.getId(), getActivity());
    }

    @Override
    public final void onPageHeader(JSONObject jsonObject) {
        // Update current friends count
        final Account user = Account.load(getActivity());
        if (jsonObject.has("number_friends") && user != null) {
            // A non-numeric value gives 0. For example, {"number_friends": 12} stores 12 and
            // broadcasts 12.
            int numberFriends = jsonObject.optInt("number_friends", 0);
            user.setFriendsCount(numberFriends);
            user.save(false);
            Activity activity = getActivity();
            if (activity != null) {
                // setPackage keeps delivery inside this app, and the count travels in
                // EXTRA_RETURN_RESULT.
                Intent intent = new Intent("com.torneza.ACTION_REFRESH_FRIENDS_COUNT").setPackage(activity.getPackageName());
                intent.putExtra(Intent.EXTRA_RETURN_RESULT, numberFriends);
                activity.sendBroadcast(intent);
            }
        }
    }

    @Override
    public final ApiRequest buildRequest() {
        // Built fresh on each call, so any value passed to setRequest is ignored.
        return new ApiPathRequest(HttpMethod.GET, "account/friends.json").build();
    }

    @Override
    public final boolean isCached() {
        // A true result makes BaseListFragment.onResume reload the whole list.
        return AppState.wasInvalidated(getActivity(), FriendsListFragment.class.getName());
    }

    @Override
    public final Context getContext() { return getActivity(); }

    @Override
    public final boolean showRetryButton() {
        return false;
    }

    @Override
    public final String getEmptyText() {
        return getString(R.string.my_friends_empty);
    }
}
