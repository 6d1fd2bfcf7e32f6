/*
 * Reuses the top-apps screen for games by switching both category flags and the analytics root to
 * /topgames.
 */
package com.torneza.activities;

public class TopGamesActivity extends TopAppsActivity {

	@Override
	final boolean isGameSection() {
		return true;
	}
	
	@Override
	final boolean isAppSection() {
		return false;
	}

	@Override
	final String getTrackingPath() {
		return "/topgames";
	}

}
