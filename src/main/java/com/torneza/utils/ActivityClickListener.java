/*
 * Click handler shared by the screen headers; it dispatches on the id of the clicked view.
 */
package com.torneza.utils;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.torneza.R;
import com.torneza.activities.HomeActivity;

/**
 * Header buttons shared by the screens: search opens the search, the header icon goes home.
 */
final class ActivityClickListener implements View.OnClickListener {

	private final Activity	activity;

	ActivityClickListener(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.buttonSearch:
			// Delegates to the activity's onSearchRequested, so each activity decides what search
			// does.
			activity.onSearchRequested();
			break;
		case R.id.headerIcon:
			Intent intent = new Intent(activity, HomeActivity.class);
			// CLEAR_TOP reuses a HomeActivity already in the task and finishes the activities
			// above it instead of stacking a new home screen.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			activity.startActivity(intent);
			break;
		// Other views are ignored.
		default:
			break;
		}
	}
}
