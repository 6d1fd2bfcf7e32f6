/*
 * Delivers loaded images to the replies screen: what 1 sets the user picture and what 90 the app
 * icon, while other codes are ignored.
 */
package com.torneza.activities;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

import com.torneza.R;

final class RepliesImageHandler extends Handler {
    private RepliesActivity activity;

    RepliesImageHandler(RepliesActivity activity) {
        this.activity = activity;
    }
    
    public final void handleMessage(Message msg) {
        switch (msg.what) {
            case 1:
                try {
                    if (msg.obj != null) {
                        this.activity.userPictureView.setImageBitmap((Bitmap) msg.obj);
                    } else {
                        // A null bitmap falls back to the small loading drawable.
                        this.activity.userPictureView.setImageResource(R.drawable.loading_small);
                    }
                } catch (Exception e) {
                }
                break;

            case 90:
                try {
                    if (msg.obj != null) {
                        this.activity.appIconView.setImageBitmap((Bitmap) msg.obj);
                    } else {
                        // A null icon falls back to the platform's default app icon.
                        this.activity.appIconView.setImageResource(android.R.drawable.sym_def_app_icon);
                    }
                } catch (Exception e) {
                }
                break;
        }
    }
}
