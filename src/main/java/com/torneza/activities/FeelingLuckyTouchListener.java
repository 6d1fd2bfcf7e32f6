/*
 * Removes the splash on any touch and returns false, so the event is not consumed and still
 * reaches the view's normal handling.
 */
package com.torneza.activities;

import android.view.MotionEvent;
import android.view.View;

final class FeelingLuckyTouchListener implements View.OnTouchListener {
    private FeelingLuckyActivity activity;

    FeelingLuckyTouchListener(FeelingLuckyActivity activity) {
        this.activity = activity;
    }

    public final boolean onTouch(View v, MotionEvent event) {
        this.activity.removeSplash();
        return false;
    }
}
