/*
 * Cancel listener that does nothing, so cancelling the dialog has no further effect.
 */
package com.torneza.activities;

import android.content.DialogInterface;

final class IgnoreCancelListener implements DialogInterface.OnCancelListener {

	private AddFBFriendsActivity activity;

	IgnoreCancelListener(AddFBFriendsActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
	}
}
