/*
 * Fetches the account's bookmarks from the server and adds each entry that
 * AppEntry.filterAvailable returns to the local Bookmarks store, one package at a time. This code
 * removes no local bookmarks.
 */
package com.torneza.services;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.torneza.model.AppEntry;
import com.torneza.model.Bookmarks;
import com.torneza.model.Account;
import com.torneza.utils.ApiRequest;
import com.torneza.utils.ApiPathRequest;
import com.torneza.utils.ApiResponse;
import com.torneza.utils.HttpHelper;
import com.torneza.utils.HttpMethod;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BookmarksSyncService extends AbstractSingleService {

	@Override
	public final void onHandleIntent(Intent intent) {
		Context context = getApplicationContext();

		Account userAccount = Account.load(context);
		if (userAccount == null) {
			Log.e("TorneZa", "No account, sync stop");
			stopSelf();
			return;
		}

		try {
			ApiRequest request = new ApiPathRequest(HttpMethod.POST,
					"/account/bookmarks/sync.json").build();

			ApiResponse response = HttpHelper.fetchForAccount(request, this,
					userAccount);
			// Any status other than 200 leaves local bookmarks untouched. Errors, including a
			// missing items array, are logged, and the service still stops.
			if (response.getStatusCode() == 200) {
				final JSONObject json = response.getJson();
				JSONArray items = json.getJSONArray("items");

				List<AppEntry> bookmarks = AppEntry.filterAvailable(this, true, items);
				for (AppEntry entry : bookmarks) {
					Bookmarks.addBookmark(this, entry.packageName, false);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("TorneZa", "Could not sync bookmarks");
		}

		stopSelf();
	}

}
