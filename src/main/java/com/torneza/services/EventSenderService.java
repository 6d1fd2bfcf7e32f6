/*
 * Reports one app event (install, removal or update) to the server. For installs only, it then
 * posts the event to Twitter and Facebook when the account is linked there and auto-posting is on.
 * An intent carries the package, name and type, plus an optional timestamp and cache id. A
 * non-negative cache id marks an event stored earlier in the generics table, and that row is
 * deleted once the server answers 200 or 406. A new event that fails with another status or an
 * exception is stored through AppEvent.logEvent instead.
 */
package com.torneza.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.torneza.R;
import com.torneza.fragments.HistoryFragment;
import com.torneza.model.AppEvent;
import com.torneza.model.LinkedAccount;
import com.torneza.model.Account;
import com.torneza.model.db.GenericsContract;
import com.torneza.posting.FacebookWallPoster;
import com.torneza.posting.TwitterPoster;
import com.torneza.utils.ApiRequest;
import com.torneza.utils.ApiPathRequest;
import com.torneza.utils.ApiResponse;
import com.torneza.utils.AppUtils;
import com.torneza.utils.HttpHelper;
import com.torneza.utils.HttpMethod;
import com.torneza.utils.AppState;

public class EventSenderService extends IntentService {
	private static final String tag = EventSenderService.class.getName();
	public static final String EXTRA_EVENT_TIMESTAMP = "com.torneza.EventSenderService.EXTRA_EVENT_TIMESTAMP";
	public static final String EXTRA_EVENT_CACHEID = "com.torneza.EventSenderService.EXTRA_EVENT_CACHEID";
	public static final String EXTRA_PACKAGE = "com.torneza.EventSenderService.package";
	public static final String EXTRA_NAME = "com.torneza.EventSenderService.name";
	public static final String EXTRA_TYPE = "com.torneza.EventSenderService.type";

	public EventSenderService() {
		super("EventSenderService");
	}

	/**
	 * Type "installed" and name "Foo" give "Just installed Foo". Any other type gives only the
	 * display name.
	 */
	private static String describeEvent(AppEvent event) {
		String message = "";

		if (event.getType().equals("installed")) {
			message += "Just installed ";
		}

		message += event.getDisplayName();

		return message;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final String packageName = intent.getStringExtra(EXTRA_PACKAGE);
		final String displayName = intent.getStringExtra(EXTRA_NAME);
		final String type = intent.getStringExtra(EXTRA_TYPE);
		// -1 means the extra was absent, and only a positive timestamp is sent.
		final long eventTimestamp = intent.getLongExtra(EXTRA_EVENT_TIMESTAMP,
				-1);
		// -1 marks a new event, while 0 or more is the generics row id of a stored one.
		final long saveCacheId = intent
				.getLongExtra(EXTRA_EVENT_CACHEID, -1);
		Account userAccount = null;
		AppEvent event = null;

		try {
			userAccount = Account.load(getApplicationContext());
			if (userAccount == null) {
				Log.e("TorneZa", "No account, sync stop");
				return;
			}

			event = new AppEvent(packageName, displayName, type);
			// Called before the request is built, because its payload is the SHA-1 hex of
			// event.getLastLocation().
			event.locate(getApplicationContext());

			ApiRequest request = new ApiPathRequest(HttpMethod.POST,
					"https://api.torneza.com/3/account/share_app.json")
					.withPayload(AppUtils.sha1Hex(event.getLastLocation())).build();

			request.addParam("app_package", packageName);
			request.addParam("app_name", displayName);
			request.addParam("event_type", type);
			request.addParam("device_model", Build.MODEL);
			request.addParam("device_version", "" + Build.VERSION.SDK);
			request.addParam("imei", AppUtils.getDeviceId(this));
			if (eventTimestamp > 0) {
				request.addParam("timestamp", String.valueOf(eventTimestamp));
			}

			// Version name and code are optional. If the package can't be found, these params are
			// left out and the event is still sent.
			try {
				PackageManager pm = getPackageManager();
				PackageInfo packageInfo = pm.getPackageInfo(packageName,
						PackageManager.GET_UNINSTALLED_PACKAGES);
				request.addParam("app_version_name", packageInfo.versionName);
				request.addParam("app_version_code", "" + packageInfo.versionCode);
			} catch (Exception e) {
				// ignore
			}

			// The carrier is optional too, and any failure reading it is ignored.
			try {
				TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
				request.addParam("carrier", telephonyManager.getSimOperatorName());
			} catch (Exception e) {
				// ignore
			}

			ApiResponse response = HttpHelper.fetchForAccount(request, this,
					userAccount);
			if (response.getStatusCode() != 200) {
				// Keep the event for a later retry unless the server rejected it
				if (response.getStatusCode() != 406) {
					if (saveCacheId < 0) {
						AppEvent.logEvent(this, packageName, type);
					}
				} else if (saveCacheId >= 0) {
					getContentResolver().delete(GenericsContract.getGenericUri(saveCacheId), null, null);
				}
				return;
			}

			// Only a 200 reaches here, which invalidates the cache kept under HistoryFragment's
			// class name.
			AppState.invalidateCache(this, HistoryFragment.class.getName());
			if (saveCacheId >= 0) {
				getContentResolver().delete(
						GenericsContract.getGenericUri(saveCacheId), null, null);
			}
		} catch (Exception e) {
			// Follows the same rule as a non-406 failure: a new event is logged, and a stored one
			// keeps its row.
			if (saveCacheId < 0) {
				AppEvent.logEvent(this, packageName, type);
			}
			e.printStackTrace();
			return;
		}

		try {
			// event is non-null here, since every path that could leave it null returns from the
			// block above.
			if (event.getType().equals("installed") == false) {
				return;
			}

			if (userAccount.isTwitterConnected() && AppState.isTwitterAutoPostEnabled(this)) {
				String tweet = describeEvent(event);
				// For an install of Foo, the tweet reads "Just installed Foo <short url> on my
				// #Android <model hashtag> <suffix>" and is then trimmed.
				tweet += " "
						+ AppUtils.shortenUrl(event.getDisplayName(), event.getId());

				tweet += " on my";
				tweet += " #Android";
				tweet += " " + AppUtils.normalizeHashtag(Build.MODEL);

				String suffix = getResources().getString(
						R.string.settings_auto_post_twitter_suffix_default);
				tweet += " " + suffix;

				LinkedAccount twitterAccount = userAccount.getTwitter();

				// The thread is not joined, so onHandleIntent returns without waiting for the
				// post.
				Thread twitterThread = new Thread(new TwitterPoster(this,
						tweet.trim(), twitterAccount));
				twitterThread.start();
			}
			if (userAccount.isFacebookConnected() && AppState.isFacebookAutoPostEnabled(this)) {
				// Facebook gets plain "Android" and the raw model name instead of hashtags, with
				// the app link passed separately to the poster.
				String message = describeEvent(event);
				message += " on my";
				message += " Android";
				message += " " + Build.MODEL;

				String suffix = getResources().getString(
						R.string.settings_auto_post_facebook_suffix_default);
				message += " " + suffix;

				String url = AppUtils.buildAppUrl(
						event.getDisplayName(), event.getId());

				Thread fbPostingThread = new Thread(new FacebookWallPoster(
						this, message, event.getId(), url));
				fbPostingThread.start();
			}
		} catch (Exception e) {
			// ignore
			return;
		}
	}
}
