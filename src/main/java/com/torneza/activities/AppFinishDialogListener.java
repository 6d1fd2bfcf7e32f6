/*
 * Dialog button that closes the owning AppActivity.
 */
package com.torneza.activities;

import android.content.DialogInterface;

final class AppFinishDialogListener implements DialogInterface.OnClickListener {

	/* Owner activity */
	private AppActivity activity;

	/**
	 * Constructor
	 * 
	 * @param activity
	 */
	AppFinishDialogListener(AppActivity activity) {
		this.activity = activity;
	}

	/**
	 * Finish activity
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The isFinishing check keeps finish from being called again on an activity that is
		// already closing.
		if (!activity.isFinishing()) {
			activity.finish();
		}
	}

}
