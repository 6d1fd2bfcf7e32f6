/*
 * Click listener that does nothing, so the button only closes the dialog.
 */
package com.torneza.activities;

import android.content.DialogInterface;

final class IgnoreClickListener implements DialogInterface.OnClickListener {

	private AddFBFriendsActivity activity;

	IgnoreClickListener(AddFBFriendsActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
	}
}
