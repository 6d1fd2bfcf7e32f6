/*
 * Reacts to cancelling an EditAccountActivity dialog by reading the activity's imageUri field and
 * passing the activity to its static clearImageUri helper.
 */
package com.torneza.activities;

import android.content.DialogInterface;

/**
 * Cancelling clears the pending image; nothing happens when imageUri is null.
 */
final class ClearImageCancelListener implements DialogInterface.OnCancelListener {

	private EditAccountActivity activity;

	ClearImageCancelListener(EditAccountActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onCancel(DialogInterface dialog) {
		if (activity.imageUri != null) {
			EditAccountActivity.clearImageUri(activity);
		}
	}

}
