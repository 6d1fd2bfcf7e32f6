/*
 * Uploads the list of installed apps with their version codes and some device details, at most
 * once per 56 hours after a successful upload. The payload is hashed together with the account id,
 * and the upload is skipped when that hash matches the one saved after the last success. The hash
 * and the sync time are stored only on HTTP 200, so a failed upload is tried again on the next
 * start.
 */
package com.torneza.services;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.torneza.model.Account;
import com.torneza.utils.ApiRequest;
import com.torneza.utils.ApiPathRequest;
import com.torneza.utils.ApiResponse;
import com.torneza.utils.AppUtils;
import com.torneza.utils.HttpHelper;
import com.torneza.utils.HttpMethod;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class AppsSyncService extends AbstractSingleService {
	/**
	 * 56 hours, or 201,600,000 ms. The full sync runs when the last stored success is older than
	 * this.
	 */
	private static final long MAX_ELAPSED = 56 * AlarmManager.INTERVAL_HOUR;

	@Override
	public final void onHandleIntent(Intent intent) {
		Context context = getApplicationContext();

		Account userAccount = Account.load(context);
		if (userAccount == null) {
			Log.e("TorneZa", "No account, sync stop");
			stopSelf();
			return;
		}

		final SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		// With no stored time (0), the sum is far below the current time, so a first run always
		// syncs.
		final boolean doFullSync = preferences.getLong(
				"com.torneza.utils.LAST_APPS_SYNC", 0) + MAX_ELAPSED < System
				.currentTimeMillis() ? true : false;
		if (doFullSync) {
			try {
				PackageManager pm = getPackageManager();
				String hash = preferences.getString("com.torneza.utils.APPS_HASH", "");

				JSONObject apps = new JSONObject();
				JSONObject payload = new JSONObject();

				List<ApplicationInfo> applications = AppUtils.getInstalledApps(
						this, false);
				// Apps whose package info can't be read are left out of the payload instead of
				// failing the whole sync.
				for (ApplicationInfo appInfo : applications) {
					JSONObject appData = new JSONObject();
					try {
						PackageInfo packageInfo = pm.getPackageInfo(
								appInfo.packageName, 0);
						int versionCode = packageInfo.versionCode;

						appData.put("p", appInfo.packageName);
						appData.put("v", versionCode);
						// Keyed by package name, so each package appears once.
						apps.put(appInfo.packageName, appData);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				payload.put("apps", apps);
				payload.put("locale", Locale.getDefault().getLanguage());
				payload.put("model", Build.MODEL);
				payload.put("manufacturer", Build.MANUFACTURER);
				payload.put("release", Build.VERSION.RELEASE);
				payload.put("sdk", Build.VERSION.SDK_INT);
				payload.put("imei", AppUtils.getDeviceId(this));

				String data = payload.toString();
				// Prefixing the account id means a different account on the same device gives a
				// different hash and forces an upload.
				String sha1 = AppUtils.sha1Hex(userAccount.getId() + payload.toString());

				// Skip the upload when nothing changed since the last sync
				boolean sync = true;
				// An empty stored hash never matches, so the first sync always uploads. When the
				// hash matches, LAST_APPS_SYNC is not updated, so the next start builds and hashes
				// the payload again.
				if (hash.length() > 0 && sha1.equals(hash)) {
					sync = false;
				}

				if (sync) {
					ApiRequest request = new ApiPathRequest(HttpMethod.POST, "https://api.torneza.com/3/account/sync_apps.json")
							.withPayload(data).build();
					ApiResponse response = HttpHelper.fetchForAccount(request,
							this, userAccount);
					if (response.getStatusCode() == 200) {
						preferences
								.edit()
								.putString("com.torneza.utils.APPS_HASH", sha1)
								.putLong(
										"com.torneza.utils.LAST_APPS_SYNC",
										Calendar.getInstance().getTimeInMillis())
								.commit();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				Log.e("TorneZa", "Could not sync apps");
			}
		}

		// Reached on every path after the account check, including after caught failures.
		stopSelf();
	}

}
