/*
 * Shows a paged tutorial, tracks each page as /tutorial/ plus its index, and lets the D-pad move
 * between pages. Page changes update currentPage through onPageSelected, which also starts or
 * stops the animation field when it is set. A click marks the tutorial as shown in default
 * preferences, opens the login screen when no account is stored and the home screen otherwise,
 * then finishes.
 */
package com.torneza.activities;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;

import com.torneza.R;
import com.torneza.activities.tracked.TrackedActivity;
import com.torneza.model.Account;
import com.torneza.utils.AppUtils;

public class TutorialActivity extends TrackedActivity implements
		ViewPager.OnPageChangeListener, View.OnClickListener {

	/**
	 * Upper bound for D-pad navigation: a right move stops at index pageCount-1.
	 */
	static int pageCount = 4;
	
	/**
	 * Kept in step with the pager by onPageSelected and read by onKeyUp.
	 */
	private int currentPage = 0;
	AnimationDrawable animation; 
	LayoutInflater inflater;

	private ViewPager viewPager;
	
	/**
	 * Built during field initialization with this activity, before onCreate runs.
	 */
	private PagerAdapter pagerAdapter = new TutorialPagerAdapter(this);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		inflater = LayoutInflater.from(this);
		
		setContentView(R.layout.activity_tutorial);
		
		viewPager = (ViewPager) findViewById(R.id.viewpager);
		viewPager.setAdapter(pagerAdapter);
		viewPager.setOnPageChangeListener(this);
	}
	
	@Override
	public final void onPageScrollStateChanged(int arg0) {
		// ignore
	}

	@Override
	public final void onPageScrolled(int arg0, float arg1, int arg2) {
		// ignore
	}

	@Override
	public final void onPageSelected(int position) {
		String trackingPath = "/tutorial/" + position;
		com.google.android.apps.analytics.tracker.AnalyticsTracker.getInstance().trackPageView(trackingPath);
		
		currentPage = position;
		
		// Page 0 starts the animation, pages 1 and 2 stop it, and other pages leave it alone;
		// exceptions from either call are dropped.
		try {
			if (position == 0) {
				if (animation != null) {
					animation.start();
				}
			} else if (position == 1) {
				if (animation != null) {
					animation.stop();
				}
			} else if (position == 2) {
				if (animation != null) {
					animation.stop();
				}
			}
		} catch (Exception e) { }		
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onDestroy() {
		// Releases the content view tree through AppUtils before the superclass teardown.
		AppUtils.releaseViewTree(findViewById(android.R.id.content));
		System.gc();
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_LEFT:
			// Steps are clamped: left on page 0 stays at 0, and right on page 3 with pageCount 4
			// stays at 3; currentPage then follows through onPageSelected.
			int prevPage = Math.max(0, currentPage-1);
			viewPager.setCurrentItem(prevPage);
			break;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			int nextPage = Math.min(pageCount-1, currentPage+1);
			viewPager.setCurrentItem(nextPage);
			break;
		default:
			return super.onKeyUp(keyCode, event);
		}
		// Returning true consumes both D-pad keys; any other key goes to the superclass.
		return true;
	}
	
	@Override
	public void onClick(View v) {
		// The flag is committed before navigating, so the tutorial counts as shown even though the
		// activity finishes right after.
		PreferenceManager.getDefaultSharedPreferences(this).edit()
			.putBoolean("ALREADY_SHOWN_FIRST_TIME_TUTORIAL", true)
			.commit();
		
		// check if the user has already logged in:
		Account myAccount = Account.load(this);
		if (myAccount == null) {
			Intent openLoginActivity = new Intent(this, LoginActivity.class);
			startActivity(openLoginActivity);
		} else {
			Intent openHomeActivity = new Intent(this, HomeActivity.class);
			startActivity(openHomeActivity);
		}
		
		finish();
	}
	
}
