package com.torneza.activities;

import android.content.DialogInterface;

final class LoginCancelListener implements DialogInterface.OnClickListener {
	
	private LoginFormActivity activity;

	LoginCancelListener(LoginFormActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.cancel();
	}
	
}
