/*
 * Handles the game button: it sets showingGames so later detail clicks are tracked as games,
 * records the click, and asks for the next lucky app with true.
 */
package com.torneza.activities;

import android.view.View;

final class LuckyGameClickListener implements View.OnClickListener {
    private FeelingLuckyActivity activity;

    LuckyGameClickListener(FeelingLuckyActivity activity) {
        this.activity = activity;
    }
    
    public final void onClick(View v) {
        this.activity.showingGames = true;
        FeelingLuckyActivity.trackEvent("Click", "LuckyButton", "Game");
        this.activity.showNextLuckyApp(true);
    }
}
