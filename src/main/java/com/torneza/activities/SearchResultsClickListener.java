/*
 * Dialog button listener that reloads the search results activity's apps and users fragments, each
 * only when it is not null.
 */
package com.torneza.activities;

import android.content.DialogInterface;

final class SearchResultsClickListener implements DialogInterface.OnClickListener {

	private SearchResultsActivity activity;
	
	SearchResultsClickListener(SearchResultsActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onClick(DialogInterface dialog,int which) {
		if (activity.appsFragment != null) activity.appsFragment.reload();
		if (activity.usersFragment != null) activity.usersFragment.reload();
	}
}
