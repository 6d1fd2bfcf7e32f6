/*
 * Applies images loaded for the profile screen. A message with what 1 puts a bitmap into the icon
 * view at index arg1, falling back to the loading drawable when the bitmap is null. What 0 sets
 * the profile picture bar and scrolls it. Errors in either case are printed and leave the views as
 * they were.
 */
package com.torneza.activities;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;

import com.torneza.R;
import com.torneza.utils.AppUtils;

final class UserImageHandler extends Handler {
    private UserActivity activity;

    UserImageHandler(UserActivity activity) {
        this.activity = activity;
    }
    
    public final void handleMessage(Message msg) {
        switch (msg.what) {
            case 1:
                try {
                    if (msg.obj != null) {
                        // An index with no view throws and is caught below, so one bad index does
                        // not stop later messages.
                        this.activity.iconViews.get(msg.arg1).setImageBitmap((Bitmap) msg.obj);
                    } else {
                        this.activity.iconViews.get(msg.arg1).setImageResource(R.drawable.loading_small);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case 0:
                try {
                    ImageView pictureView = (ImageView) this.activity.findViewById(R.id.imagePicture);
                    // Refreshes the shared metrics so that density matches the current display
                    // before it is used for the scroll.
                    this.activity.getWindowManager().getDefaultDisplay().getMetrics(this.activity.metrics);
                    // A null picture hides the picture view with INVISIBLE, so its space in the
                    // layout is kept.
                    if (msg.obj != null) {
                        AppUtils.setProfileBarImage(pictureView, (Bitmap) msg.obj, this.activity);
                        // arg1 is scaled by density and truncated: with density 2.0 an arg1 of 30
                        // scrolls 60 pixels, and with 1.5 an arg1 of 15 gives 22.5, which becomes
                        // 22.
                        pictureView.scrollTo(0, (int) (msg.arg1 * this.activity.metrics.density));
                    } else {
                        ((ImageView) this.activity.findViewById(R.id.imagePicture)).setVisibility(View.INVISIBLE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }
}
