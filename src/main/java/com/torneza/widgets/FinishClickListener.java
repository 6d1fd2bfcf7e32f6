/*
 * Closes the list activity when the error dialog's cancel button is pressed; the finishing check
 * avoids a second finish call.
 */
package com.torneza.widgets;

import android.content.DialogInterface;

final class FinishClickListener implements DialogInterface.OnClickListener {

	private AbstractListActivity	activity;

	FinishClickListener(AbstractListActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		if (!activity.isFinishing()) {
			activity.finish();
		}
	}
}
