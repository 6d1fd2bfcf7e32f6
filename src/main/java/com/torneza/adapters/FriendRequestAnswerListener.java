/*
 * Answers a friend request from the adapter's dialog. The index of the chosen item decides whether
 * FriendRequestTask is started with true or false for this user's id, and the owning adapter is
 * passed on to the task.
 */
package com.torneza.adapters;

import android.content.DialogInterface;

import com.torneza.model.UserEntry;
import com.torneza.utils.AppUtils;

/**
 * Handles the two-choice dialog for a friend request and starts a FriendRequestTask for it.
 */
final class FriendRequestAnswerListener implements DialogInterface.OnClickListener {
    private RelationshipUserListAdapter owner;
    private final UserEntry friend;

    FriendRequestAnswerListener(RelationshipUserListAdapter owner, UserEntry friend) {
        this.owner  = owner;
        this.friend = friend;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The dialog is closed before any task starts, whatever item was picked.
        dialog.cancel();

        String profilePictureUrl = friend.picture;
        if (profilePictureUrl != null) {
            AppUtils.toLargeImageUrl(profilePictureUrl);
        }
        switch (which) {
        case 0:
            // Choice 0 passes true and choice 1 passes false. Other indexes only close the dialog.
            new FriendRequestTask(owner, friend.getId(), true).execute();
            break;

        case 1:
            new FriendRequestTask(owner, friend.getId(), false).execute();
            break;

        default:
            break;// nop
        }
    }
}
