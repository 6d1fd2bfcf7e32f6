package com.torneza.activities;

import android.content.DialogInterface;

final class LoginRetryListener implements DialogInterface.OnClickListener {

	private LoginFormActivity activity;
	
	LoginRetryListener(LoginFormActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		LoginFormActivity.startLostPasswordTask(activity);
	}
	
}
