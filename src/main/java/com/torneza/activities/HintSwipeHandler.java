/*
 * Slides the hint_swipe view sideways while it fades out, then posts a message to itself to replay
 * the hint from the other side. The result is an alternating swipe hint that keeps repeating on
 * the home screen.
 */
package com.torneza.activities;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;

import com.torneza.R;

final class HintSwipeHandler extends Handler {

    private HomeActivity activity;

    HintSwipeHandler(HomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void handleMessage(Message msg) {
        // arg1 picks the side: a positive value slides from 0.9 to 0.7 of the parent's width, and
        // any other value slides from 0.0 to 0.2.
        final int direction = msg.arg1;
        final View view = activity.findViewById(R.id.hint_swipe);
        AnimationSet set = new AnimationSet(true);
        set.setFillEnabled(true);
        set.setFillAfter(true);
        Animation translate = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, (direction > 0) ? 0.9f : 0.0f, 
                        Animation.RELATIVE_TO_PARENT, (direction > 0) ? 0.7f : 0.2f,
                Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
        translate.setDuration(1500);
        set.addAnimation(translate);
        // The fade starts when the 1500 ms slide ends and lasts 700 ms, and fill-after keeps the
        // view transparent until the next round.
        Animation fadeOut = new AlphaAnimation(1.0f, 0.0f);
        fadeOut.setDuration(700);
        fadeOut.setStartOffset(1500);
        set.addAnimation(fadeOut);
        // If the view is not found, setVisibility throws, the catch runs and no further message is
        // posted, which ends the loop.
        try {
            view.setVisibility(View.VISIBLE);
            view.startAnimation(set);
            // Repeat the hint in the opposite direction
            final Message toSend = this.obtainMessage(
                    HomeActivity.ID_HINT, 1 - direction, 0);
            // An arg1 of 1 makes the next call get 0 and the reverse; the delay is 4000 ms, so
            // about 1800 ms pass after the fade ends before the replay.
            this.sendMessageDelayed(toSend, 4000);
        } catch (Exception ex) {
        }
    }
}
