/*
 * Empty click handler for EditAccountActivity dialogs; an AlertDialog closes itself on a button
 * press, so nothing more is needed.
 */
package com.torneza.activities;

import android.content.DialogInterface;

/**
 * Lets a dialog button close the dialog with no further action.
 */
final class EditAccountNoOpClickListener implements DialogInterface.OnClickListener {

	private EditAccountActivity activity;

	EditAccountNoOpClickListener(EditAccountActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// do nothing
	}
}
