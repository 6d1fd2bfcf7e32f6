/*
 * Hands every broadcast it receives to the fragment's list adapter through handleIntent, and
 * ignores it while that adapter is still null.
 */
package com.torneza.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Bound to the AppListFragment passed in at construction.
 */
final class BookmarkReceiver extends BroadcastReceiver {
	private AppListFragment fragment;

	BookmarkReceiver(final AppListFragment fragment) {
		super();
		this.fragment = fragment;
	}

	@Override
	public final void onReceive(final Context context, final Intent intent) {
		if (fragment.listHelper.adapter != null) fragment.listHelper.adapter.handleIntent(intent);
	}
}
