/*
 * Runs one home sync against the server and stores what comes back. It first uploads pending
 * events, then stops if no account is stored. It POSTs the country and the saved list filters, and
 * logs the account out on a 403. From a 2xx body it broadcasts any remote dialog, starts the
 * friends sync when the friends hash changed, saves the user and refreshes the profile picture. It
 * then caches tile images, saves the tiles and deletes cached web images that no active tile
 * references. State between runs is kept in the default SharedPreferences (hashes, last picture
 * URL and time) and in GenericsContract rows.
 */
package com.torneza.services;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.torneza.activities.TopAppsActivity;
import com.torneza.activities.TopGamesActivity;
import com.torneza.activities.TopLocalActivity;
import com.torneza.model.AppEvent;
import com.torneza.model.FilterOption;
import com.torneza.model.TileStore;
import com.torneza.model.Account;
import com.torneza.model.WebImageCache;
import com.torneza.model.db.GenericsContract;
import com.torneza.utils.ApiPathRequest;
import com.torneza.utils.ApiResponse;
import com.torneza.utils.AppUtils;
import com.torneza.utils.HttpHelper;
import com.torneza.utils.HttpMethod;
import com.torneza.utils.AppState;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class HomeSyncService extends AbstractSingleService {

	/**
	 * Builds the filter parameters from six preference keys, each named after an activity class
	 * plus ":category", ":time" or ":country", for example
	 * "com.torneza.activities.TopAppsActivity:category". Each stored value goes through
	 * FilterOption.parsePair, and only its value part is sent. A missing key adds no parameter.
	 * Each key has its own try, so one unparsable entry drops only that parameter.
	 */
	private ArrayList buildSyncParams() {
		ArrayList params = new ArrayList<NameValuePair>();

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);

		// Top Apps
		try {

			String option = prefs.getString(TopAppsActivity.class.getName()
					+ ":category", null);
			if (option != null) {
				option = FilterOption.parsePair(option).getValue();
			}
			if (option != null) {
				params.add(new BasicNameValuePair("topappsCategory", option));
			}
		} catch (Exception e) {
			// do nothing on error
		}
		try {

			String option = prefs.getString(TopAppsActivity.class.getName()
					+ ":time", null);
			if (option != null) {
				option = FilterOption.parsePair(option).getValue();
			}
			if (option != null) {
				params.add(new BasicNameValuePair("topappsTime", option));
			}
		} catch (Exception e) {
			// do nothing on error
		}

		// Top Games
		try {

			String option = prefs.getString(TopGamesActivity.class.getName()
					+ ":category", null);
			if (option != null) {
				option = FilterOption.parsePair(option).getValue();
			}
			if (option != null) {
				params.add(new BasicNameValuePair("topgamesCategory", option));
			}
		} catch (Exception e) {
			// do nothing on error
		}
		try {

			String option = prefs.getString(TopGamesActivity.class.getName()
					+ ":time", null);
			if (option != null) {
				option = FilterOption.parsePair(option).getValue();
			}
			if (option != null) {
				params.add(new BasicNameValuePair("topgamesTime", option));
			}
		} catch (Exception e) {
			// do nothing on error
		}

		// Local Apps
		try {

			String option = prefs.getString(TopLocalActivity.class.getName()
					+ ":category", null);
			if (option != null) {
				option = FilterOption.parsePair(option).getValue();
			}
			if (option != null) {
				params.add(new BasicNameValuePair("toplocalCategory", option));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {

			String option = prefs.getString(TopLocalActivity.class.getName()
					+ ":country", null);
			if (option != null) {
				option = FilterOption.parsePair(option).getValue();
			}
			if (option != null) {
				params.add(new BasicNameValuePair("toplocalCountry", option));
			}
		} catch (Exception e) {
			// do nothing on error
		}

		return params;
	}

	@Override
	public final void onHandleIntent(Intent intent) {

		// Upload log events if any
		AppEvent.sendPendingEvents(this);

		// Stop sync without account
		Account account = Account.load(this
				.getApplicationContext());
		// Nothing is sent without an account, so pending events above are the only network work
		// done in this case.
		if (null == account) {
			Log.e("Orbitly", "No account, sync stop");
			this.stopSelf();
			return;
		}

		try {

			// Get the country code, defaulting to US
			String countryCode = AppState.getGeoPlace(this).getCountry();
			// A null, empty or whitespace-only country such as "  " is replaced by "US".
			if (null == countryCode || 0 == countryCode.trim().length())
				countryCode = "US";

			// The country always goes first, followed by whatever subset of the six filter
			// parameters buildSyncParams found.
			ApiResponse response = HttpHelper
					.fetchForAccount(
							new ApiPathRequest(HttpMethod.POST,
									"https://api.orbitly-service.example/3/account/home.json")
									.addParam("country", countryCode)
									.addParams(buildSyncParams()).build(),
							this,
							account);

			// Account is rejected by server, logout
			if (403 == response.getStatusCode()) {

				// The 403 body must be JSON; a body that fails to parse goes to the outer catch.
				// The service stops after a 403 whether or not the account was cleared.
				String error = new JSONObject(response.getBody())
				.getString("message");

				// If there is a proper error message then this is a
				// real access denied / invalid account error
				if (null != error) {
					String logMessage = "Clearing account: " + response.getBody();

					// The logout is followed by the same account-updated broadcast used after a
					// normal sync, limited to this package, so listeners can refresh.
					Account.logout(this);

					// Send account update broadcast
					sendBroadcast(new Intent(
							"com.torneza.homesync.BROADCAST_ACCOUNT_UPDATED")
					.setPackage(getPackageName()));
				}

				this.stopSelf();
				return;
			}

			// Exit on not 2xx responses
			if (response.getStatusCode() / 100 != 2) {
				// Any status outside 200–299 ends the sync without touching stored data: 500 / 100
				// is 5 and 304 / 100 is 3.
				this.stopSelf();
				return;
			}

			JSONObject json = new JSONObject(response.getBody());

			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(this);

			// Broadcast remotedialog
			JSONObject remoteDialog = json.optJSONObject("dialog");
			// The dialog object is passed on as its JSON string in an extra, and only to receivers
			// in this package.
			if (null != remoteDialog) {
				sendBroadcast(new Intent(
						"com.torneza.homesync.BROADCAST_REMOTEDIALOG")
				.putExtra(
						"com.torneza.homesync.EXTRA_REMOTEDIALOG_JSON",
						remoteDialog.toString()).setPackage(
								getPackageName()));

			}

			// Fire up a friends syncer if there is an update
			String lastFriendsSha1 = prefs
					.getString(
							"com.torneza.friends.FRIENDS_IDS_SHA1",
							"--default--local--friends--sha1--");

			// The default placeholder never equals a server hash, so the friends sync starts on
			// the first run. A body without "friendsSha1" or "user" throws here or below, and the
			// outer catch skips every later step.
			if (!TextUtils.equals(json.getString("friendsSha1"),
					lastFriendsSha1)) {
				// Launch friends sync service
				startService(new Intent(this, FriendsSyncService.class));
			}

			Account newAccount = new Account(this,
					json.getJSONObject("user"));

			newAccount.save(/* replace = */false);

			// Broadcast account update
			sendBroadcast(new Intent(
					"com.torneza.homesync.BROADCAST_ACCOUNT_UPDATED")
			.setPackage(this.getPackageName()));

			// Sync profile image
			{
				String imageUrl = newAccount.getPicture();

				// Cache profile image
				SharedPreferences profileImagePrefs = PreferenceManager
						.getDefaultSharedPreferences(this);
				// The picture is downloaded only for a URL longer than 4 characters that either
				// differs from the last stored URL or was last fetched more than 15 * 60 * 1000 =
				// 900000 ms ago. The -1 default makes the time check pass when no fetch was ever
				// recorded.
				if (imageUrl != null
						&& imageUrl.length() > 4
						&& (!TextUtils
								.equals(imageUrl,
										profileImagePrefs
										.getString(
												"com.torneza.activities.PROFILEIMAGE_LAST_URL",
												"")) || System
												.currentTimeMillis()
												- profileImagePrefs
												.getLong(
														"com.torneza.activities.PROFILEIMAGE_LAST_UPDATE",
														-1) > (15 * 60 * 1000l))) {

					// A null result skips the store, so the timestamp is not updated and the next
					// sync tries again.
					byte[] data = HttpHelper.downloadBytes(imageUrl);

					if (data != null) {
						// Store the picture as the single ProfilePicture row
						ContentResolver resolver = getContentResolver();
						boolean success;
						if (resolver != null && data != null && data.length != 0) {
							ContentValues values = new ContentValues();
							values.put("kind", "ProfilePicture");
							values.put("blob1", data);
							// Keeps exactly one ProfilePicture row. If 1 row is updated, it is
							// replaced in place. If 0 rows are updated, a new row is inserted. If
							// more than 1 is updated, all of them are deleted and one is inserted.
							int updated = resolver.update(GenericsContract.notifyUri,
									values, "kind='ProfilePicture'", null);
							if (updated == 0) {
								resolver.insert(GenericsContract.notifyUri, values);
							} else if (updated > 1) {
								resolver.delete(GenericsContract.notifyUri,
										"kind='ProfilePicture'", null);
								resolver.insert(GenericsContract.notifyUri, values);
							}
							success = true;
						} else {
							success = false;
						}

						// The URL and time are recorded only after the blob was stored, and that
						// record is what the 15-minute check above reads.
						if (success) {
							profileImagePrefs
							.edit()
							.putLong(
									"com.torneza.activities.PROFILEIMAGE_LAST_UPDATE",
									System.currentTimeMillis())
									.putString(
											"com.torneza.activities.PROFILEIMAGE_LAST_URL",
											imageUrl).commit();

							// Broadcast update
							sendBroadcast(new Intent(
									"com.torneza.homesync.BROADCAST_PROFILEIMAGE_UPDATED")
							.setPackage(getPackageName()));
						}
					}
				}
			}

			// getJSONArray throws when "tiles" is missing, so the tile steps run only for a
			// non-empty array.
			JSONArray tiles = json.getJSONArray("tiles");
			// only save valid tiles
			if (tiles != null && tiles.length() > 0) {

				String lastTilesContentHash = prefs
						.getString(
								"com.torneza.activities.HOME_TILES_LAST_CONTENT_HASH",
								"");
				// The SHA-1 of the array's JSON text is compared with the hash stored by the last
				// successful save. Equal text skips the download and the save, but the reference
				// sweep below still runs.
				boolean unchangedContent = lastTilesContentHash
						.equals(AppUtils.sha1Hex(tiles.toString()));

				if (!unchangedContent) {
					// Download tile images first
					int len = tiles.length();

					// Images are fetched before the tiles are saved. URLs for which
					// TileStore.tileResId returns 0 or more are not fetched, and the rest are
					// fetched only when WebImageCache.isStale reports them stale.
					for (int i = 0; i < len; i++) {
						String imageUrl = ((JSONObject) tiles.get(i))
								.getString("image");
						if (TileStore.tileResId(imageUrl) >= 0)
							continue;

						if (WebImageCache.isStale(this, imageUrl, true))
							WebImageCache.cacheImage(this, imageUrl);

					}

					// Images should be there, now save tiles ot
					// database
					if (TileStore.saveTiles(this, tiles)) {
						// save content hash, this only sets it if the
						// saves are successfull
						prefs.edit()
						.putString(
								"com.torneza.activities.HOME_TILES_LAST_CONTENT_HASH",
								AppUtils.sha1Hex(tiles.toString()))
								.commit();
						sendBroadcast(new Intent(
								"com.torneza.homesync.BROADCAST_TILES_UPDATED")
						.setPackage(getPackageName()));
					}

					// Collect all garbage
					System.gc();
				}

				// Collect all references to tiles
				ArrayList<String> cached = WebImageCache
						.getCachedUrls(this);

				// Reads the image URL (text3) of every TileInfo row with int3=1. Each such URL is
				// refreshed if stale, and then removed from the cached list so its image survives
				// the deletion loop.
				Cursor refUrlCursor = getContentResolver().query(
						GenericsContract.notifyUri,
						new String[] { "text3" },
						"kind='TileInfo' AND int3=1", null, null);

				// Set when the sweep re-caches at least one image. It triggers a second
				// tiles-updated broadcast, separate from the one sent after saving.
				boolean showTiles = false;
				while (refUrlCursor.moveToNext()) {
					try {
						String url = refUrlCursor.getString(0);

						if (TileStore.tileResId(url) < 0) {
							if (WebImageCache.isStale(this, url, false)) {
								WebImageCache.cacheImage(this, url);
								showTiles = true;
							}
						}

						// Reference is good, do not remove image
						cached.remove(url);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				refUrlCursor.close();

				if (showTiles) {
					// Broadcast new tiles
					sendBroadcast(new Intent(
							"com.torneza.homesync.BROADCAST_TILES_UPDATED")
					.setPackage(getPackageName()));
				}

				// Remove all unused images
				for (String url : cached) {
					// Each cached URL that no active tile referenced has its WebImageStore row
					// deleted, matched on kind and text1 through bound arguments.
					getContentResolver()
					.delete(GenericsContract.notifyUri,
							String.format(
									"%s=? AND %s=?",
									"kind",
									"text1"),
							new String[] { "WebImageStore", url });
				}

			}

		} catch (Exception e) {
			// Any failure in the steps above ends the sync at that point, and the service is still
			// stopped below.
			e.printStackTrace();
		}

		// Stop the service explicitly
		this.stopSelf();
	}
}
