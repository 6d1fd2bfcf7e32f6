/*
 * Sets AppShareActivity's icon view from messages delivered on the handler's thread. Only what 0
 * is handled: a null obj shows the platform default app icon, otherwise obj must be a Bitmap, and
 * any exception is swallowed.
 */
package com.torneza.activities;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

final class AppIconHandler extends Handler {

	/* The owner activity */
	private AppShareActivity activity;
	
	/**
	 * Constructor
	 * 
	 * @param activity
	 */
	AppIconHandler(AppShareActivity activity) {
		this.activity = activity;
	}
	
	/**
	 * Update app icon
	 */
	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 0:
			try {
				if (msg.obj == null) {
					activity.icon.setImageResource(android.R.drawable.sym_def_app_icon);
				} else {
					activity.icon.setImageBitmap((Bitmap) msg.obj);
				}
			} catch (Exception e) {
			}
			break;
		}
	}
	
}
