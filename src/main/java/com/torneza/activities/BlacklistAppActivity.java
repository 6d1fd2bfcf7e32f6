/*
 * Has no screen of its own: it reads a package name and a flag from the starting intent and runs
 * BlacklistUpdateTask only when the name is present and the flag is 1 or 2, finishing at once
 * otherwise.
 */
package com.torneza.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.torneza.activities.tracked.TrackedActivity;

public class BlacklistAppActivity
		extends TrackedActivity
		implements DialogInterface.OnCancelListener {
	
	private BlacklistUpdateTask task;

	/**
	 * Canceling the dialog interrupts the task if one was started, then closes the activity.
	 */
	@Override
	public void onCancel (DialogInterface dialog) {
		if (task != null) {
			task.cancel(true);
		}
		finish();
	}

	@Override
	protected void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		boolean exit = true;
		final Intent intent = getIntent();
		if ((intent != null) && (intent.getExtras() != null)) {
			String packageName = intent.getStringExtra("package_name");
			int action = intent.getIntExtra("flag", -1);
			if ((packageName != null) && ((action == 1) || (action == 2))) {
				exit = false;
				task = new BlacklistUpdateTask(this, packageName, action);
				task.execute();
			}
		}
		if (exit) {
			finish();
		}
	}
}
