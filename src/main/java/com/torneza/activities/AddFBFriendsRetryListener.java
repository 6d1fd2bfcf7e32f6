/*
 * Lets a dialog button rerun the friend-request sending of the owning AddFBFriendsActivity, which
 * the listener holds for as long as it lives.
 */
package com.torneza.activities;

import android.content.DialogInterface;

final class AddFBFriendsRetryListener implements DialogInterface.OnClickListener {
	
	private AddFBFriendsActivity activity;

	AddFBFriendsRetryListener(AddFBFriendsActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// Forwards the positive button; the dialog and button index are ignored.
		this.activity.sendFriendRequests();
	}
}
