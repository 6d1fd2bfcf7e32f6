/*
 * Lists apps from a JSON feed inside the shared paging list, with an optional header row that lets
 * the user toggle whether installed apps are shown. onCreate reads two arguments into
 * hasFilterHeader and showInstalled and registers a receiver for the two bookmark actions, and
 * onDestroy unregisters it. createAdapter keeps the adapter in a field so that getScrollListener
 * can receive the scroll events the base class forwards. When the header is present it takes list
 * position 0, so onListItemClick shifts the position by one before reading the adapter.
 */
package com.torneza.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.torneza.R;
import com.torneza.activities.AppActivity;
import com.torneza.adapters.AppListAdapter;
import com.torneza.adapters.BaseListAdapter;
import com.torneza.model.AppEntry;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppListFragment extends BaseListFragment {

    /**
     * Package-private and true by default; onCreate overwrites it from the arguments before any
     * view exists.
     */
    boolean showInstalled = true;
    private boolean hasFilterHeader = false;
    /**
     * Each fragment instance gets its own receiver object, which is registered in onCreate and
     * unregistered in onDestroy.
     */
    private BroadcastReceiver bookmarkReceiver = new BookmarkReceiver(this);
    private AppListAdapter adapter;

    @Override
    public final int getLayoutId() {
        return R.layout.include_list;
    }
    
    @Override
    public final BaseListAdapter createAdapter(List items) {
        // The adapter is stored as well as returned because getScrollListener hands it out. A null
        // items list starts an empty list with room for 20 entries.
        adapter = new AppListAdapter(getActivity(), (items != null) ? items : new ArrayList(20));
        return adapter;
    }

    @Override
    public final List parseItems(JSONArray jsonArray) {
        // Installed apps are kept; the adapter hides them while showInstalled is false.
        return AppEntry.filterAvailable(getActivity(), true, jsonArray);
    }

	@Override
	public void onDestroy() {
        try {
            // unregisterReceiver throws if the receiver is not registered; that is caught and
            // logged so super.onDestroy still runs.
            getActivity().unregisterReceiver(bookmarkReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
		super.onDestroy();
	}

    @Override
    public void handleIntent(Intent intent) {

        // Add entry on the list for filtering out apps already installed
        if (hasFilterHeader) {
            // The check image is the inverse of showInstalled: it is checked when installed apps
            // are hidden.
            LinearLayout checkLayout = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.list_header_filter_already_installed, null);
            ImageView checkBox = (ImageView) checkLayout.findViewById(R.id.checkbox);
            if (showInstalled)
                checkBox.setImageResource(R.drawable.btn_check_off);
            else
                checkBox.setImageResource(R.drawable.btn_check_on);
            checkLayout.setOnClickListener(new CheckToggleListener(this));

            // The header is added as not selectable. BaseListFragment calls handleIntent before
            // setListAdapter, so the header is in place before the adapter is set.
            getListView().addHeaderView(checkLayout, null, false);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments the defaults are no header and installed apps shown.
        if (getArguments()!=null) {
            hasFilterHeader = getArguments().getBoolean("hideAlreadyInstalledAppsToggleButton", false);
            showInstalled = getArguments().getBoolean("showAlreadyInstalled", true);
        } else {
            hasFilterHeader = false;
            showInstalled = true;
        }
        // A failed registration is logged and ignored so the fragment still starts. onDestroy
        // catches the matching failure on unregister.
        try {
            IntentFilter filter = new IntentFilter("com.torneza.bookmark.ACTION_BOOKMARK_ADDED");
            filter.addAction("com.torneza.bookmark.ACTION_BOOKMARK_REMOVED");
            getActivity().registerReceiver(bookmarkReceiver, filter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void onListItemClick(ListView listView, View view, int position, long id) {

        // Header rows count toward position, so one is subtracted when the header exists. For
        // example, position 3 with a header reads adapter item 2.
        AppEntry appEntry = (AppEntry) listHelper.adapter.getItem(position - (hasFilterHeader ? 1 : 0));
        if (appEntry == null)
            return;

        // Taps in SearchAppsFragment go through openAppLink with the current query for tracking.
        // Every other subclass opens the app directly.
        if (this instanceof SearchAppsFragment)
            AppActivity.openAppLink(appEntry.packageName, getActivity(), "SearchApps", "ItemClick", ((SearchAppsFragment) this).query);
        else
            AppActivity.openApp(appEntry.packageName, getActivity());
    }

    @Override
    public final void onPageHeader(JSONObject jsonObject) { }

    @Override
    public final Context getContext() { return getActivity(); }

    /**
     * The adapter itself is the extra scroll listener. BaseListFragment calls it after the list
     * controller on every scroll event.
     */
    @Override
    public final AbsListView.OnScrollListener getScrollListener() {
        return adapter;
    }
}
