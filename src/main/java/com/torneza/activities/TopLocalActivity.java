/*
 * Shows the local top listings: a pager with a title indicator, plus country and category filters
 * chosen through single-choice dialogs. The category filter is built with both section flags false
 * and loads its stored selection. The country filter uses its stored index or, when none is
 * usable, the country of the current geo place, which it then saves. Clicks open the dialogs by
 * id, onCreateDialog builds them with listeners that receive this activity, and onStop saves the
 * page in view.
 */
package com.torneza.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.torneza.R;
import com.torneza.activities.tracked.TrackedFragmentActivity;
import com.torneza.model.FilterOption;
import com.torneza.utils.AppUtils;
import com.torneza.utils.AppState;
import com.torneza.widgets.pager.TitlePageIndicator;

public class TopLocalActivity extends TrackedFragmentActivity implements View.OnClickListener {

	SharedPreferences preferences;
	FilterOption categoryFilter;
	/**
	 * Its selection is stored as a serialized string under its own storage key, written in
	 * onCreate when no usable index is stored yet.
	 */
	FilterOption countryFilter;
	
	private ViewPager viewPager;
	private TitlePageIndicator titleIndicator;
	private TextView categoryText;
	private TextView countryText;
	
	private Handler hintHandler;
	
	public TopLocalActivity() {
		super();
		hintHandler = new TopLocalHintHandler(this);
	}
	
	final void updateCategoryText() {
		categoryText.setText(categoryFilter.getSelectedLabel());
	}
	
	/**
	 * Besides the label, this invalidates the indicator so it redraws after a country change; the
	 * null check covers calls made before onCreate assigns it.
	 */
	final void updateCountryText() {
		countryText.setText(countryFilter.getSelectedLabel());
		if (titleIndicator != null) {
			// redraw the indicator
			titleIndicator.invalidate(); 
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.buttonSearch:
			onSearchRequested();
			break;
		// Ids differ from TopAppsActivity: here 123 is the country dialog and 12345 the category
		// dialog, matching onCreateDialog.
		case R.id.buttonCountry:
			if (!isFinishing()) {
				showDialog(123);
			}
			break;
		case R.id.buttonCategory:
			if (!isFinishing()) {
				showDialog(12345);
			}
			break;
		}
	}
	
	@Override 
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getWindow().setFormat(PixelFormat.RGBA_8888);
		
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		categoryFilter = FilterOption.forCategories(this, false, false);
		categoryFilter.loadSelection(preferences);
		
		countryFilter = FilterOption.forCountries(this, getClass().getName());
		// A negative index is treated as no usable stored selection and triggers the location
		// fallback below.
		int index = FilterOption.parseIndex(preferences.getString(countryFilter.getStorageKey(), null));
		if (index >= 0) {
			countryFilter.setSelectedIndex(index);
		} else {
			// no stored country yet: use the one of the current location
			index = FilterOption.countryIndex(AppState.getGeoPlace(this).getCountry());
			countryFilter.setSelectedIndex(index);
			// Writes the derived index back so later launches take the stored branch instead of
			// reading the location again.
			preferences.edit().putString(countryFilter.getStorageKey(), countryFilter.serialize()).commit();
		}
		
		setContentView(R.layout.activity_localapps);
		
		AppUtils.bindClickListeners(this);
		
		viewPager = (ViewPager) findViewById(R.id.viewpager);
		AppUtils.setDarkBackground(viewPager);
		viewPager.setPageMargin(6);
		viewPager.setAdapter(new TopLocalPagerAdapter(this, getSupportFragmentManager()));
		
		titleIndicator = (TitlePageIndicator) findViewById(R.id.pagerIndicator);
		// No starting page is passed here, unlike TopAppsActivity.
		titleIndicator.setViewPager(viewPager);
		
		countryText = (TextView) findViewById(R.id.filterCountry);
		// Runs after titleIndicator is assigned, so the redraw inside updateCountryText takes
		// effect.
		updateCountryText();
		
		categoryText = (TextView) findViewById(R.id.filterCategory);
		updateCategoryText();
		
		findViewById(R.id.buttonCountry).setOnClickListener(this);
		findViewById(R.id.buttonCategory).setOnClickListener(this);
		findViewById(R.id.buttonSearch).setOnClickListener(this);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog d = null;
		switch (id) {
		case 123: {
			// country selection
			AlertDialog countryDialog = new AlertDialog.Builder(this)
				.setTitle(countryFilter.title)
				.setSingleChoiceItems((CharSequence[]) countryFilter.labels.toArray(new CharSequence[countryFilter.labels.size()]),
						countryFilter.getSelectedIndex(), new TopLocalCountrySelectListener(this))
				.setOnCancelListener(new TopLocalCountryCancelListener(this))
				.create();
			d = countryDialog;
			// The list view is reached through the created dialog, so this must follow create();
			// fast scroll lets the user move quickly through the country list.
			countryDialog.getListView().setFastScrollEnabled(true);
			break;
		}
		case 12345:
			// category selection
			d = new AlertDialog.Builder(this)
				.setTitle(categoryFilter.title)
				.setSingleChoiceItems((CharSequence[]) categoryFilter.labels.toArray(new CharSequence[categoryFilter.labels.size()]),
						categoryFilter.getSelectedIndex(), new TopLocalCategorySelectListener(this))
				.setOnCancelListener(new TopLocalCategoryCancelListener(this))
				.create();
			break;
		default:
			d = super.onCreateDialog(id);
			break;
		}
		return d;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Uses the TopAppsActivity hint key, so whichever of the two screens resumes first shows
		// the hint and the other then skips it.
		if (!prefs.getBoolean("com.torneza.activities.TopAppsActivity.TOP_APPS_HINT_BUBBLE", false)) {
			hintHandler.sendEmptyMessageDelayed(0, 500);
			prefs.edit().putBoolean("com.torneza.activities.TopAppsActivity.TOP_APPS_HINT_BUBBLE", true).commit();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Tracks a fixed path on each start; this screen sends no per-page views.
		com.google.android.apps.analytics.tracker.AnalyticsTracker.getInstance().trackPageView("/toplocal");
	}

	@Override
	protected void onStop() {
		// Saves the page in view under this class's name, but only when the indicator was
		// assigned.
		if (titleIndicator != null) {
			String prefKey = TopLocalActivity.class.getName();
			AppState.saveSelectedPage(this, prefKey, titleIndicator.getCurrentPage());
		}
		super.onStop();
	}

}
