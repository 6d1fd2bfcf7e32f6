/*
 * Replaces the locally cached friend list with the server's full list. The old rows are deleted
 * and every returned friend is inserted again through the content provider in one batch. A SHA-1
 * of the sorted friend ids and the sync time are then saved to preferences. The account's friend
 * count is updated and saved. AppState.notifyFriendsSyncFinished is called on every outcome,
 * including errors and non-2xx statuses.
 */
package com.torneza.services;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.util.Log;

import com.torneza.model.Account;
import com.torneza.model.UserProfile;
import com.torneza.model.db.FriendsContract;
import com.torneza.utils.ApiRequest;
import com.torneza.utils.ApiPathRequest;
import com.torneza.utils.ApiResponse;
import com.torneza.utils.AppUtils;
import com.torneza.utils.HttpHelper;
import com.torneza.utils.HttpMethod;
import com.torneza.utils.AppState;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

public class FriendsSyncService extends AbstractSingleService {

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
			ApiRequest request = new ApiPathRequest(HttpMethod.GET,
					"account/friends.json").build();
			request.addParam("all", "true");
			ApiResponse response = HttpHelper.fetchForAccount(request, this,
					userAccount);
			// Dividing by 100 accepts any 2xx status, e.g. 204 / 100 = 2. Other statuses keep the
			// current rows and sync time, so Ticker tries again on a later tick.
			if (response.getStatusCode() / 100 != 2) {
				AppState.notifyFriendsSyncFinished(this);
				stopSelf();
				return;
			}

			JSONObject json = new JSONObject(response.getBody());
			JSONArray items = json.getJSONArray("items");

			// The in-memory profile cache is cleared before the rows change, so it doesn't keep
			// entries from the old list.
			if (null != UserProfile.profileCache) {
				UserProfile.profileCache.clear();
			}

			ContentResolver resolver = getContentResolver();
			// When there are items, the delete goes through silentUri, and the bulkInsert on
			// notifyUri that follows notifies observers. An empty list deletes through notifyUri
			// instead.
			resolver.delete((0 < items.length() ? FriendsContract.silentUri
					: FriendsContract.notifyUri), null, null);

			ArrayList<String> friendIds = new ArrayList<String>();
			ArrayList<ContentValues> cv = new ArrayList<ContentValues>();
			// Items are walked from last to first, so rows go in reverse of the server's order.
			for (int i = items.length() - 1; 0 <= i; --i) {
				try {
					JSONObject item = items.getJSONObject(i);
					ContentValues values = new ContentValues();
					cv.add(values);
					values.put("uid",
							item.getString("id"));
					friendIds.add(item.getString("id"));
					String username = item.getString("username");
					values.put("username", username);
					values.put("usernameCapital",
							username.toUpperCase());
					values.put("mutual",
							item.optInt("mutual"));
					values.put("pcitureUrl",
							item.getString("picture"));
					values.put("modifiedDate",
							System.currentTimeMillis());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// All collected rows go in one bulkInsert call, and an empty array inserts nothing.
			resolver.bulkInsert(FriendsContract.notifyUri, cv.toArray(new ContentValues[cv.size()]));

			// Hash of the sorted friend ids
			String joinedIds = "";
			// Sorting makes the hash independent of server order: ids "b7" and "a3" join to "a3b7"
			// either way, with no separator.
			Collections.sort(friendIds);
			for (String id : friendIds) {
				joinedIds += id;
			}

			{
				String sha1 = AppUtils.sha1Hex(joinedIds);
				PreferenceManager.getDefaultSharedPreferences(this).edit()
						.putString("com.torneza.friends.FRIENDS_IDS_SHA1", sha1)
						.putLong("com.torneza.utils.LAST_FRIENDS_SYNC", System.currentTimeMillis())
						.commit();
			}

			// items.length() counts every returned item, including any skipped by the loop's
			// catch.
			userAccount.setFriendsCount(items.length());
			userAccount.save(false);
			AppState.notifyFriendsSyncFinished(this);

			// Profiles are reloaded only after the rows and the count are saved.
			UserProfile.loadProfiles(this);
		} catch (Exception e) {
			e.printStackTrace();
			AppState.notifyFriendsSyncFinished(this);
		}

		stopSelf();
	}

}
