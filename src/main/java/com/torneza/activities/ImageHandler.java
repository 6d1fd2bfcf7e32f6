/*
 * Draws the profile bar picture of UserFriendsActivity from bitmaps delivered in messages, and
 * hides the picture when none is given.
 */
package com.torneza.activities;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;

import com.torneza.R;
import com.torneza.utils.AppUtils;

final class ImageHandler extends Handler {

    private UserFriendsActivity activity;

    ImageHandler(UserFriendsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void handleMessage(Message msg) {
        switch (msg.what) {
        // Only messages whose what is 11 are handled; all others fall to the default and are
        // ignored.
        case 11:
            try {
                ImageView pictureView = (ImageView) activity.findViewById(R.id.imagePicture);
                // Display metrics are refreshed on every message, so the density used for the
                // scroll offset matches the current display.
                activity.getWindowManager().getDefaultDisplay().getMetrics(activity.displayMetrics);
                // A null bitmap hides the picture with INVISIBLE, which keeps its layout space.
                if (msg.obj == null) {
                    final ImageView view = (ImageView) activity.findViewById(R.id.imagePicture);
                    view.setVisibility(View.INVISIBLE);       
                    return;
                }
                Bitmap bitmap = (Bitmap) msg.obj;
                final int scroll = msg.arg1;
                AppUtils.setProfileBarImage(pictureView, bitmap, activity);
                // arg1 is scaled by density: 40 at density 2.0 scrolls 80 pixels, and the cast
                // drops any fraction.
                pictureView.scrollTo(0, (int)(scroll * activity.displayMetrics.density));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            break;
        default:
            break;
        }
    }
}
