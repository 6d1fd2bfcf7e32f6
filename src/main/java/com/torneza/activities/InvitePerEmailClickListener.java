/*
 * Builds the invitation mail text from a format string filled with the motivation text and the
 * account's username, then lets the user pick the sending app.
 */
package com.torneza.activities;

import android.content.Intent;
import android.text.Html;
import android.view.View;

import com.torneza.R;
import com.torneza.model.Account;

/**
 * Opens the user's own mail app with the invitation text shown on the screen as body.
 */
final class InvitePerEmailClickListener implements View.OnClickListener {

	private InviteFriendsPerEmailActivity activity;
	private Account user;

	InvitePerEmailClickListener(InviteFriendsPerEmailActivity activity, Account user) {
		this.activity = activity;
		this.user = user;
	}

	@Override
	public final void onClick(View v) {
		String body = activity.getString(R.string.invite_friends_per_email_custom_mail_body_format,
				activity.getString(R.string.invite_friends_per_email_tv_motivation),
				user.getUsername());
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("plain/text");
		// Html.fromHtml followed by toString turns the formatted HTML into plain text without
		// tags, matching the plain text type.
		intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(body).toString());
		// createChooser with a null title shows the app picker each time instead of using a
		// default handler.
		activity.startActivity(Intent.createChooser(intent, null));
	}
}
