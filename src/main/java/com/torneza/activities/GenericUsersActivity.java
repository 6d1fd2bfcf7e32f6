/*
 * Shows a list of users whose API request comes from the launching intent's URI, filling in the
 * AbstractListActivity hooks that build the request, parse JSON items and make the adapter. Rows
 * are parsed with UserEntry.fromJsonArrayUnique and shown by a RelationshipUserListAdapter. A new
 * intent rebuilds the request and reloads the list when an adapter exists. A page header's title
 * is stored and redraws the indicator, whose titles come from GenericUsersPagerAdapter.
 */
package com.torneza.activities;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.torneza.R;
import com.torneza.adapters.BaseListAdapter;
import com.torneza.adapters.RelationshipUserListAdapter;
import com.torneza.model.UserEntry;
import com.torneza.utils.ApiRequest;
import com.torneza.utils.ApiPathRequest;
import com.torneza.utils.AppUtils;
import com.torneza.utils.HttpMethod;
import com.torneza.widgets.AbstractListActivity;
import com.torneza.widgets.pager.TitlePageIndicator;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GenericUsersActivity extends AbstractListActivity {

	String title = "";
	private ApiRequest request;

	private TitlePageIndicator pageIndicator;

	@Override
	public final BaseListAdapter createAdapter(List items) {
		// A null list is replaced by a new empty one with room for 20 users.
		return new RelationshipUserListAdapter(this, items == null ? new ArrayList(20) : items);
	}

	@Override
	public final List parseItems(JSONArray jsonArray) {
		return UserEntry.fromJsonArrayUnique(jsonArray, null);
	}

	@Override
	public final void handleIntent(Intent intent) {
		AppUtils.bindClickListeners(this);
		// The request is built through onNewIntent, so the first intent and later ones take the
		// same path.
		onNewIntent(intent);

		pageIndicator = (TitlePageIndicator) findViewById(R.id.pagerIndicator);
		pageIndicator.setTitleProvider(new GenericUsersPagerAdapter(this));
	}

	@Override
	public final void onPageHeader(JSONObject json) {
		// With the null fallback, a header without a "title" key leaves the current title
		// unchanged.
		String title = json.optString("title", null);
		if (title != null) {
			setTitle(title);
		}
	}

	@Override
	public final ApiRequest buildRequest() {
		return request;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.torneza.widgets.AbstractListActivity#getLayoutId()
	 */
	@Override
	public final int getLayoutId() {
		return R.layout.activity_list;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// A tap opens the user by id; a null item is ignored.
		UserEntry item = (UserEntry) controller.adapter.getItem(position);
		if (item != null) {
			UserActivity.openUser(item.getId(), this);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Uri uri = intent.getData();
		// Without a URI there is no request to build, so a toast is shown and the screen closes.
		if (uri == null) {
			Toast.makeText(this, "Request cannot be fullfilled", Toast.LENGTH_SHORT).show();
			finish();
		} else {
			// The request is the URI path without its leading slash plus the encoded query, if any,
			// e.g. "/users/top.json" with "p=2" gives "users/top.json?p=2".
			this.request = new ApiPathRequest(HttpMethod.GET, uri.getPath()
					.substring(1) + (uri.getEncodedQuery() != null ? "?" + uri.getEncodedQuery() : "")).build();
			// The list is reloaded only when an adapter already exists; before that, only the
			// request is stored.
			if (controller.adapter != null) {
				reloadList();
			}
		}
	}

	@Override
	public void setTitle(CharSequence title) {
		// The title is stored instead of being passed to the super method, and the indicator, once
		// found, is redrawn so it can show the new title.
		this.title = (String) title;
		if (pageIndicator != null) {
			pageIndicator.invalidate();
		}
	}

}
