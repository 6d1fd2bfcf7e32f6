/*
 * Starts an email invite for one contact when its row button is clicked. The contact is marked
 * pending, the button is swapped for a status text, and the adapter sends the invite.
 */
package com.torneza.adapters;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.torneza.R;
import com.torneza.model.EmailContact;

final class EmailInviteClickListener implements View.OnClickListener {
    private InviteEmailAdapter adapter;
    private final EmailContact invite;
    private final Button inviteButton;
    private final TextView statusView;

    EmailInviteClickListener(InviteEmailAdapter invites, EmailContact contact, Button button, TextView text) {
        adapter      = invites;
        invite       = contact;
        inviteButton = button;
        statusView   = text;
    }


    @Override
    public final void onClick(View parent) {
        // Set before sendInvite so the row shows the pending state at once; the send task later
        // replaces it with false or null.
        invite.pending = true;
        inviteButton.setVisibility(View.GONE);
        statusView.setVisibility(View.VISIBLE);
        statusView.setText(adapter.getContext().getResources().getString(R.string.invite_friends_per_email_button_post_idle));
        adapter.sendInvite(invite);

        // Track event in Google Analytics
        try {
            com.google.android.apps.analytics.tracker.AnalyticsTracker.getInstance().trackEvent("Click", "InviteFriend", "Email", 1);
        } catch (Exception e) {}
    }
}
