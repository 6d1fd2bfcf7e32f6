/*
 * Opens the photo picker directly once the agreement flag is stored in the default shared
 * preferences; until then it shows managed dialog 3.
 */
package com.torneza.activities;

import android.preference.PreferenceManager;
import android.view.View;

final class PicturePolicyClickListener implements View.OnClickListener {

	private EditAccountActivity activity;

	PicturePolicyClickListener(EditAccountActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View v) {
		// pick directly or show policy?
		if (PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("ALREADY_AGREED_TO_PICTURE_POLICY", false)) {
			activity.pickPhoto();
		} else {
			activity.showDialog(3);
		}
	}

}
