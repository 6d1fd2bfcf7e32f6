/*
 * Pulls notifications newer than the newest stored one and merges them into the
 * NotificationsContract provider. Locally read entries are never overwritten. It then shows or
 * clears one status-bar notification with the count of unread items written in this run. The local
 * cursor is read twice: once for the newest sid sent to the server, and once, after a 2xx reply,
 * to build a sid-to-read map that guards the merge.
 */
package com.torneza.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.util.Log;

import com.torneza.R;
import com.torneza.activities.HomeActivity;
import com.torneza.model.Account;
import com.torneza.model.db.NotificationsContract;
import com.torneza.utils.ApiPathRequest;
import com.torneza.utils.ApiResponse;
import com.torneza.utils.HttpHelper;
import com.torneza.utils.HttpMethod;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationsSyncService extends AbstractSingleService {

	/**
	 * Every call posts under the same id, R.string.service_notification, so a new count replaces
	 * the previous notification and the cancel in the switch removes it. A tap opens HomeActivity
	 * with the open-notification extra; the notification cancels itself and alerts only once.
	 */
	private void showNotification(NotificationManager manager, String message,
			String title) {
		Notification notification = new Notification(R.drawable.status_icon,
				message, System.currentTimeMillis());

		// Notification intent
		Intent notificationIntent = new Intent(this, HomeActivity.class);
		notificationIntent
		.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		notificationIntent.putExtra(
				"com.torneza.activities.EXTRA_OPEN_NOTIFICATION", true);
		// to open the notifications tab
		notificationIntent.setAction("" + System.currentTimeMillis());
		// A unique action is needed, else Extras will not work

		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				notificationIntent, 0);

		notification.setLatestEventInfo(this, message, title, contentIntent);

		// Configure notifications
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;

		manager.notify(R.string.service_notification, notification);
	}

	@Override
	public final void onHandleIntent(Intent intent) {

		// Stop sync without account
		Account account = Account
				.load(this.getApplicationContext());
		if (null == account) {
			Log.e("Orbitly", "No account, sync stop");
			this.stopSelf();
			return;
		}

		// Declared outside the try so the catch can close the cursor if a failure happens before
		// the normal close.
		Cursor c = null;
		try {

			// Build map of existing notifications
			c = getContentResolver().query(
					NotificationsContract.notifyUri,
					new String[] { "sid", "read" },
					null, null, "created DESC");

			String latestNotificationId;
			// Rows are sorted by created DESC, so the first row is the newest. An empty table
			// sends "" as latest_nid.
			if (c.moveToFirst()) {
				latestNotificationId = c.getString(0);
			} else {
				latestNotificationId = "";
			}

			ApiResponse response = HttpHelper.fetchForAccount(
					new ApiPathRequest(HttpMethod.GET,
							"account/notifications.json").addParam(
									"latest_nid", latestNotificationId).build(),
					this, account);

			// Exit on not 2xx responses
			if (response.getStatusCode() / 100 != 2) {
				// The cursor is closed here because this return skips the close further down.
				stopSelf();
				c.close();
				return;
			}

			// Build map from cusors
			HashMap<String, Boolean> existingNotifications = new HashMap<String, Boolean>();

			// moveToFirst above left the cursor on row 0, so the do-while reads every row starting
			// there. The count check keeps an empty cursor from being read.
			if (c.getCount() > 0)
				do {
					existingNotifications.put(c.getString(0),
							(c.getInt(1) > 0) ? true : false);
				} while (c.moveToNext());

			c.close();

			JSONObject json = new JSONObject(response.getBody());

			JSONArray notificationList = json.optJSONArray("items");

			int unreadCount;
			if (notificationList != null) {
				unreadCount = 0;

				ContentValues cv = new ContentValues();

				for (int i = 0; i < notificationList.length(); i++) {
					JSONObject notification = notificationList
							.getJSONObject(i);

					String strId = notification.getString("id");

					// Items already marked read locally are neither rewritten nor counted. Both
					// new items and those still unread locally are written.
					if (null != existingNotifications.get(strId)
							&& existingNotifications.get(strId) == true)
						// This item is not to be updated locally, since
						// it is marked read locally already
						continue;

					boolean read = notification.optBoolean("read", false);

					// One ContentValues is reused for all items, so it is cleared first to avoid
					// carrying values over from the previous item.
					cv.clear();
					cv.put("sid", strId);
					cv.put("iconUrl", notification.getString("icon"));
					cv.put("message", notification.getString("message"));
					cv.put("created",
							notification.getLong("created"));
					cv.put("type", notification.optInt("type", -1));
					cv.put("read", read ? 1 : 0);

					String uri = notification.optString("activity");
					if (null == uri)
						uri = "";
					cv.put("activity", uri);

					uri = notification.optString("service");
					if (null == uri)
						uri = "";
					cv.put("service", uri);

					uri = notification.optString("receiver");
					if (null == uri)
						uri = "";
					cv.put("receiver", uri);

					// Updates the row with this sid, and inserts a new row only when the update
					// matched none.
					if (getContentResolver().update(
							NotificationsContract.notifyUri, cv, "sid=?",
							new String[] { strId }) == 0)
						getContentResolver().insert(
								NotificationsContract.notifyUri, cv);

					// Counts only items written in this run that arrive unread, not all unread
					// rows in the table. For example, among three items, one locally read is
					// skipped, one has read=true and one has read=false, giving 1 and the text "1
					// Unread Notification".
					if (!read)
						unreadCount++;

				}

			} else {
				unreadCount = 0;
			}

			SharedPreferences preferences = PreferenceManager
					.getDefaultSharedPreferences(this);

			// A notification is shown or cleared only when the setting is on (default on) and
			// EXTRA_NO_NOTIFICATION is false or absent.
			if (preferences.getBoolean(
					this.getString(R.string.settings_notification), true)
					&& !intent.getBooleanExtra(
							"com.torneza.notificationsync.EXTRA_NO_NOTIFICATION", false)) {

				NotificationManager mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
				// A count of 0 removes any earlier notification, 1 uses the singular text, and
				// anything higher puts the number in the plural text.
				switch (unreadCount) {

				case 0:
					// Remove any existing notification
					mNM.cancel(R.string.service_notification);
					break;
				case 1:
					showNotification(mNM, "Orbitly",
							"1 Unread Notification");
					break;
				default:
					showNotification(mNM, "Orbitly", unreadCount
							+ " Unread Notifications");
					break;
				}

			}

		} catch (Exception e) {
			e.printStackTrace();
			// The cursor may already be closed if the failure came after the map was built, so it
			// is closed only when still open.
			if (c != null && !c.isClosed()) {
				c.close();
			}
		}

		// Stop the service explicitly
		this.stopSelf();

	}
}
