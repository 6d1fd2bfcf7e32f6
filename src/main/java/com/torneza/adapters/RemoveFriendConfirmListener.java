package com.torneza.adapters;

import android.content.DialogInterface;

import com.torneza.model.UserProfile2;

/**
 * Confirms friend removal: it starts the removal task through the owning adapter, then closes the
 * dialog.
 */
final class RemoveFriendConfirmListener implements DialogInterface.OnClickListener {
    private FriendActionListener owner;
    private final UserProfile2 friend;

    RemoveFriendConfirmListener(FriendActionListener owner, UserProfile2 friend) {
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
