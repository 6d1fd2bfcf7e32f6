/*
 * Closes the list activity when its error dialog is cancelled, unless the activity is already
 * finishing.
 */
package com.torneza.widgets;

import android.content.DialogInterface;

final class CancelFinishListener implements DialogInterface.OnCancelListener {

	private AbstractListActivity	activity;

	CancelFinishListener(AbstractListActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		if (!activity.isFinishing()) {
			activity.finish();
		}
	}
}
