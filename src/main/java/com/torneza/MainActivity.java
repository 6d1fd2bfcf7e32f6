/*
 * Picks the first screen at launch from two stored facts, the tutorial flag in the default shared
 * preferences and whether Account.load returns an account, then closes itself.
 */
package com.torneza;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.torneza.activities.HomeActivity;
import com.torneza.activities.LoginActivity;
import com.torneza.activities.TutorialActivity;
import com.torneza.model.Account;

/**
 * Launcher entry without a screen of its own: the tutorial on first run, then home when an
 * account is stored, otherwise the login screen.
 */
public class MainActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The flag defaults to false when absent, so a first run with empty preferences takes the
		// tutorial branch.
		if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("ALREADY_SHOWN_FIRST_TIME_TUTORIAL", false)) {
			startActivity(new Intent(this, TutorialActivity.class));
		} else if (Account.load(this) != null) {
			startActivity(new Intent(this, HomeActivity.class));
		} else {
			startActivity(new Intent(this, LoginActivity.class));
		}
		// Finishing takes this entry off the back stack, so Back from the chosen screen does not
		// return here.
		finish();
	}
}
