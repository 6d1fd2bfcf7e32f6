/*
 * Selects a profile picture. It resets every child of the pictures layout to the list selector
 * background, highlights the clicked view, stores the URL as the activity's selected picture, and
 * opens HeadEditor with it for request code 1. The top margin comes from the activity's marginTops
 * map first, then from the saved account when its picture is this URL; otherwise no margin extra
 * is sent.
 */
package com.torneza.activities;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;

import com.torneza.R;
import com.torneza.model.Account;

final class PictureClickListener implements View.OnClickListener {

	private final String pictureUrl;
	private EditAccountActivity activity;

	PictureClickListener(EditAccountActivity activity, String pictureUrl) {
		this.activity = activity;
		this.pictureUrl = pictureUrl;
	}

	@Override
	public final void onClick(View v) {
		
		LinearLayout layoutPictures = (LinearLayout) this.activity.findViewById(R.id.layoutPictures);
		if (layoutPictures != null) {
			for (int i = 0; i < layoutPictures.getChildCount(); i++) {
				layoutPictures.getChildAt(i).setBackgroundResource(android.R.drawable.list_selector_background);
			}
		}
		
		// set selected
		this.activity.selectedPictureUrl = this.pictureUrl;
		// Set after the reset loop, so only the clicked picture keeps this background.
		v.setBackgroundResource(R.drawable.btn);
		
		Intent activityIntent = new Intent(this.activity, HeadEditor.class);
		activityIntent.putExtra("com.torneza.activities.EXTRA_PICTURE_URL", this.pictureUrl);
		
		Account userProfile = Account.load(activity);
		
		if (this.activity.marginTops.get(this.pictureUrl) != null) {
			activityIntent.putExtra("com.torneza.activities.EXTRA_PICTURE_MARGIN_TOP", ((Integer) this.activity.marginTops.get(this.pictureUrl)).intValue());
		} else if (userProfile != null && userProfile.getPicture().equals(this.pictureUrl)) {
			activityIntent.putExtra("com.torneza.activities.EXTRA_PICTURE_MARGIN_TOP", userProfile.getPictureMarginTop());
		}
		
		this.activity.startActivityForResult(activityIntent, 1);
	}

}
