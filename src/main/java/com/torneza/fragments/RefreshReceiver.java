/*
 * Broadcast receiver that reloads the owning FriendsListFragment on every broadcast it gets,
 * without looking at the intent's action or extras.
 */
package com.torneza.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class RefreshReceiver extends BroadcastReceiver {
	private FriendsListFragment fragment;

	RefreshReceiver(final FriendsListFragment fragment) {
		super();
		this.fragment = fragment;
	}

	@Override
	public final void onReceive(final Context context, final Intent intent) {
		this.fragment.reload();
	}
}
