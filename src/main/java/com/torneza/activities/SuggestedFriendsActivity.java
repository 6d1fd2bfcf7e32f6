/*
 * Lists suggested users fetched from account/show_suggested.json, with parsing deduplicated
 * through a set that lives as long as the activity. Tapping a row opens that user's profile. An
 * auth error clears the Facebook session, opens the Facebook login screen and closes this one. A
 * search started here is flagged as a user search, which SearchResultsActivity reads to open its
 * users page.
 */
package com.torneza.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.torneza.R;
import com.torneza.adapters.BaseListAdapter;
import com.torneza.adapters.UserListAdapter;
import com.torneza.model.Account;
import com.torneza.model.UserEntry;
import com.torneza.utils.ApiError;
import com.torneza.utils.ApiRequest;
import com.torneza.utils.ApiPathRequest;
import com.torneza.utils.FacebookSessionHelper;
import com.torneza.utils.HttpMethod;
import com.torneza.widgets.AbstractListActivity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SuggestedFriendsActivity extends AbstractListActivity {

	/**
	 * The same set is passed to every parseItems call, so ids seen while parsing one response stay
	 * in it for later ones.
	 */
	private HashSet seenUserIds = new HashSet();

	@Override
	public final BaseListAdapter createAdapter(List items) {
		// A null list becomes an empty list with room for 20 entries.
		if (items == null) items = new ArrayList<UserEntry>(20);
		return new UserListAdapter(this, items);
	}

	@Override
	public final List parseItems(final JSONArray jsonArray) {
		return UserEntry.fromJsonArrayUnique(jsonArray, seenUserIds);
	}
	
	@Override
	public final void handleIntent(Intent intent) {}
	
	@Override
	public final void onPageHeader(final JSONObject jsonObject) {
	}

	@Override
	public final boolean showRetryButton() {
		// No retry button is offered when loading fails.
		return false;
	}
	
	@Override
	public final ApiRequest buildRequest() {
		return new ApiPathRequest(HttpMethod.GET, "account/show_suggested.json").addParam("seperators", "true").build();
	}

	@Override
	public final void onError(ApiError error) {
		// Auth errors send the user to sign in to Facebook again and finish this screen; all other
		// errors take the default handling.
		if (ApiError.isAuthError(error)) {
			FacebookSessionHelper.clearSession(this);
			startActivity(new Intent(this, FacebookLoginActivity.class));
			Toast.makeText(this, getResources().getString(R.string.facebook_relogin), Toast.LENGTH_LONG).show();
			finish();
		} else {
			super.onError(error);
		}
	}

	@Override
	public final int getLayoutId() {
		return R.layout.activity_suggested_friends;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		final Account account = Account.load(this);
		// The note asking the user to connect Facebook appears only when the account is not
		// connected.
		if (!account.isFacebookConnected())
			findViewById(R.id.suggestedNoteLoginFB).setVisibility(View.VISIBLE);
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Unlike RepliesActivity, no header offset is applied, so position maps straight to the
		// adapter item.
		final UserEntry data = (UserEntry) controller.adapter.getItem(position);
		UserActivity.openUser(data.getId(), this);
	}
	
	@Override
	public boolean onSearchRequested() {
		Bundle appData = new Bundle();
		appData.putBoolean("com.torneza.activities.SEARCH_USER", true);
		// The SEARCH_USER flag in appData makes SearchResultsActivity switch to its users page.
		startSearch(null, false, appData, false);
		return true;
	}
}
