/*
 * Handles the invite button of one friend row. It marks the user as posted in the owner's
 * fbPostStatus map, swaps the button for an idle status text, then asks the owner to start the
 * Facebook post and logs the click.
 */
package com.torneza.adapters;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.torneza.R;
import com.torneza.model.UserEntry;

final class InviteClickListener implements View.OnClickListener {
    private FacebookInviteAdapter owner;
	private final UserEntry user;
	private final Button inviteButton;
	private final TextView statusView;

	InviteClickListener(FacebookInviteAdapter owner, UserEntry user, Button inviteButton, TextView statusView) {
        this.owner = owner;this.user = user;this.inviteButton = inviteButton;this.statusView = statusView;
    }

    @Override
    public final void onClick(View view) {
        // The status entry is set before the post starts, so it is already in place when
        // startFacebookPost runs.
        this.owner.fbPostStatus.put(this.user.getId(), true);
        this.inviteButton.setVisibility(View.GONE);
        this.statusView.setVisibility(View.VISIBLE);
        this.statusView.setText(this.owner.getContext().getResources().getString(R.string.invite_from_fb_button_post_idle));
        this.owner.startFacebookPost(this.user.getId());
        FacebookInviteAdapter.logEvent("Click", "InviteFriend", "Facebook");
    }
}
