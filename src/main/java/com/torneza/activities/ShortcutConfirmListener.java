/*
 * Yes button on the shortcut prompt: tracks the click, adds the home screen shortcut through
 * AppUtils, then finishes the activity.
 */
package com.torneza.activities;

import android.content.DialogInterface;

import com.torneza.utils.AppUtils;

final class ShortcutConfirmListener implements DialogInterface.OnClickListener {

	private AddShortcutActivity activity;

	ShortcutConfirmListener(AddShortcutActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int id) {
		AddShortcutActivity.trackEvent("Click", "AddShortcut", "Yes");
		AppUtils.addHomeShortcut(activity);
		activity.finish();
	}
}
