/*
 * Dialog button listener that starts LoginActivity from the context given at construction
 * whichever button was pressed, since the which argument is never read.
 */
package com.torneza.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.torneza.activities.LoginActivity;

/**
 * Opens the login screen.
 */
final class LoginDialogClickListener implements DialogInterface.OnClickListener {

	private final Context	context;

	LoginDialogClickListener(Context context) {
		this.context = context;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		context.startActivity(new Intent(context, LoginActivity.class));
	}
}
