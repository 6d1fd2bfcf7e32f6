package com.torneza.activities;

import android.content.DialogInterface;

final class LoginCancelDialogListener implements DialogInterface.OnClickListener {
	
	private LoginFormActivity activity;

	LoginCancelDialogListener(LoginFormActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.cancel();
	}
	
}
