/*
 * Settings screen built from R.xml.settings, with click handling for rate, clear history, edit
 * profile, sync apps and credits dispatched by preference key. Feedback opens through an intent
 * attached directly to its preference. The Twitter and Facebook auto-post checkboxes are disabled
 * when a loaded account lacks that connection. onCreateDialog always builds the credits dialog. On
 * versions after Honeycomb, setTheme swaps the two no-title themes for Holo.
 */
package com.torneza.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.SearchRecentSuggestions;
import android.widget.Toast;

import com.torneza.R;
import com.torneza.activities.tracked.TrackedPreferenceActivity;
import com.torneza.model.Account;
import com.torneza.services.AppsSyncService;
import com.torneza.utils.AppUtils;

import java.util.Calendar;

public class SettingsActivity extends TrackedPreferenceActivity implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.settings);

		((PreferenceScreen) getPreferenceManager().findPreference(getResources().getString(R.string.settings_edit_profile)))
				.setOnPreferenceClickListener(this);
		
		((PreferenceScreen) getPreferenceManager().findPreference(getResources().getString(R.string.settings_feedback)))
				.setIntent(AppUtils.createFeedbackIntent(this));

		((PreferenceScreen) getPreferenceManager().findPreference(getResources().getString(R.string.settings_rate))).setOnPreferenceClickListener(this);

		((PreferenceScreen) getPreferenceManager().findPreference(getResources().getString(R.string.settings_clear_search_history)))
				.setOnPreferenceClickListener(this);
		
		((PreferenceScreen) getPreferenceManager().findPreference(getResources().getString(R.string.settings_sync_apps)))
		.setOnPreferenceClickListener(this);
		
		((PreferenceScreen) getPreferenceManager().findPreference(getResources().getString(R.string.settings_credits)))
		.setOnPreferenceClickListener(this);
		
		// With no stored account, both auto-post checkboxes stay enabled.
		final Account account = Account.load(this);
		if (account != null) {
			if (!account.isTwitterConnected())
				((CheckBoxPreference) getPreferenceManager()
						.findPreference(getResources().getString(R.string.settings_auto_post_twitter))).setEnabled(false);
			if (!account.isFacebookConnected())
				((CheckBoxPreference) getPreferenceManager()
						.findPreference(getResources().getString(R.string.settings_auto_post_facebook))).setEnabled(false);
		}
	}
	
	@Override
	protected Dialog onCreateDialog(final int id) {
		// The id is ignored, so every requested dialog is the credits dialog; here only
		// showDialog(0) requests one.
		return new AlertDialog.Builder(this)
				.setTitle(R.string.settings_credits)
				.setMessage(R.string.settings_artwork)
				.setPositiveButton((android.R.string.ok), null)
				.create();
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// Returning false tells the framework not to store the new value for any preference this
		// listener is attached to.
		return false;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		// Keys are matched against string resources; rate is the only branch that returns true.
		if (preference.getKey().equals(getResources().getString(R.string.settings_rate))) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="
					+ getPackageName())));
			trackEvent("Settings", "Click", "Rate us");
			return true;
		}
		
		if (preference.getKey().equals(getResources().getString(R.string.settings_clear_search_history))) {
			// This clears the same suggestions store that SearchResultsActivity saves queries
			// into.
			new SearchRecentSuggestions(this, "com.torneza.SuggestionProvider", 1).clearHistory();
			Toast.makeText(this, R.string.message_search_history_cleared, Toast.LENGTH_SHORT).show();
			trackEvent("Settings", "Click", "Clear history");
			return false;
		}

		if (preference.getKey().equals(getResources().getString(R.string.settings_edit_profile))) {
			final Account account = Account.load(this);
			// Only an account of type 200 may edit its profile; anything else, including no
			// account, opens the login dialog.
			if(account != null && account.getType() == 200) {
				final Intent intent = new Intent(this, EditAccountActivity.class);
				startActivity(intent);
			} else {
				AppUtils.showLoginDialog(this);
			}
			trackEvent("Settings", "Click", "Edit profile");
			return false;
		}
		
		if (preference.getKey().equals(getResources().getString(R.string.settings_sync_apps))) {
			final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
			// Overwrites the stored apps hash with the current time in milliseconds and resets the
			// last sync time to 0. commit() writes synchronously, so both values are stored before
			// AppsSyncService starts.
			editor.putString("com.torneza.utils.APPS_HASH", Calendar.getInstance().getTimeInMillis() + "");
			editor.putLong("com.torneza.utils.LAST_APPS_SYNC", 0);
			editor.commit();
			startService(new Intent(this, AppsSyncService.class));
			Toast.makeText(this, getString(R.string.settings_sync_apps), Toast.LENGTH_SHORT).show();
			trackEvent("Settings", "Click", "Refresh account");
			return false;
		}
		
		if (preference.getKey().equals(getResources().getString(R.string.settings_credits))) {
			showDialog(0);
			trackEvent("Settings", "Click", "Credits");
			return false;
		}
		
		// Any other key is left unhandled.
		return false;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		com.google.android.apps.analytics.tracker.AnalyticsTracker.getInstance().trackPageView("/settings");
	}
	
	@Override
	public void setTheme(int resId) {
		// Up to Honeycomb the requested theme passes through unchanged; later versions replace
		// Theme_NoTitleBar and Theme_Black_NoTitleBar with Theme_Holo and pass other themes
		// through.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB) {
			super.setTheme(resId);
		} else {
			if (resId == android.R.style.Theme_NoTitleBar || resId == android.R.style.Theme_Black_NoTitleBar)
				super.setTheme(android.R.style.Theme_Holo);
			else
				super.setTheme(resId);
		}
	}


}
