package com.torneza.activities;

import android.content.DialogInterface;

/**
 * Cancelling deletes the pending image from the content provider and clears it; nothing happens
 * when imageUri is null.
 */
final class CancelDeleteListener implements DialogInterface.OnCancelListener {

	private EditAccountActivity activity;

	CancelDeleteListener(EditAccountActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onCancel(DialogInterface dialog) {
		if (activity.imageUri != null) {
			activity.getContentResolver().delete(activity.imageUri, null, null);
			EditAccountActivity.clearPendingPhoto(activity);
		}
	}

}
