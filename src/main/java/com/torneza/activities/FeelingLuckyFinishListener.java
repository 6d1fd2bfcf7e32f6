/*
 * Dialog button handler that finishes the lucky-app screen, skipping the call when the activity is
 * already finishing.
 */
package com.torneza.activities;

import android.content.DialogInterface;

final class FeelingLuckyFinishListener implements DialogInterface.OnClickListener {
    private FeelingLuckyActivity activity;

    FeelingLuckyFinishListener(FeelingLuckyActivity activity) {
        this.activity = activity;
    }
    
    public final void onClick(DialogInterface dialog, int which) {
        if (!this.activity.isFinishing())
            this.activity.finish();
    }
}
