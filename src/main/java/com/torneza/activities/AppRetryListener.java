/*
 * Dialog button handler that retries AppActivity's load: it hides the error layout, calls
 * loadContent and reloads the comments fragment when one exists, ignoring which button was
 * pressed.
 */
package com.torneza.activities;

import android.content.DialogInterface;
import android.view.View;

import com.torneza.R;

final class AppRetryListener implements DialogInterface.OnClickListener {

	/* Owner activity */
	private AppActivity activity;

	/**
	 * Constructor
	 * 
	 * @param activity
	 */
	AppRetryListener(AppActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.findViewById(R.id.layoutError).setVisibility(View.INVISIBLE);
		activity.loadContent();
		if (activity.commentsFragment != null) {
			activity.commentsFragment.reload();
		}
	}

}
