package com.torneza.activities;

import android.view.View;

/**
 * Listener for when the user's picture is clicked.
 */
final class HeadClickListener implements View.OnClickListener {
	
	private final String userId;
	private FeelingLuckyActivity activity;
	
	/**
	 * Constructor
	 * @param activity Activity showing the picture.
	 * @param userId ID of the user to open.
	 */
	public HeadClickListener(FeelingLuckyActivity activity,String userId) {
		this.activity = activity;
		this.userId = userId;
	}
	
	@Override
	public final void onClick(View view) {
		// The click is always tracked; only opening the user is skipped when the ID is null.
		FeelingLuckyActivity.trackEvent("HeadClick",FeelingLuckyActivity.class.getName(),"");
		if (userId != null) {
			UserActivity.openUser(userId,activity);
		}
	}
}
