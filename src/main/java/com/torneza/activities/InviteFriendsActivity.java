/*
 * Offers the invite channels. Each public method that takes a View opens the matching screen or
 * SMS composer and records a page view. onCreate fetches the short invite URL in the background
 * when AppState has none, and the SMS path puts that short URL into the account's invite text once
 * it is available. Starting a search hides the invite layout, and the search manager's dismiss
 * callback shows it again.
 */
package com.torneza.activities;

import android.app.SearchManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.torneza.R;
import com.torneza.activities.tracked.TrackedActivity;
import com.torneza.model.Account;
import com.torneza.utils.AppState;

/**
 * Activity offering the ways to invite friends: Facebook, e-mail, SMS and
 * Twitter.
 */
public class InviteFriendsActivity extends TrackedActivity implements
		SearchManager.OnDismissListener {

	/**
	 * Has the public void(View) signature that layout onClick attributes require, like the other
	 * invite methods here.
	 */
	public void closeActivity(View target) {
		finish();
	}

	public void inviteFacebookFriends(View target) {
		startActivity(new Intent(this, InviteFriendsFromFBActivity.class));

		com.google.android.apps.analytics.tracker.AnalyticsTracker.getInstance().trackPageView(
				"/invitefriends/facebook");

	}

	public void invitePerEmail(View target) {
		startActivity(new Intent(this, InviteFriendsPerEmailActivity.class));

		com.google.android.apps.analytics.tracker.AnalyticsTracker.getInstance().trackPageView(
				"/invitefriends/email");

	}

	public void invitePerSms(View target) {

		/*
		 * Check user account, it's necessary to have user credentials to invite
		 * someone
		 */

		final Account account = Account.load(this);

		// Without a stored account there is no invite text, so no SMS is started and no page view
		// is recorded.
		if (account != null) {

			final Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse("sms:"));
			final String shortUrl = AppState.getShortUrl(this);
			// With an empty short URL, the full invite content is sent. Otherwise, each occurrence
			// of the account's invite URL in that content is replaced with the short URL.
			i.putExtra("sms_body", shortUrl.length() == 0 ? account.getInviteContent()
					: account.getInviteContent().replace(account.getInviteUrl(), shortUrl));

			startActivity(i);

			com.google.android.apps.analytics.tracker.AnalyticsTracker.getInstance().trackPageView(
					"/invitefriends/sms");
		}

	}

	public void inviteTwitterFriends(View target) {

		/*
		 * Check user account, it's necessary to have user credentials to invite
		 * someone
		 */

		final Account account = Account.load(this);

		// As with SMS, nothing opens without a stored account. The tweet heading and text travel
		// to TweetActivity as extras.
		if (account != null) {

			final String heading = getString(R.string.tweet_invite_friends);
			final String message = account.getTweetText();
			final Intent intent = new Intent(this, TweetActivity.class);
			intent.putExtra("tweetHeading", heading);
			intent.putExtra("tweetMessage", message);

			startActivity(intent);

			com.google.android.apps.analytics.tracker.AnalyticsTracker.getInstance().trackPageView(
					"/invitefriends/twitter");
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		/* If it's still empty, load it in background */
		if (AppState.getShortUrl(this).length() == 0) {
			// The task fills in the short URL for later SMS invites. Until it finishes,
			// invitePerSms sends the long URL.
			new ShortUrlTask(this).execute();
		}

		setContentView(R.layout.activity_invite_friends);

		((SearchManager) getSystemService(SEARCH_SERVICE))
				.setOnDismissListener(this);
	}

	@Override
	public void onDismiss() {
		findViewById(R.id.layoutInviteFriends).setVisibility(View.VISIBLE);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onSearchRequested()
	 */
	@Override
	public boolean onSearchRequested() {

		/* Hide the invite layout while search is shown */
		findViewById(R.id.layoutInviteFriends).setVisibility(View.INVISIBLE);

		final Bundle appData = new Bundle();
		appData.putBoolean("com.torneza.activities.SEARCH_USER", true);
		// The appData bundle carries the SEARCH_USER flag to whatever handles the search.
		// onDismiss makes the hidden layout visible again.
		startSearch(null, false, appData, false);

		return true;
	}

	@Override
	protected void onStart() {
		super.onStart();

		com.google.android.apps.analytics.tracker.AnalyticsTracker.getInstance().trackPageView("/invitefriends");
	}

}
