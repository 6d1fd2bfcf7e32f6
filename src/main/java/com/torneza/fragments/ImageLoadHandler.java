/*
 * Handler that applies loaded bitmaps to an AppDetailsFragment's views. msg.what selects the
 * target, and msg.obj carries the Bitmap, or null when loading failed. Code 0 is the app icon, 1 a
 * screenshot chosen by arg1, 2 the video thumbnail, and 23 the icon of the user row at index arg1
 * in usersSection. Each case swallows any exception, so a failed update, such as one arriving
 * after the fragment's view is gone, does not propagate.
 */
package com.torneza.fragments;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;

import com.torneza.R;

final class ImageLoadHandler extends Handler {
	private AppDetailsFragment fragment;

	ImageLoadHandler(final AppDetailsFragment fragment) {
		super();
		this.fragment = fragment;
	}

	@Override
	public final void handleMessage(final Message msg) {
		switch (msg.what) {
		case 0:
			try {
				if (msg.obj == null) {
					// A failed icon load falls back to the platform's default app icon.
					this.fragment.iconView.setImageResource(android.R.drawable.sym_def_app_icon);
				} else {
					this.fragment.iconView.setImageBitmap((Bitmap) msg.obj);
				}
			} catch (Exception e) {
			}
			break;
		case 1:
			try {
				if (msg.obj == null) {
					// arg1 is 1 or 2 for the first or second screenshot. Any other value hides
					// nothing but still runs the check below.
					if (msg.arg1 == 1) {
						this.fragment.screenshot1View.setVisibility(View.GONE);
					} else if (msg.arg1 == 2) {
						this.fragment.screenshot2View.setVisibility(View.GONE);
					}

					// The no-screenshots label is shown, and the loading indicator removed, only
					// once both slots are gone. One failed screenshot therefore leaves the other
					// slot free to fill.
					if ((this.fragment.screenshot1View.getVisibility() == View.GONE) && (this.fragment.screenshot2View.getVisibility() == View.GONE)) {
						this.fragment.getView().findViewById(R.id.noScreenshots).setVisibility(View.VISIBLE);
						this.fragment.getView().findViewById(R.id.loadingScreenshots).setVisibility(View.GONE);
					}
				} else {
					if (msg.arg1 == 1) {
						this.fragment.screenshot1View.setImageBitmap((Bitmap) msg.obj);
						this.fragment.screenshot1View.setVisibility(View.VISIBLE);
					} else if (msg.arg1 == 2) {
						this.fragment.screenshot2View.setImageBitmap((Bitmap) msg.obj);
						this.fragment.screenshot2View.setVisibility(View.VISIBLE);
					}

					// Any successful screenshot hides both the no-screenshots label and the
					// loading indicator.
					this.fragment.getView().findViewById(R.id.noScreenshots).setVisibility(View.GONE);
					this.fragment.getView().findViewById(R.id.loadingScreenshots).setVisibility(View.GONE);
				}
			} catch (Exception e) {
			}
			break;
		case 2:
			try {
				if (msg.obj == null) {
					// The video block is looked up through the activity rather than through the
					// fragment's view.
					this.fragment.getActivity().findViewById(R.id.appVideo).setVisibility(View.GONE);
				} else {
					this.fragment.videoThumbView.setImageBitmap((Bitmap) msg.obj);
					this.fragment.getActivity().findViewById(R.id.appVideo).setVisibility(View.VISIBLE);
				}

				// The thumbnail view is made visible in both cases. When obj is null, its appVideo
				// container has just been hidden.
				this.fragment.videoThumbView.setVisibility(View.VISIBLE);
			} catch (Exception e) {
			}
			break;
		case 23:
			try {
				// arg1 is the child index of the user row inside usersSection. An index with no
				// child ends in the swallowed exception.
				ImageView icon = (ImageView) fragment.usersSection.getChildAt(msg.arg1).findViewById(R.id.imageIcon);

				if (msg.obj == null) {
					// A missing avatar shows the small loading image.
					icon.setImageResource(R.drawable.loading_small);
				} else {
					icon.setImageBitmap((Bitmap) msg.obj);
				}
			} catch (Exception e) {
			}
			break;
		}
	}
}
