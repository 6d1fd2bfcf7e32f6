/*
 * Runs on the handler's thread. For messages with what 0, it sets the image view at index arg1 in
 * the activity's imageViews list to the bitmap in obj, or to a loading drawable when obj is null.
 * Other message codes are ignored, and exceptions such as a bad index are printed and dropped.
 */
package com.torneza.activities;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import com.torneza.R;

final class ImageLoadHandler extends Handler {

	private EditAccountActivity activity;

	ImageLoadHandler(EditAccountActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void handleMessage(Message message) {
		switch (message.what) {
		case 0:
			try {
				if (message.obj == null) {
					((ImageView) this.activity.imageViews.get(message.arg1)).setImageResource(R.drawable.loading_small);
				} else {
					((ImageView) this.activity.imageViews.get(message.arg1)).setImageBitmap((Bitmap) message.obj);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
