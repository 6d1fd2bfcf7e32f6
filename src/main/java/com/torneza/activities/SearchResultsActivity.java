/*
 * Search results split into two pager pages: apps at position 0 and users at position 1.
 * onNewIntent reads the optional APP_DATA flag that selects the users page, takes the
 * ACTION_SEARCH query, trims it and saves it as a recent suggestion. A fragment runs a search and
 * reloads only when its page is selected and its stored query differs from the current one, so
 * each page fetches lazily. Dialog 1 offers to reload both fragments or to leave.
 */
package com.torneza.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.widget.TextView;

import com.torneza.R;
import com.torneza.activities.tracked.TrackedFragmentActivity;
import com.torneza.fragments.SearchAppsFragment;
import com.torneza.fragments.SearchFragment;
import com.torneza.utils.AppUtils;
import com.torneza.widgets.pager.TitlePageIndicator;

public class SearchResultsActivity extends TrackedFragmentActivity implements ViewPager.OnPageChangeListener {

	private ViewPager viewPager;
	
	String query = "";
	private TextView titleView;
	private boolean searchUsers = false;
	SearchAppsFragment appsFragment;
	SearchFragment usersFragment;
	TitlePageIndicator pageIndicator;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getWindow().setFormat(PixelFormat.RGBA_8888);
		// This runs before setContentView, so viewPager and titleView are still null; its null
		// checks skip those updates, and the code below applies searchUsers and the title itself.
		onNewIntent(getIntent());
		setContentView(R.layout.activity_searchresults);

		viewPager = (ViewPager) findViewById(R.id.viewpager);
		AppUtils.setDarkBackground(viewPager);
		final SearchResultsPagerAdapter pagerAdapter = new SearchResultsPagerAdapter(this, getSupportFragmentManager());
		viewPager.setAdapter(pagerAdapter);
		
		pageIndicator = (TitlePageIndicator) findViewById(R.id.pagerIndicator);
		pageIndicator.setViewPager(viewPager);
		viewPager.setOnPageChangeListener(this);
		
		// When the search came with the user flag, the pager opens on the users page.
		if (searchUsers)
			viewPager.setCurrentItem(1);
		
		titleView = (TextView) findViewById(R.id.textTitle);
		// With no query the title is the plain search label; otherwise it is the query in quotes.
		if (query.length() == 0)
			titleView.setText(R.string.search);
		else
			titleView.setText('"' + query + '"');
		AppUtils.bindClickListeners(this);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		super.onCreateDialog(id);
		Dialog dialog;
		switch (id) {
			case 1:
				dialog = new AlertDialog.Builder(this)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setMessage(R.string.message_retry)
						.setPositiveButton(R.string.button_retry, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(final DialogInterface dialog, final int which) {
								// Retry reloads both result pages, whichever one is currently
								// showing.
								appsFragment.reload();
								usersFragment.reload();
							}
						})
						.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(final DialogInterface dialog, final int which) {
								finish();
							}
						}).create();
				break;
			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// This bundle comes from startSearch, as in SuggestedFriendsActivity.onSearchRequested,
		// which sets SEARCH_USER to true.
		Bundle data = intent.getBundleExtra(SearchManager.APP_DATA);
		if (data != null) {
			searchUsers = data.getBoolean("com.torneza.activities.SEARCH_USER");
			if (viewPager != null && searchUsers) {
				viewPager.setCurrentItem(1);
			}
		}
		
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			// A missing query becomes an empty string and any other is trimmed, so query is never
			// null.
			query = intent.getStringExtra(SearchManager.QUERY);
			if (query == null) {
				query = "";
			} else {
				query = query.trim();
			}
			
			if (query.length() > 0) {
				// Same authority and mode as the clear-history call in SettingsActivity, so saved
				// queries can be cleared there.
				final SearchRecentSuggestions searchSuggestions = new SearchRecentSuggestions(this,
						"com.torneza.SuggestionProvider", 1);
				searchSuggestions.saveRecentQuery(query, null);
				
				if (titleView != null)
					titleView.setText(getString(R.string.search) + " \"" + query + '"');
				
				// clear list view and reload
				if (appsFragment != null && usersFragment != null && pageIndicator != null) {
					// Re-running the selection on the current page makes that fragment pick up the
					// new query at once.
					onPageSelected(pageIndicator.getCurrentPage());
				}
			}
		}
	}

	@Override
	public final void onPageScrollStateChanged(int state) {
		// Scroll events reach this activity through the pager, so they are forwarded to keep the
		// indicator in step.
		pageIndicator.onPageScrollStateChanged(state);
	}

	@Override
	public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		pageIndicator.onPageScrolled(position, positionOffset, positionOffsetPixels);
	}

	@Override
	public final void onPageSelected(int position) {
		pageIndicator.onPageSelected(position);
		if (position == 0) {
			// TextUtils.equals handles null, so a fragment with no query yet counts as changed. If
			// the apps fragment already holds the current query, returning to page 0 does not
			// fetch it again.
			if (appsFragment != null && !TextUtils.equals(appsFragment.getQuery(), query)) {
				appsFragment.search(query);
				appsFragment.reload();
			}
		} else if (position == 1) {
			if (usersFragment != null && !TextUtils.equals(usersFragment.getQuery(), query)) {
				usersFragment.search(query);
				usersFragment.reload();
			}
		}
	}



}
