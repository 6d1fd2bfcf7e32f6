/*
 * Reacts to package install, removal and update broadcasts while an account is stored, starting
 * EventSenderService with the package name, its label and an event type. It also starts
 * AppsSyncService when no apps sync time has ever been saved. Any failure is caught and logged, so
 * the broadcast never throws.
 */
package com.torneza.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.torneza.model.Account;
import com.torneza.services.AppsSyncService;
import com.torneza.services.EventSenderService;

public class AppChangedReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			if (Account.load(context) == null) {
				return;
			}

			// Data is "package:<name>"
			String packageName = intent.getData().toString().substring(8);
			// Stays empty when the label can't be read, for example once the package has been
			// removed.
			String displayName = "";

			try {
				PackageManager packageManager = context.getPackageManager();
				displayName = packageManager.getApplicationInfo(packageName, 0)
						.loadLabel(packageManager).toString();
			} catch (Exception e) {
				// ignore
			}

			// Any other action leaves the type empty, and the event is still sent.
			String event = "";
			if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
				// An add or remove that is part of an update carries EXTRA_REPLACING. It is
				// skipped here, so the update is reported once, through ACTION_PACKAGE_REPLACED.
				if (intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
					return;
				}
				event = "installed";
			} else if (intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)) {
				if (intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
					return;
				}
				event = "removed";
			} else if (intent.getAction()
					.equals(Intent.ACTION_PACKAGE_REPLACED)) {
				event = "updated";
			}

			Intent eventSenderIntent = new Intent(context,
					EventSenderService.class);
			eventSenderIntent.putExtra(EventSenderService.EXTRA_NAME,
					displayName);
			eventSenderIntent.putExtra(EventSenderService.EXTRA_PACKAGE,
					packageName);
			eventSenderIntent.putExtra(EventSenderService.EXTRA_TYPE, event);
			// The action holds the current time, so each intent differs from earlier ones.
			eventSenderIntent.setAction("action"
					+ System.currentTimeMillis());
			context.startService(eventSenderIntent);

			final SharedPreferences preferences = PreferenceManager
					.getDefaultSharedPreferences(context);
			// True only when no apps sync time is stored, meaning the value is missing or 0.
			boolean doFullSync = preferences.getLong(
					"com.torneza.utils.LAST_APPS_SYNC", 0) > 0 ? false : true;

			if (doFullSync) {
				context.startService(new Intent(context, AppsSyncService.class));
			}
		} catch (Exception e) {
			Log.e("TorneZa", "Could not send event " + e.getMessage());
		}
	}

}
