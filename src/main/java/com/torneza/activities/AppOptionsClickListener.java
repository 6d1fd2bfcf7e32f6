/*
 * Maps a choice in an options list dialog to an AppUtils action on the owning activity's
 * packageName, then cancels the dialog.
 */
package com.torneza.activities;

import android.content.DialogInterface;

import com.torneza.utils.AppUtils;

final class AppOptionsClickListener implements DialogInterface.OnClickListener {

	/* Owner activity */
	private AppActivity activity;

	/**
	 * Constructor
	 * 
	 * @param activity
	 */
	AppOptionsClickListener(AppActivity activity) {
		this.activity = activity;
	}

	/**
	 * Perform option selected from dialog
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {

		// which is the list position: 0 calls launchApp, 1 openMarket, 2 uninstallApp; any other
		// index does nothing but still cancels.
		switch (which) {
		case 0:
			AppUtils.launchApp(activity.packageName,
					activity);
			break;
		case 1:
			AppUtils.openMarket(activity.packageName,
					activity);
			break;
		case 2:
			AppUtils.uninstallApp(activity.packageName,
					activity);
			break;
		}
		dialog.cancel();
	}

}
