/*
 * Ignores which dialog and button fired; every press calls EditAccountActivity.saveProfile once,
 * so repeated presses repeat the save.
 */
package com.torneza.activities;

import android.content.DialogInterface;

/**
 * Retry button of the save error dialog: saves the profile again through the activity.
 */
final class SaveProfileRetryListener implements DialogInterface.OnClickListener {

	private EditAccountActivity activity;

	SaveProfileRetryListener(EditAccountActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		activity.saveProfile();
	}
	
}
