package com.torneza.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.torneza.R;
import com.torneza.model.Account;
import com.torneza.utils.ApiPathRequest;
import com.torneza.utils.HttpMethod;

public final class FriendsAppsFragment extends AppListFragment {
	
	/**
	 * Installed apps start shown, with the header that can hide them; c=1 separates this from
	 * FriendsTopAppsFragment's c=0 on the same endpoint.
	 */
	public FriendsAppsFragment() {
		Bundle b = new Bundle();
		b.putBoolean("hideAlreadyInstalledAppsToggleButton", true);
		b.putBoolean("showAlreadyInstalled", true);
		this.setArguments(b);
		setRequest(new ApiPathRequest(HttpMethod.GET, "friends/top.json").addParam("c", "1").build());
	}

	@Override
	public void handleIntent(Intent intent) {
		super.handleIntent(intent);
		
		// Set after super.handleIntent, so this label is the one left showing.
		TextView textView = (TextView)getView().findViewById(R.id.textToggleInstalled);
		textView.setText(R.string.app_hide_already_installed_games);
	}
	
	@Override
	public boolean showRetryButton() {
		return false;
	}
	
	@Override
	public String getEmptyText() {
		Account user = Account.load(getActivity());
		// Zero friends gets its own hint; with no saved account the plain empty text is used.
		if (user != null && user.getFriendsCount() == 0) {
			return getString(R.string.friends_apps_empty_list_and_no_friends);
		}
		return getString(R.string.friends_apps_empty_list);
	}
}
