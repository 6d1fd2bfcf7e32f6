/*
 * Used on RegisterActivity dialogs; cancel rather than dismiss means an OnCancelListener set on
 * the dialog runs as well.
 */
package com.torneza.activities;

import android.content.DialogInterface;

/**
 * Dialog button that only cancels its dialog; it has no other effect.
 */
final class RegisterCancelClickListener implements DialogInterface.OnClickListener {

	private RegisterActivity activity;
	
	RegisterCancelClickListener(RegisterActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		dialog.cancel();
	}

}
