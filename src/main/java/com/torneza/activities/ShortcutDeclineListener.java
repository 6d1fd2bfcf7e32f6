/*
 * No button on the shortcut prompt; same effect as cancelling: a No click is tracked and the
 * activity finishes without a shortcut.
 */
package com.torneza.activities;

import android.content.DialogInterface;

final class ShortcutDeclineListener implements DialogInterface.OnClickListener {

	private AddShortcutActivity activity;

	ShortcutDeclineListener(AddShortcutActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int id) {
		AddShortcutActivity.trackEvent("Click", "AddShortcut", "No");
		activity.finish();
	}
}
