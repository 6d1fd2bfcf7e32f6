/*
 * Binds one home tile's frame to the intent it launches and sets the frame's starting visibility.
 */
package com.torneza.model;

import android.content.Intent;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * One home tile: its frame, the tile image (the frame's first child) and the intent a tap starts.
 */
public final class IntentCard {
	public FrameLayout frame;
	public ImageView image;
	public Intent intent;

	public IntentCard(FrameLayout frame, Intent intent, int visibility) {
		this.frame = frame;
		// The frame's first child must be an ImageView, or this cast throws ClassCastException.
		this.image = (ImageView) frame.getChildAt(0);
		this.intent = intent;
		frame.setVisibility(visibility);
	}
}
