/*
 * Cancelling the shortcut prompt counts as a No: the click is tracked and the activity finishes
 * without adding a shortcut.
 */
package com.torneza.activities;

import android.content.DialogInterface;

final class ShortcutCancelListener implements DialogInterface.OnCancelListener {

	private AddShortcutActivity activity;

	ShortcutCancelListener(AddShortcutActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		AddShortcutActivity.trackEvent("Click", "AddShortcut", "No");
		activity.finish();
	}
}
