/*
 * Button handler that closes the account activity's managed dialog 3, whichever button was
 * pressed.
 */
package com.torneza.activities;

import android.content.DialogInterface;

final class DismissDialogListener implements DialogInterface.OnClickListener {

	private EditAccountActivity activity;

	DismissDialogListener(EditAccountActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// picture policy dialog
		activity.dismissDialog(3);
	}
	
}
