/*
 * Puts downloaded bitmaps into the lucky-app screen on the handler's thread. A message with what 2
 * fills the image view that the activity returns for index arg1. What 0 sets the banner and what 1
 * the icon, but only when arg1 is at least the activity's requestSerial. This drops images that
 * belong to an older request.
 */
package com.torneza.activities;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

final class LuckyImageHandler extends Handler {
    private FeelingLuckyActivity activity;

    LuckyImageHandler(FeelingLuckyActivity activity) {
        this.activity = activity;
    }
    
    public final void handleMessage(Message msg) {
        try {
            if (msg.what == 2) {
                if (msg.obj != null) {
                    ImageView myPreviewHolder = this.activity.getImageView(msg.arg1);
                    if (myPreviewHolder != null) {
                        myPreviewHolder.setImageBitmap((Bitmap) msg.obj);
                    }
                }
            } else if (msg.arg1 >= this.activity.requestSerial) {
                switch (msg.what) {
                    case 0:
                        if (msg.obj != null) {
                            this.activity.appBannerView.setImageBitmap((Bitmap) msg.obj);
                        }
                        break;

                    case 1:
                        if (msg.obj != null) {
                            // The loading text is hidden only once the icon arrives; a banner
                            // alone leaves it showing.
                            this.activity.setLoadingTextVisible(false);
                            this.activity.appIconView.setImageBitmap((Bitmap) msg.obj);
                        }
                    return;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
