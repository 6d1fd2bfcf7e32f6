/*
 * Records package install, removal and update events in the shared generics store and later hands
 * each stored event to EventSenderService for sending. logEvent writes a row with the package, the
 * event type and the time. sendPendingEvents reads the rows not handed out within the last hour,
 * stamps each with the current time and starts the service with the row id, so the service can
 * remove that row. An instance carries one event and an optional "lat,lng" location taken from
 * AppState.
 */
package com.torneza.model;

import android.app.AlarmManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;

import com.torneza.model.db.GenericsContract;
import com.torneza.services.EventSenderService;
import com.torneza.utils.AppState;

/**
 * One app event (installed, removed or updated) of a package. Events the server could not take are
 * kept as generics rows of kind "AppEvent" (text1 package, text2 type, int1 time, int2 time last
 * handed to the sender) and sent again later.
 */
public final class AppEvent {
	private static final String KIND = "AppEvent";

	private final String packageName;
	private final String displayName;
	private final String type;
	private String lastLocation = "";

	public AppEvent(String packageName, String displayName, String type) {
		this.packageName = packageName;
		this.displayName = displayName;
		this.type = type;
	}

	/**
	 * Takes the last saved location of the device.
	 */
	public final void locate(Context context) {
		GeoPlace place = AppState.getGeoPlace(context);
		// When no location was ever saved both parts are "", so lastLocation becomes ",".
		lastLocation = place.getLatitude() + "," + place.getLongitude();
	}

	public final String getLastLocation() {
		return lastLocation;
	}

	/**
	 * @return the package name
	 */
	public final String getId() {
		return packageName;
	}

	public final String getDisplayName() {
		return displayName;
	}

	public final String getType() {
		return type;
	}

	public static void logEvent(Context context, String packageName, String type) {
		ContentValues values = new ContentValues();
		values.put("kind", KIND);
		values.put("text1", packageName);
		values.put("text2", type);
		// int2 is not written here; only sendPendingEvents sets it.
		values.put("int1", System.currentTimeMillis());
		context.getContentResolver().insert(GenericsContract.silentUri, values);
	}

	/**
	 * Hands each kept event to EventSenderService, which deletes its row once sent. An event
	 * handed out within the last hour is not handed out again.
	 */
	public static synchronized void sendPendingEvents(Context context) {
		// Synchronized so that two concurrent calls cannot both read the same unstamped rows and
		// start the service twice for one event.
		long now = System.currentTimeMillis();
		// Example of the cut-off: at 10:00, only rows whose int2 is before 09:00 match.
		Cursor cursor = context.getContentResolver().query(GenericsContract.silentUri,
				new String[] { "_id", "text1", "text2", "int1" }, "kind=? AND int2<?",
				new String[] { KIND, String.valueOf(now - AlarmManager.INTERVAL_HOUR) }, null);
		if (cursor == null) {
			return;
		}
		PackageManager pm = context.getPackageManager();
		while (cursor.moveToNext()) {
			ContentValues values = new ContentValues();
			// The row is stamped before the service starts, so a call within the next hour skips
			// it even if sending fails, and it is retried after that hour.
			values.put("int2", now);
			context.getContentResolver().update(GenericsContract.getGenericUri(cursor.getLong(0)),
					values, null, null);
			// Stays "" when the package is gone, so removal events are sent without a label.
			String name = "";
			try {
				name = pm.getApplicationInfo(cursor.getString(1), 0).loadLabel(pm).toString();
			} catch (Exception e) {
				// removed packages have no label
			}
			// The row id travels as the cache id so that the service can delete exactly this row.
			context.startService(new Intent(context, EventSenderService.class)
					.putExtra(EventSenderService.EXTRA_PACKAGE, cursor.getString(1))
					.putExtra(EventSenderService.EXTRA_NAME, name)
					.putExtra(EventSenderService.EXTRA_TYPE, cursor.getString(2))
					.putExtra(EventSenderService.EXTRA_EVENT_TIMESTAMP, cursor.getLong(3))
					.putExtra(EventSenderService.EXTRA_EVENT_CACHEID, cursor.getLong(0)));
		}
		cursor.close();
	}
}
