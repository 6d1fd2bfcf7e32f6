/*
 * Dialog button on LoginFormActivity that cancels the dialog, so an OnCancelListener set on it
 * runs too, unlike dismiss.
 */
package com.torneza.activities;

import android.content.DialogInterface;

final class LoginFormCancelClickListener implements DialogInterface.OnClickListener {
	
	private LoginFormActivity activity;

	LoginFormCancelClickListener(LoginFormActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.cancel();
	}
	
}
