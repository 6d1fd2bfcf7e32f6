package com.torneza.activities;

import android.view.View;

final class LuckyDetailsClickListener implements View.OnClickListener {
    private FeelingLuckyActivity activity;

    LuckyDetailsClickListener(FeelingLuckyActivity activity) {
        this.activity = activity;
    }
    
    public final void onClick(View v) {
        // Does nothing until a lucky app is loaded. The event label follows showingGames: game
        // details or app details.
        if (this.activity.currentLuckyApp != null) {
            AppActivity.openApp(this.activity.currentLuckyApp.packageName, this.activity);
            FeelingLuckyActivity.trackEvent("Click", this.activity.showingGames ? "LuckyGameDetails" : "LuckyAppDetails", this.activity.currentLuckyApp.packageName);
        }
    }
}
