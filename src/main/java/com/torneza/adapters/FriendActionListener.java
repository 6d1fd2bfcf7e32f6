/*
 * Carries out the item chosen from a friend's action menu in a list. It closes the menu and
 * prepares a large version of the friend's picture URL. It then opens a profile, friends,
 * bookmarks, messaging or installed-apps screen, or asks the user to confirm removing the friend.
 * Each action logs an event through the list adapter. The confirm dialog's listeners receive this
 * listener, and the removal task reaches the adapter through its owner field.
 */
package com.torneza.adapters;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.torneza.R;
import com.torneza.activities.MessageActivity;
import com.torneza.activities.UserActivity;
import com.torneza.activities.UserAppsActivity;
import com.torneza.activities.UserFragmentActivity;
import com.torneza.activities.UserFriendsActivity;
import com.torneza.model.Account;
import com.torneza.model.UserEntry;
import com.torneza.utils.AppUtils;

final class FriendActionListener implements DialogInterface.OnClickListener {
    /**
     * Package-visible so RemoveFriendConfirmListener can hand the adapter to RemoveFriendTask.
     */
    final RelationshipUserListAdapter owner;
    private final UserEntry friend;
    private final Account permissions;

    FriendActionListener(RelationshipUserListAdapter owner, UserEntry friend, Account permissions) {
        this.owner       = owner;
        this.friend      = friend;
        this.permissions = permissions;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Cancelled first, so the menu closes even when the friend has no id and nothing else
        // happens.
        dialog.cancel();
        String profilePictureUrl = friend.picture;
        if (profilePictureUrl != null) {
            // Only the profile screens below get the enlarged URL; Send Message passes the
            // original picture field.
            profilePictureUrl = AppUtils.toLargeImageUrl(profilePictureUrl);
        }
        if (friend.getId() == null) {
            return;
        }
        switch (which) {
        case 0: // Show Profile
            UserActivity.openUser(friend.getId(), owner.getContext());
            RelationshipUserListAdapter.logEvent("ActionMenu", "FriendsList", "Details");
            break;

        case 1: // Show Friends
            UserFriendsActivity.start(owner.getContext(), friend.getId(), friend.getUsername(),
                    friend.getBio(), profilePictureUrl, true, false, friend.getPictureMarginTop());
            RelationshipUserListAdapter.logEvent("ActionMenu", "FriendsList", "His/Her Friends");
            break;

        case 2: // Show Bookmarks
            UserAppsActivity.start(owner.getContext(), friend.getId(), friend.getUsername(),
                    friend.getBio(), profilePictureUrl, R.drawable.ribbon_friend, friend.getPictureMarginTop());
            RelationshipUserListAdapter.logEvent("ActionMenu", "FriendsList", "Bookmarks");
            break;

        case 3: // Send Message
            // When isPremium returns true, the login dialog is shown in place of the message
            // screen and no event is logged.
            if (permissions.isPremium()) {
                AppUtils.showLoginDialog(owner.getContext());
            } else {
                MessageActivity.startMessage(owner.getContext(),
                        friend.getId(),
                        friend.getUsername(),
                        friend.picture);
                RelationshipUserListAdapter.logEvent("ActionMenu", "FriendsList", "Send Message");
            }
            break;

        case 4: // Show Installed Apps
            UserFragmentActivity.start(owner.getContext(), friend.getId(), friend.getUsername(),
                    friend.getBio(), profilePictureUrl, R.drawable.ribbon_friend, friend.getPictureMarginTop());
            RelationshipUserListAdapter.logEvent("ActionMenu", "FriendsList", "Installed");
            break;

        case 5: // Remove Friend
            // Removal is not done here: the positive button's listener starts it, and the negative
            // button only dismisses.
            AlertDialog confirmDialog = new AlertDialog.Builder(owner.getContext())
                    .setTitle(friend.getUsername())
                    .setMessage(R.string.my_friends_remove_question)
                    .setPositiveButton(R.string.my_friends_remove_answer_yes, new RemoveFriendConfirmListener(this, friend))
                    .setNegativeButton(android.R.string.cancel, new DismissListener(this))
                    .create();
            confirmDialog.show();
            RelationshipUserListAdapter.logEvent("ActionMenu", "FriendsList", "Remove");
            break;

        default:
            break;// nop
        }
    }
}
