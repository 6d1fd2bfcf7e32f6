/*
 * App list whose request URL and filter keys come from the arguments set by newInstance. Each
 * filter key names a SharedPreferences entry that holds one filter option. buildRequest turns
 * every stored option into a query parameter. The fragment listens to the default preferences from
 * onCreate to onDestroy, so changing any of its filter keys reloads the list.
 */
package com.torneza.fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.torneza.model.FilterOption;
import com.torneza.utils.ApiRequest;
import com.torneza.utils.ApiPathRequest;
import com.torneza.utils.HttpMethod;

import org.apache.http.NameValuePair;

/**
 * Shows apps from given url but applies prefered filter options before.
 * 
 */
public final class PrefFilterFragment extends AppListFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
	private SharedPreferences preferences;
	private String url;
	private String[] filterKeys;

	public PrefFilterFragment() {
	}
	
	/**
	 * Values go into the arguments bundle rather than fields, so they are restored when the system
	 * re-creates the fragment.
	 */
	public static PrefFilterFragment newInstance(String url, String[] filterKeys) {
		PrefFilterFragment fragment = new PrefFilterFragment();
		Bundle args = new Bundle();
		args.putString("url", url);
		args.putStringArray("filterKeys", filterKeys);
		fragment.setArguments(args);

		return fragment;
	}
	
	@Override
	public void onDestroy() {
		// Balances the registration made in onCreate.
		preferences.unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		Bundle args = this.getArguments();
		// Without arguments, url and filterKeys stay null.
		if (args != null) {
			this.url = args.getString("url");
			this.filterKeys = args.getStringArray("filterKeys");
		}

		preferences.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public ApiRequest buildRequest() {
		ApiRequest request = new ApiPathRequest(HttpMethod.GET, this.url).build();

		if (filterKeys != null) {
			for (String key : filterKeys) {
				try {
					// A missing preference is read as an empty string. If reading or applying a
					// key throws, that key is skipped and the other filters still apply.
					NameValuePair pair = FilterOption.parsePair(preferences.getString(key, ""));
					request.addParam(pair.getName(), pair.getValue());
				} catch (Exception e) {
				}
			}
		}

		return request;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		if (filterKeys != null) {
			for (String k : filterKeys) {
				// Changes to keys outside filterKeys are ignored, and the break limits each change
				// to at most one reload.
				if (key.equals(k)) {
					this.reload();
					break;
				}
			}
		}
	}
}
