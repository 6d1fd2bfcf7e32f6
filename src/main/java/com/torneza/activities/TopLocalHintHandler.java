/*
 * Shows the category hint balloon beside the category button for every message it receives,
 * whatever its what code.
 */
package com.torneza.activities;

import android.os.Handler;
import android.os.Message;

import com.torneza.R;
import com.torneza.utils.AppUtils;

final class TopLocalHintHandler extends Handler {
    private TopLocalActivity activity;

    TopLocalHintHandler(TopLocalActivity activity) {
        this.activity = activity;
    }
    
    public final void handleMessage(Message msg) {
        AppUtils.showHintBalloon(this.activity.findViewById(R.id.buttonCategory), this.activity.getString(R.string.message_hint_header_category));
    }
}
