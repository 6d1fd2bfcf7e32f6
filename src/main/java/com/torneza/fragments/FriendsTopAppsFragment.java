/*
 * An app list of friends' apps loaded from "friends/top.json" with c=0. It is configured entirely
 * in the constructor, through arguments read by AppListFragment and a fixed request. The
 * empty-list message tells a signed-in account with zero friends apart from every other case.
 */
package com.torneza.fragments;

import android.os.Bundle;

import com.torneza.R;
import com.torneza.model.Account;
import com.torneza.utils.ApiPathRequest;
import com.torneza.utils.HttpMethod;

public final class FriendsTopAppsFragment extends AppListFragment {
	
	/**
	 * Same endpoint as FriendsAppsFragment with c=0; installed apps start shown, with the header
	 * that can hide them.
	 */
	public FriendsTopAppsFragment() {
		Bundle b = new Bundle();
		b.putBoolean("hideAlreadyInstalledAppsToggleButton", true);
		b.putBoolean("showAlreadyInstalled", true);
		this.setArguments(b);
		setRequest(new ApiPathRequest(HttpMethod.GET, "friends/top.json").addParam("c", "0").build());
	}

	@Override
	public boolean showRetryButton() {
		return false;
	}
	
	@Override
	public String getEmptyText() {
		// A null account falls through to the generic empty text. Only a loaded account whose
		// friend count is 0 gets the no-friends message.
		Account user = Account.load(getActivity());
		if (user != null && user.getFriendsCount() == 0) {
			return getString(R.string.friends_apps_empty_list_and_no_friends);
		}
		return getString(R.string.friends_apps_empty_list);
	}
}
