/*
 * Handles the error dialog's retry button by asking the list activity to load its next page again.
 */
package com.torneza.widgets;

import android.content.DialogInterface;

final class RetryClickListener implements DialogInterface.OnClickListener {

	private AbstractListActivity	activity;

	RetryClickListener(AbstractListActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		activity.retryLoad();
	}
}
