/*
 * View that sizes itself to one bitmap and draws it centred; measuring and drawing both use the
 * bitmap without a null check.
 */
package com.torneza.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

/**
 * Overlay that shows one bitmap centred over the screen, e.g. the splash of the lucky screen.
 */
public final class SplashOverlayView extends View {

	private final Bitmap bitmap;

	public SplashOverlayView(Context context, Bitmap bitmap) {
		super(context);
		this.bitmap = bitmap;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// getDefaultSize keeps the bitmap's size only for an UNSPECIFIED spec; under AT_MOST or
		// EXACTLY the view takes the spec size.
		setMeasuredDimension(getDefaultSize(bitmap.getWidth(), widthMeasureSpec), getDefaultSize(bitmap.getHeight(), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Offsets go negative when the view is smaller, cropping both sides equally: a 300 px wide
		// bitmap in a 200 px view starts at -50.
		canvas.drawBitmap(bitmap, (getWidth() - bitmap.getWidth()) / 2f, (getHeight() - bitmap.getHeight()) / 2f, null);
	}
}
