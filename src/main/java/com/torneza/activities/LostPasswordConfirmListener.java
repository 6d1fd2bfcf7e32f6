/*
 * Confirm button that starts the lost-password task through LoginFormActivity's static helper, the
 * same call the login retry listener makes.
 */
package com.torneza.activities;

import android.content.DialogInterface;

final class LostPasswordConfirmListener implements DialogInterface.OnClickListener {

	private LoginFormActivity activity;
	
	LostPasswordConfirmListener(LoginFormActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		LoginFormActivity.startLostPasswordTask(activity);
	}
	
}
