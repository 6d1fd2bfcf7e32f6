/*
 * Shows the profile picture in the user activity when a MSG_PICTURE message arrives. A null bitmap
 * hides the image view; otherwise the bitmap is set through AppUtils and the view is scrolled down
 * by arg1 times the screen density. Exceptions are printed and dropped.
 */
package com.torneza.activities;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;

import com.torneza.R;
import com.torneza.utils.AppUtils;

final class PictureHandler extends Handler {

	private UserFragmentActivity activity;

	PictureHandler(UserFragmentActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void handleMessage(Message message) {
		switch (message.what) {
		case UserFragmentActivity.MSG_PICTURE:
			try {
				ImageView imagePicture = (ImageView) activity.findViewById(R.id.imagePicture);
				if (message.obj == null) {
					((ImageView) activity.findViewById(R.id.imagePicture)).setVisibility(View.INVISIBLE);
				} else {
					AppUtils.setProfileBarImage(imagePicture, (Bitmap) message.obj, activity);
					// shift the picture by its top margin
					imagePicture.scrollTo(0, (int) (message.arg1 * activity.displayMetrics.density));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
