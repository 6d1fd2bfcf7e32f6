/*
 * Draws a rating bar by painting a five-character string twice: once in gray, then again in
 * colour, clipped to the rating's share of its width. The view's own text is drawn on top.
 */
package com.torneza.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.TextView;

/**
 * Paints an bar chart with "stars" just like on the ap store.
 */
public class StarBar extends TextView {

	private Paint			paint;
	/**
	 * Fraction of the string that is filled, from 0 to 1; the default fills half.
	 */
	private float			rating = 0.5f;
	private DisplayMetrics	metrics = new DisplayMetrics();

	public StarBar(Context context, AttributeSet attrs) {
		super(context, attrs);

		((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);

		// fill
		paint = new Paint();
		paint.setTextAlign(Paint.Align.LEFT);
		paint.setTextSize(12 * metrics.density);
		paint.setAntiAlias(true);
	}

	/**
	 * Sets the rating, value between 1 and 5.
	 * 
	 * @param rating
	 */
	public final void setRating(float rating) {
		// Stores the rating as a fraction: a rating of 4 becomes 0.8.
		this.rating = rating / 5f;

		// wait for next draw
		postInvalidate();
	}

	/*
	 * (non-Javadoc)
	 * @see android.widget.TextView#onDraw(android.graphics.Canvas)
	 */
	@Override
	protected void onDraw(Canvas canvas) {

		final String s = "\u2605\u2605\u2605\u2605\u2605";

		Rect bounds = new Rect();
		paint.getTextBounds(s, 0, s.length(), bounds);

		// Starts at the left edge when the gravity includes LEFT, otherwise centres the string.
		int x = (getGravity() & Gravity.LEFT) == Gravity.LEFT ? 0 : (getWidth() - bounds.width()) / 2;
		int y = (getHeight() + bounds.height()) / 2;

		// draw default
		paint.setColor(Color.GRAY);
		canvas.drawText(s, x, y, paint);

		canvas.save(Canvas.CLIP_SAVE_FLAG);
		// Clips at the filled width, so x 0, width 100 and rating 0.8 clip at 80; save and restore
		// limit the clip to this pass.
		canvas.clipRect(0, 0, x + bounds.width() * rating, getHeight());

		paint.setColor(0xFF0AA7D2);
		canvas.drawText(s, x, y, paint);
		canvas.restore();

		super.onDraw(canvas);
	}
}
