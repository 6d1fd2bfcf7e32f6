/*
 * Agree button for the picture policy: it starts the photo pick, then stores the agreement flag so
 * later clicks go straight to the picker.
 */
package com.torneza.activities;

import android.content.DialogInterface;
import android.preference.PreferenceManager;

final class PicturePolicyAgreeListener implements DialogInterface.OnClickListener {

	private EditAccountActivity activity;

	PicturePolicyAgreeListener(EditAccountActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		activity.pickPhoto();
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("ALREADY_AGREED_TO_PICTURE_POLICY", true).commit();
	}

}
