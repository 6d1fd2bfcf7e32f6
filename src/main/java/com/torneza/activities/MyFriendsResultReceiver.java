/*
 * Broadcast receiver that passes the integer RETURN_RESULT extra of each received intent to the
 * activity's showFriendsCount.
 */
package com.torneza.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class MyFriendsResultReceiver extends BroadcastReceiver {
    private MyFriendsActivity activity;

    MyFriendsResultReceiver(MyFriendsActivity activity) {
        this.activity = activity;
    }
    
    public final void onReceive(Context context, Intent intent) {
        // A missing extra is read as 0.
        int result = intent.getIntExtra("android.intent.extra.RETURN_RESULT", 0);
        this.activity.showFriendsCount(result);
    }
}
