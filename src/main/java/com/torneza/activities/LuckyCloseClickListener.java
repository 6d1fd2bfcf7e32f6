/*
 * Close button handler that finishes the lucky-app screen unless the activity is already
 * finishing.
 */
package com.torneza.activities;

import android.view.View;

final class LuckyCloseClickListener implements View.OnClickListener {
    private FeelingLuckyActivity activity;

    LuckyCloseClickListener(FeelingLuckyActivity activity) {
        this.activity = activity;
    }
    
    public final void onClick(View v) {
        if (!this.activity.isFinishing())
            this.activity.finish();
    }
}
