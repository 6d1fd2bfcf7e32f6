/*
 * Confirms a friend removal. On click it starts a RemoveFriendTask with the friend id and the list
 * adapter, which it reaches through the menu listener, then dismisses the dialog.
 */
package com.torneza.adapters;

import android.content.DialogInterface;

import com.torneza.model.UserEntry;

final class RemoveFriendConfirmListener implements DialogInterface.OnClickListener {
    private FriendActionListener owner;
    private final UserEntry friend;

    RemoveFriendConfirmListener(FriendActionListener owner, UserEntry friend) {
        this.owner = owner;
        this.friend = friend;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        RemoveFriendTask task = new RemoveFriendTask(owner.owner, friend.getId());
        task.execute();
        dialog.dismiss();
    }
}
