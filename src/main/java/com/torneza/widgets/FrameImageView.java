/*
 * Draws a red stroked bar across the full width of an image and lets the user drag it vertically.
 * The offset is kept in pixels but read and written in density-independent units.
 */
package com.torneza.widgets;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.torneza.R;

/**
 * Image view with a draggable frame bar drawn over it.
 */
public class FrameImageView extends ImageView implements View.OnTouchListener {

	private int				barHeight;
	private int				offset = 0;

	private int				strokeWidth = 5;

	private Paint			paint;

	private DisplayMetrics	metrics = new DisplayMetrics();

	public FrameImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
		barHeight = 100;

		paint = new Paint();
		paint.setColor(Color.RED);
		paint.setStrokeWidth(strokeWidth);
		paint.setStyle(Paint.Style.STROKE);

		setOnTouchListener(this);
		barHeight = context.getResources().getDimensionPixelSize(R.dimen.profile_bar_height);
	}

	public final int getOffset() {
		// Converts stored pixels back to dp, so 100 px at density 2 gives 50.
		return (int) (offset / metrics.density);
	}

	public final void setOffset(int offset) {
		this.offset = (int) (offset * metrics.density);
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);

		canvas.drawRect(0, offset, getWidth(), offset + barHeight, paint);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {

		switch (event.getAction()) {
			case MotionEvent.ACTION_MOVE:
				offset = (int) event.getY() - barHeight / 2;
				// Centres the bar on the finger, then clamps it inside the view. With a 100 px bar
				// in a 400 px view, y 30 gives -20, clamped to 0, and y 380 gives 330, clamped to
				// 300.
				offset = Math.max(0, Math.min(offset, getHeight() - barHeight));
				postInvalidate();
		}

		return true;
	}
}
