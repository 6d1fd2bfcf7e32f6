/*
 * Dialog button handler that opens EditAccountActivity.
 */
package com.torneza.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.torneza.activities.EditAccountActivity;

/**
 * Opens the account editor, where the locked feature can be unlocked.
 */
final class EditFeatureClickListener implements DialogInterface.OnClickListener {

	private final Context	context;

	EditFeatureClickListener(Context context) {
		this.context = context;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// which is not read, so any button wired to this listener opens the editor; the dialog
		// itself is left alone.
		context.startActivity(new Intent(context, EditAccountActivity.class));
	}
}
