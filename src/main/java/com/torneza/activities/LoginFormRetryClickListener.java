/*
 * Retry button for LoginFormActivity errors that repeats the step named by the AuthMode fixed at
 * construction, a login attempt or the lost-password task; other modes only dismiss.
 */
package com.torneza.activities;

import android.content.DialogInterface;

final class LoginFormRetryClickListener implements DialogInterface.OnClickListener {

	private LoginFormActivity activity;
	private final AuthMode mode;
	
	LoginFormRetryClickListener(LoginFormActivity activity, AuthMode mode) {
		this.activity = activity;
		this.mode = mode;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		
		switch (mode) {
		case LOGIN:
			activity.attemptLogin();
			break;
		case FORGOTTEN_PASS:
			LoginFormActivity.startLostPasswordTask(activity);
			break;
		default:
			break;
		}
		dialog.dismiss();
	}
	
}
