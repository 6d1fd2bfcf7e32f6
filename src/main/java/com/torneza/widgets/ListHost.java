/*
 * Callback set that a paged list screen, activity or fragment, implements so shared list code can
 * ask it for a layout, intent handling, page requests and adapters, and report results and errors
 * back. parseItems runs off the UI thread while onPageHeader runs on it, so parsing must not touch
 * views. Because it extends the click and scroll listener interfaces, the same host object can be
 * registered on the list's views.
 */
package com.torneza.widgets;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;

import com.torneza.adapters.BaseListAdapter;
import com.torneza.utils.ApiError;
import com.torneza.utils.ApiRequest;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Hooks a paged list screen gives to ListController and PageLoadTask.
 */
public interface ListHost extends View.OnClickListener, AbsListView.OnScrollListener {

	/**
	 * @return the layout to show, or 0 for the standard list layout (activities only).
	 */
	public int getLayoutId();

	/**
	 * Reads the intent (null for fragments) before the adapter is created.
	 */
	public void handleIntent(Intent intent);

	/**
	 * @return the request of a page, null when there is nothing to load. The page param is added by the caller.
	 */
	public ApiRequest buildRequest();

	/**
	 * Parses the items of a page. Runs in the background.
	 */
	public List parseItems(JSONArray items);

	/**
	 * Receives the whole page JSON on the UI thread, before its items are added.
	 */
	public void onPageHeader(JSONObject page);

	/**
	 * @param items the items to keep, or null for a new list
	 */
	public BaseListAdapter createAdapter(List items);

	public Context getContext();

	public void onError(ApiError error);

	public void onLoadComplete();

	public void onLoadFailed();
}
