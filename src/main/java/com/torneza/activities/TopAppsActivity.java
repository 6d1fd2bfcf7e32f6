/*
 * Shows the top-apps screen: a pager with a title indicator, plus category and timeframe filters
 * that load their choices from default shared preferences in onCreate and change them through
 * single-choice dialogs. Clicks open those dialogs by id, and onCreateDialog builds each one with
 * listener classes that receive this activity. The selected page is restored at creation, capped
 * at the last tracked page, and saved in onStop. Each start and each page selection sends an
 * analytics page view under the path from getTrackingPath. TopGamesActivity overrides the section
 * flags and the path to reuse the same screen.
 */
package com.torneza.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.torneza.R;
import com.torneza.activities.tracked.TrackedFragmentActivity;
import com.torneza.model.FilterOption;
import com.torneza.utils.AppUtils;
import com.torneza.utils.AppState;
import com.torneza.widgets.pager.TitlePageIndicator;

public class TopAppsActivity extends TrackedFragmentActivity implements ViewPager.OnPageChangeListener, View.OnClickListener {

	/**
	 * Default shared preferences; both filters load their stored selection from here in onCreate.
	 */
	SharedPreferences preferences;
	FilterOption categoryFilter;
	FilterOption timeframeFilter;
	
	private ViewPager viewPager;
	private TitlePageIndicator titleIndicator;
	private TextView categoryText;
	private ImageView timeframeIcon;
	
	/**
	 * Posts the first-run hint bubble; it is created in the constructor so it exists before
	 * onResume schedules its message.
	 */
	private Handler hintHandler;
	
	public TopAppsActivity() {
		super();
		hintHandler = new TopAppsHintHandler(this);
	}
	
	/**
	 * Root for every analytics path of this screen; page views append a suffix such as /trending,
	 * and subclasses return their own root.
	 */
	String getTrackingPath() {
		return "/topapps";
	}
	
	/**
	 * Needs categoryText, so it may only run after onCreate has looked up that view.
	 */
	final void updateCategoryText() {
		categoryText.setText(categoryFilter.getSelectedLabel());
	}
	
	/**
	 * Maps the four known timeframe values to an icon; any other value clears the image by setting
	 * null.
	 */
	final void updateTimeframeIcon() {
		String s = timeframeFilter.getSafeSelectedValue();
		Drawable d = (s.equals("hour")) ? getResources().getDrawable(R.drawable.ic_clock) 
				   : (s.equals("day")) ? getResources().getDrawable(R.drawable.ic_clock) 
				   : (s.equals("week")) ? getResources().getDrawable(R.drawable.ic_clock) 
				   : (s.equals("month")) ? getResources().getDrawable(R.drawable.ic_clock) 
				   : null;
		timeframeIcon.setImageDrawable(d);
	}

	/**
	 * Both flags are passed to FilterOption.forCategories to choose which categories the filter
	 * offers; TopGamesActivity flips them.
	 */
	boolean isGameSection() {
		return false;
	}
	
	boolean isAppSection() {
		return true;
	}
	
	@Override
	public void onClick(View v) {
		// Dialog ids must match the cases in onCreateDialog: here 123 is the category dialog and
		// 12 the timeframe dialog.
		switch (v.getId()) {
		case R.id.buttonSearch:
			onSearchRequested();
			break;
		case R.id.buttonCategory:
			// Skips showing a dialog on an activity that is already finishing; the click is still
			// tracked.
			if (!isFinishing()) {
				showDialog(123);
			}
			trackEvent("Click", "Category", getTrackingPath(), 1);
			break;
		case R.id.buttonTimeframe:
			if (!isFinishing()) {
				showDialog(12);
			}
			trackEvent("Click", "Time", getTrackingPath(), 1);
			break;
		}
	}
	
	@Override 
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		getWindow().setFormat(PixelFormat.RGBA_8888);
		
		categoryFilter = FilterOption.forCategories(this, isGameSection(), isAppSection());
		// Filters are built and loaded before the layout is set, because the views filled from
		// them are looked up later.
		categoryFilter.loadSelection(preferences);
		
		timeframeFilter = FilterOption.forTimeFrame(this, getClass().getName());
		timeframeFilter.loadSelection(preferences);
		
		setContentView(R.layout.activity_topapps);
		
		AppUtils.bindClickListeners(this);
		
		viewPager = (ViewPager) findViewById(R.id.viewpager);
		AppUtils.setDarkBackground(viewPager);
		viewPager.setPageMargin(6);
		viewPager.setAdapter(new TopAppsPagerAdapter(this, getSupportFragmentManager()));
		
		// The page is read under the class name plus a suffix; values above 3 are cut to 3, so a
		// stored 5 opens page 3, while a negative value passes through unchanged.
		String prefKey = TopAppsActivity.class.getName() + "_selected_page";
		int selectedPageOn = PreferenceManager.getDefaultSharedPreferences(this).getInt(prefKey, 0);
		selectedPageOn = Math.min(3, selectedPageOn);
		
		titleIndicator = (TitlePageIndicator) findViewById(R.id.pagerIndicator);
		titleIndicator.setViewPager(viewPager, selectedPageOn);
		// Called by hand because the listener is attached only on the next line, so the first page
		// still gets its page view.
		onPageSelected(selectedPageOn);
	    titleIndicator.setOnPageChangeListener(this);
		
		categoryText = (TextView) findViewById(R.id.filterCategory);
		// Order matters: categoryText is null until the lookup above, and the label comes from the
		// filter loaded earlier.
		updateCategoryText();
		
		timeframeIcon = (ImageView) findViewById(R.id.filterTimeframe);
		updateTimeframeIcon();
		
		findViewById(R.id.buttonCategory).setOnClickListener(this);
		findViewById(R.id.buttonTimeframe).setOnClickListener(this);
		findViewById(R.id.buttonSearch).setOnClickListener(this);
	}
	 
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog d = null;
		switch (id) {
		// Builds the timeframe chooser with the stored selection checked; the select and cancel
		// listeners both receive this activity.
		case 12:
			// timeframe selection
			d = new AlertDialog.Builder(this)
				.setTitle(timeframeFilter.title)
				.setSingleChoiceItems((CharSequence[]) timeframeFilter.labels.toArray(new CharSequence[timeframeFilter.labels.size()]),
						timeframeFilter.getSelectedIndex(), new TopAppsTimeframeSelectListener(this))
				.setOnCancelListener(new TopAppsTimeframeCancelListener(this))
				.create();
			break;
		case 123:
			// category selection
			d = new AlertDialog.Builder(this)
				.setTitle(categoryFilter.title)
				.setSingleChoiceItems((CharSequence[]) categoryFilter.labels.toArray(new CharSequence[categoryFilter.labels.size()]),
						categoryFilter.getSelectedIndex(), new TopAppsCategorySelectListener(this))
				.setOnCancelListener(new TopAppsCategoryCancelListener(this))
				.create();
			break;
		default:
			d = super.onCreateDialog(id);
			break;
		}
		return d;
	}

	@Override
	protected void onResume() {
		super.onResume();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Schedules the hint 500 ms after the first resume in which the flag is unset, then
		// commits the flag so later resumes skip it.
		if (!prefs.getBoolean("com.torneza.activities.TopAppsActivity.TOP_APPS_HINT_BUBBLE", false)) {
			hintHandler.sendEmptyMessageDelayed(0, 500);
			prefs.edit().putBoolean("com.torneza.activities.TopAppsActivity.TOP_APPS_HINT_BUBBLE", true).commit();
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		String path = getTrackingPath();
		// Tracks the root path on every start, in addition to the per-page view sent from
		// onPageSelected.
		com.google.android.apps.analytics.tracker.AnalyticsTracker.getInstance().trackPageView(path);
	}

	@Override
	protected void onStop() {
		// Skips saving when the indicator was never assigned.
		if (titleIndicator != null) {
			String prefKey = TopAppsActivity.class.getName();
			// Stores the page in view so the next onCreate can reopen it.
			AppState.saveSelectedPage(this, prefKey, titleIndicator.getCurrentPage());
		}
		super.onStop();
	}

	@Override
	public final void onPageScrollStateChanged(int arg0) {
		// ignore
	}

	@Override
	public final void onPageScrolled(
			int arg0, float arg1, int arg2) {
		// ignore
	}

	@Override
	public final void onPageSelected(int pageSelected) {
		String trackingPath;
		// Pages 0 to 3 map to trending, popular, paid and updated; any other index sends no page
		// view.
		switch (pageSelected) {
		case 0:
			trackingPath = getTrackingPath() + "/trending";
			com.google.android.apps.analytics.tracker.AnalyticsTracker.getInstance().trackPageView(trackingPath);
			break;
		case 1:
			trackingPath = getTrackingPath() + "/popular";
			com.google.android.apps.analytics.tracker.AnalyticsTracker.getInstance().trackPageView(trackingPath);
			break;
		case 2:
			trackingPath = getTrackingPath() + "/paid";
			com.google.android.apps.analytics.tracker.AnalyticsTracker.getInstance().trackPageView(trackingPath);
			break;
		case 3:
			trackingPath = getTrackingPath() + "/updated";
			com.google.android.apps.analytics.tracker.AnalyticsTracker.getInstance().trackPageView(trackingPath);
			break;
		}
	}
	
}
