/*
 * Handles the app button: it clears showingGames so later detail clicks are tracked as apps,
 * records the click, and shows the next lucky app with false.
 */
package com.torneza.activities;

import android.view.View;

final class LuckyAppClickListener implements View.OnClickListener {
    private FeelingLuckyActivity activity;

    LuckyAppClickListener(FeelingLuckyActivity activity) {
        this.activity = activity;
    }
    
    public final void onClick(View v) {
        this.activity.showingGames = false;
        FeelingLuckyActivity.trackEvent("Click", "LuckyButton", "App");
        this.activity.showNextLuckyApp(false);
    }
}
