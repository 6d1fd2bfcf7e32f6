/*
 * Runs a menu screen whose buttons open the avatars screen or the suggested-friends screen, start
 * a user search, or close the screen; the avatars, search and suggested actions also log an
 * analytics page view. Search goes through the system search dialog: onSearchRequested hides the
 * invite layout and starts the search, and the SearchManager dismiss listener shows the layout
 * again when the dialog closes.
 */
package com.torneza.activities;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.torneza.R;
import com.torneza.activities.tracked.TrackedActivity;

/**
 * Can search for users, get suggested ones and avatars.
 * 
 */
public class FindMoreFriendsActivity extends TrackedActivity implements SearchManager.OnDismissListener, View.OnClickListener {

	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View view) {
		// One listener serves all four buttons, told apart by view id; any other id does nothing.
		switch (view.getId()) {
		case R.id.buttonAvatars:
			startActivity(new Intent(this, AvatarsActivity.class));
			com.google.android.apps.analytics.tracker.AnalyticsTracker.getInstance().trackPageView("/avatars");
			break;
		case R.id.buttonInviteFriendsCancel:
			finish();
			break;
		case R.id.buttonSearchFriend:
			onSearchRequested();
			com.google.android.apps.analytics.tracker.AnalyticsTracker.getInstance().trackPageView("/searchfriend");
			break;
		case R.id.buttonSuggestedFriends:
			startActivity(new Intent(this, SuggestedFriendsActivity.class));
			com.google.android.apps.analytics.tracker.AnalyticsTracker.getInstance().trackPageView("/suggestedfriends");
			break;
		}
		
		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_findmorefriends);
		
		View buttonAvatars = findViewById(R.id.buttonAvatars);
		buttonAvatars.setOnClickListener(this);
		View buttonSuggestedFriends = findViewById(R.id.buttonSuggestedFriends);
		buttonSuggestedFriends.setOnClickListener(this);
		View buttonSearchFriend = findViewById(R.id.buttonSearchFriend);
		buttonSearchFriend.setOnClickListener(this);
		View buttonInviteFriendsCancel = findViewById(R.id.buttonInviteFriendsCancel);
		buttonInviteFriendsCancel.setOnClickListener(this);
		 
		// This registration is what lets onDismiss restore the layout after a search.
		SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
		searchManager.setOnDismissListener(this);
	}

	@Override
	public void onDismiss() {
		findViewById(R.id.layoutInviteFriends).setVisibility(View.VISIBLE);
	}
	
	@Override
	public boolean onSearchRequested() {
		findViewById(R.id.layoutInviteFriends).setVisibility(View.INVISIBLE);
	    Bundle appData = new Bundle();
	    // Marks the search as a user search in its app data; the null query and the two false
	    // flags start an empty, app-local search with no text preselected.
	    appData.putBoolean("com.torneza.activities.SEARCH_USER", true);
	    startSearch(null, false, appData, false);
	    // Returning true reports the search request as handled.
	    return true;
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		com.google.android.apps.analytics.tracker.AnalyticsTracker.getInstance().trackPageView("/invitefriends");
	}
	
}
