/*
 * Friends screen with a paged view; page 0 is tracked as the friends list and page 1 as requests.
 * onCreate finishes when no account is stored. Otherwise it shows the friend count, an optional
 * become-public hint, the pager and its title indicator. A receiver for the refresh-friends-count
 * broadcast is registered in onCreate in both cases and removed in onDestroy. The find and invite
 * buttons need an account of type 200, or a login dialog shows. Search requests carry a
 * user-search flag.
 */
package com.torneza.activities;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.torneza.R;
import com.torneza.activities.tracked.TrackedFragmentActivity;
import com.torneza.model.Account;
import com.torneza.utils.AppUtils;
import com.torneza.widgets.pager.TitlePageIndicator;

public class MyFriendsActivity extends TrackedFragmentActivity implements
 ViewPager.OnPageChangeListener, View.OnClickListener {
	
	private BroadcastReceiver refreshReceiver = new MyFriendsResultReceiver(this);
	private TitlePageIndicator pageIndicator;


	@Override
	public final void onPageScrollStateChanged(int arg0) {
		/* unused */
	}

	@Override
	public final void onPageScrolled(int arg0, float arg1, int arg2) {
		/* unused */
	}

	/**
	 * Tracks the shown page
	 */
	@Override
	public final void onPageSelected(int selectedPageIndex) {
		// Only pages 0 and 1 are tracked; any other index records nothing.
		switch (selectedPageIndex) {
		case 0:
			com.google.android.apps.analytics.tracker.AnalyticsTracker.getInstance().trackPageView("/myfriends/friendslist");
			break;
			
		case 1:
			com.google.android.apps.analytics.tracker.AnalyticsTracker.getInstance().trackPageView("/myfriends/requests");
			break;
		}
	}

	public final void showFriendsCount(int count) {
		// Returns quietly when there is no title view, for example after onCreate finished without
		// setting content.
		TextView countField = (TextView) findViewById(R.id.textTitle);
		if (countField != null) {
			// Exactly 1 uses the singular string; any other count, including 0, goes into the
			// plural format, so 5 gives my_friends_count2 with 5.
			if (count == 1)
				countField.setText(R.string.my_friends_count1);
			else
				countField.setText(getString(R.string.my_friends_count2, count));
		}
	}

	/**
	 * Responds to click on Find (more), Invite
	 */
	@Override
	public void onClick(View view) {		
		Account user = Account.load(this);
		// Both buttons need a stored account of type 200; no account or any other type shows the
		// login dialog and nothing opens.
		if (user == null || user.getType() != 200) {
			AppUtils.showLoginDialog(this);
			return;
		}

		switch (view.getId()) {
		case R.id.buttonInviteFriends:
			this.startActivity(new Intent(this, InviteFriendsActivity.class));
			// The label is the invite stats description and the value is the friend count.
			this.trackEvent("Click", "InviteFriends", user.getInviteStatsDesc(), user.getFriendsCount());		
			break;
			
		case R.id.buttonFindFriends:
			this.startActivity(new Intent(this, FindMoreFriendsActivity.class));
			this.trackEvent("Click", "FindMoreFriends", user.getInviteStatsDesc(), user.getFriendsCount());
			break;
		}
	}

	/**
	 * Shows the sliding view, and register broadcast receiver for updating friends count
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFormat(PixelFormat.RGBA_8888);

		// Only authenticated users can see their friends
		Account user = Account.load(this);
		// finish() does not stop onCreate, so the receiver below is still registered; that keeps
		// the unregister in onDestroy valid.
		if (user == null)
			finish();
		else {			
			setContentView(R.layout.activity_myfriends);
			AppUtils.setDarkBackground(findViewById(android.R.id.content));
			
			// Actions
			findViewById(R.id.buttonFindFriends).setOnClickListener(this);
			findViewById(R.id.buttonInviteFriends).setOnClickListener(this);
			
			showFriendsCount( user.getFriendsCount() );
			
			// Optional hint for switching to "public"
			if (!user.isPremium() && user.getPrivacy() != 0) {
				// The hint shows only for non-premium accounts with nonzero privacy, and only
				// while this preference is unset or true.
				boolean show = PreferenceManager.getDefaultSharedPreferences(this).
						getBoolean("com.torneza.utils.HINT_BECOME_PUBLIC", true);

				if (show) {
					findViewById(R.id.layoutHintBecomePublic).setVisibility(View.VISIBLE);
					
					findViewById(R.id.buttonBecomePublic).setOnClickListener(new MyFriendsBecomePublicClickListener(this));
					findViewById(R.id.buttonBecomePublicDismiss).setOnClickListener(new MyFriendsHideHintClickListener(this));
				}
			}	
			
			
			ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
			viewPager.setAdapter( new FriendsPagerAdapter(this, getSupportFragmentManager()) );

			// Paddings
			viewPager.setPageMargin(getResources().getDimensionPixelSize(R.dimen.gap));

			this.pageIndicator = (TitlePageIndicator)findViewById(R.id.pagerIndicator);
			this.pageIndicator.setViewPager(viewPager);
			// The page listener goes on the indicator, which is bound to the pager above.
			this.pageIndicator.setOnPageChangeListener(this);
			
			// Track
			this.onPageSelected(0);
			
			AppUtils.bindClickListeners(this);
		}

		registerReceiver(refreshReceiver, new IntentFilter("com.torneza.ACTION_REFRESH_FRIENDS_COUNT"));	
	}
	
	/**
	 * Unregister broadcast receiver
	 */
	@Override
	protected void onDestroy() {
		// Paired with the registration onCreate performs in every case.
		unregisterReceiver(refreshReceiver);
		super.onDestroy();
	}


	@Override
	public boolean onSearchRequested() {
		Bundle appData = new Bundle();
		appData.putBoolean("com.torneza.activities.SEARCH_USER", true);
		// No initial query and no preselection; the app data carries the user-search flag, global
		// search is off, and returning true consumes the request.
		startSearch(null, false, appData, false);
		return true;
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		com.google.android.apps.analytics.tracker.AnalyticsTracker.getInstance().trackPageView("/myfriends");
	}
	
}
