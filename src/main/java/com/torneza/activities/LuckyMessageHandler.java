/*
 * Removes the splash when a message with what 1 arrives; every message, of any code, is then
 * passed on to the base Handler.
 */
package com.torneza.activities;

import android.os.Handler;
import android.os.Message;

final class LuckyMessageHandler extends Handler {
    private FeelingLuckyActivity activity;

    LuckyMessageHandler(FeelingLuckyActivity activity) {
        this.activity = activity;
    }
    
    public final void handleMessage(Message msg) {
        switch (msg.what) {
            case 1:
                this.activity.removeSplash();
                break;
        }

        super.handleMessage(msg);
    }
}
