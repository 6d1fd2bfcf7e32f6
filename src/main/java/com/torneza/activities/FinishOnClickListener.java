/*
 * Dialog button listener that closes the search results activity when any button is pressed,
 * unless the activity is already finishing.
 */
package com.torneza.activities;

import android.content.DialogInterface;

final class FinishOnClickListener implements DialogInterface.OnClickListener {

	private SearchResultsActivity activity;
	
	FinishOnClickListener(SearchResultsActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onClick(DialogInterface dialog,int which) {
		if (!activity.isFinishing()) {
			activity.finish();
		}
	}
}
