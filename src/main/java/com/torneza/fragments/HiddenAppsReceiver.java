/*
 * Broadcast receiver owned by a HistoryFragment that marks feed events as hidden when an
 * app-hidden broadcast arrives. It matches the package name extra against every FeedEvent in the
 * fragment's HistoryAdapter, flags the matches, and redraws the list.
 */
package com.torneza.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.torneza.adapters.HistoryAdapter;
import com.torneza.model.FeedEvent;

import java.util.Iterator;

final class HiddenAppsReceiver extends BroadcastReceiver {
	private HistoryFragment fragment;

	HiddenAppsReceiver(final HistoryFragment fragment) {
		super();
		this.fragment = fragment;
	}

	@Override
	public final void onReceive(final Context context, final Intent intent) {
		String action = intent.getAction();
		final String packageName = intent.getStringExtra("com.torneza.blacklist.EXTRA_PACKAGENAME");

		// Broadcasts without an action or without the package name extra are ignored.
		if ((action != null) && (packageName != null)) {
			HistoryAdapter adapter = (HistoryAdapter) this.fragment.getAdapter();

			// When the fragment has no adapter yet, the broadcast is dropped.
			if ((adapter != null) && TextUtils.equals(action, "com.torneza.BROADCAST_APP_HIDDEN")) {
				Iterator itr = adapter.getItems().iterator();

				while (itr.hasNext()) {
					FeedEvent event = (FeedEvent) itr.next();

					// Every event for the package is flagged, not just the first, so repeated
					// entries for one app all hide.
					if (event.packageName.equals(packageName)) {
						event.hidden = true;
					}
				}
				
				adapter.notifyDataSetChanged();
			} else if ((adapter != null) && TextUtils.equals(action, "com.torneza.BROADCAST_APP_UNHIDDEN")) {
				// unhiding an app needs no change here
			}
		}
	}
}
