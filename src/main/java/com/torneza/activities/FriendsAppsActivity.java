/*
 * Runs a two-page swipe screen backed by FriendsAppsPagerAdapter, with a title indicator above the
 * pager. The pager sends its page changes to the indicator, and the indicator is given this
 * activity as its own page-change listener. When page 0 or 1 is selected, onPageSelected logs it
 * as top apps or top games.
 */
package com.torneza.activities;

import android.os.Bundle;
import android.support.v4.view.ViewPager;

import com.torneza.R;
import com.torneza.activities.tracked.TrackedFragmentActivity;
import com.torneza.utils.AppUtils;
import com.torneza.widgets.pager.TitlePageIndicator;

/**
 * Shows 2 tabs with apps/friends and games/friends
 * 
 */
public class FriendsAppsActivity extends TrackedFragmentActivity implements ViewPager.OnPageChangeListener {

	private ViewPager viewPager;
	
	static int pageCount = 2;

	/**
	 * The indicator that shows the app page titles.
	 */
	private TitlePageIndicator pageIndicator;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_friends_apps);

		AppUtils.bindClickListeners(this);

		viewPager = (ViewPager) findViewById(R.id.viewpager);
		AppUtils.setDarkBackground(viewPager);
		{
			// Leaves a 4 px gap between pages.
			viewPager.setPageMargin(4);
		}
		viewPager.setAdapter(new FriendsAppsPagerAdapter(this, getSupportFragmentManager()));

		pageIndicator = (TitlePageIndicator) findViewById(R.id.pagerIndicator);
		pageIndicator.setOnPageChangeListener(this);
		pageIndicator.setViewPager(viewPager);
		// The pager reports to the indicator, which keeps this activity as its own listener.
		viewPager.setOnPageChangeListener(pageIndicator);

		AppUtils.bindClickListeners(this);

	}
	
	@Override
	protected void onStart() {
		super.onStart();
		com.google.android.apps.analytics.tracker.AnalyticsTracker.getInstance().trackPageView("/topfromfriends");
	}

	@Override
	public final void onPageScrolled(int i, float f, int i1) {
	}

	@Override
	public final void onPageScrollStateChanged(int i) {
	}

	@Override
	public final void onPageSelected(int i) {
		// Other page indices are not logged.
		switch(i) {
		case 0: com.google.android.apps.analytics.tracker.AnalyticsTracker.getInstance().trackPageView("/topfromfriends/topapps"); break;
		case 1: com.google.android.apps.analytics.tracker.AnalyticsTracker.getInstance().trackPageView("/topfromfriends/topgames"); break;
		}
	}
	
}
