/*
 * Updates HomeActivity's notification badge with the number of unread rows in the notifications
 * provider whenever that content changes.
 */
package com.torneza.activities;

import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;

import com.torneza.model.db.NotificationsContract;

final class UnreadCountObserver extends ContentObserver {

    private HomeActivity activity;

    UnreadCountObserver(HomeActivity activity, Handler handler) {
        super(handler);
        this.activity = activity;
    }

    @Override
    public final void onChange(boolean selfChange) {
        // Only sid is projected because just the number of rows matching read=0 is used, and the
        // cursor is closed once it is counted.
        Cursor cursor = activity.getContentResolver().query(
                NotificationsContract.notifyUri,
                new String[] {"sid"},
                "read=0", null, null);
        activity.updateNotificationBadge(cursor.getCount());
        cursor.close();
    }
}
