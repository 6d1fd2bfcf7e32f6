/*
 * Runs the periodic background work. schedule sets a repeating wakeup alarm that broadcasts to
 * this receiver. Each tick starts the notifications, apps, friends and home sync services, then
 * asks AppEvent to send pending events. Ticks do nothing when no account is stored or the network
 * is down. Friends sync is limited here to once a day, while the other services are started on
 * every tick.
 */
package com.torneza.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.torneza.model.AppEvent;
import com.torneza.model.Account;
import com.torneza.services.AppsSyncService;
import com.torneza.services.FriendsSyncService;
import com.torneza.services.HomeSyncService;
import com.torneza.services.NotificationsSyncService;
import com.torneza.utils.AppUtils;

public class Ticker extends BroadcastReceiver {
	public static void schedule(Context context, long interval) {
		Intent tickIntent = new Intent(context, Ticker.class);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
				tickIntent, 0);

		AlarmManager alarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		// Cancelling the matching PendingIntent first means that calling schedule again replaces
		// the alarm instead of adding one.
		alarmManager.cancel(pendingIntent);
		// With ELAPSED_REALTIME_WAKEUP, interval is the first trigger time on the since-boot
		// clock, not a delay from now. Later ticks come every 5 hours and wake the device.
		alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
				interval, AlarmManager.INTERVAL_HOUR * 5, pendingIntent);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Account.load(context) == null) {
			return;
		}

		// Nothing to sync without a network connection
		if (AppUtils.isNetworkConnected(context) == false) {
			return;
		}

		context.startService(new Intent(context, NotificationsSyncService.class));
		context.startService(new Intent(context, AppsSyncService.class));

		final SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		// Runs when the last stored friends sync is more than a day old: a sync at time T repeats
		// only after T + 86,400,000 ms. With no stored time (0), it always runs.
		boolean doFriendsSync = preferences.getLong(
				"com.torneza.utils.LAST_FRIENDS_SYNC", 0) + AlarmManager.INTERVAL_DAY < System
				.currentTimeMillis() ? true : false;
		if (doFriendsSync) {
			context.startService(new Intent(context, FriendsSyncService.class));
		}

		context.startService(new Intent(context, HomeSyncService.class));

		AppEvent.sendPendingEvents(context);
	}
}
