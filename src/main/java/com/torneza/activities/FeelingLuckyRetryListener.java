package com.torneza.activities;

import android.content.DialogInterface;

final class FeelingLuckyRetryListener implements DialogInterface.OnClickListener {
    private FeelingLuckyActivity activity;

    FeelingLuckyRetryListener(FeelingLuckyActivity activity) {
        this.activity = activity;
    }
    
    public final void onClick(DialogInterface dialog, int which) {
        // Retries with the activity's current lastLoadFeatured flag, passed through unchanged.
        this.activity.requestLuckyApps(this.activity.lastLoadFeatured);
    }
}
