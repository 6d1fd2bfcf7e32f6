/*
 * Dialog button handler that opens EditAccountActivity from AppShareActivity with request code
 * 310, so the result comes back to AppShareActivity under that code; the pressed button is
 * ignored.
 */
package com.torneza.activities;

import android.content.DialogInterface;
import android.content.Intent;

final class EditAccountDialogListener implements DialogInterface.OnClickListener {

	/* The owner activity */
	private AppShareActivity activity;
	
	/**
	 * Constructor
	 * 
	 * @param activity
	 */
	EditAccountDialogListener(AppShareActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		Intent intent = new Intent(activity, EditAccountActivity.class);
		activity.startActivityForResult(intent, 310);
	}
	
}
