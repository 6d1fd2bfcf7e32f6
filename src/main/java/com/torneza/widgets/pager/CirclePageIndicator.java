/*
 * Indicator that counts pages from its ViewPager's adapter and redraws when the selected page
 * changes. setViewPager installs this view as the pager's page-change listener, replacing any
 * other, so a caller's own listener goes through setOnPageChangeListener and receives all three
 * callbacks forwarded. currentPage follows onPageSelected and setCurrentItem; with no pager or no
 * adapter the count is 0, nothing is drawn and the wanted width shrinks to the padding.
 */
package com.torneza.widgets.pager;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * Row of circles, one per page of a ViewPager, the current page's circle filled.
 */
public class CirclePageIndicator extends View implements ViewPager.OnPageChangeListener {

	private ViewPager						viewPager;
	private ViewPager.OnPageChangeListener	pageChangeListener;
	private int								currentPage;

	private final float						radius;
	private final Paint						strokePaint;
	private final Paint						fillPaint;

	public CirclePageIndicator(Context context) {
		this(context, null);
	}

	public CirclePageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = context.getResources().getDisplayMetrics().density;
		// The radius is 4 dp in pixels, 8 px at density 2, and the outline is 1 dp wide.
		radius = 4 * density;

		strokePaint = new Paint();
		strokePaint.setAntiAlias(true);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeWidth(density);
		strokePaint.setColor(Color.LTGRAY);

		fillPaint = new Paint();
		fillPaint.setAntiAlias(true);
		fillPaint.setColor(Color.WHITE);
	}

	public void setViewPager(ViewPager view) {
		viewPager = view;
		viewPager.setOnPageChangeListener(this);
		currentPage = viewPager.getCurrentItem();
		// Layout is requested because the wanted width depends on the new adapter's page count.
		requestLayout();
		invalidate();
	}

	public void setCurrentItem(int item) {
		if (viewPager != null) {
			viewPager.setCurrentItem(item);
		}
		// Set here as well so the filled circle moves even without a pager; with one, its
		// onPageSelected callback can set the same value again.
		currentPage = item;
		invalidate();
	}

	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		pageChangeListener = listener;
	}

	private int getCount() {
		return viewPager != null && viewPager.getAdapter() != null ? viewPager.getAdapter().getCount() : 0;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width;
		if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY) {
			width = MeasureSpec.getSize(widthMeasureSpec);
		} else {
			// Three radii per circle: 5 pages at radius 8 want 120 px plus the horizontal padding.
			width = (int) (getCount() * 3 * radius + getPaddingLeft() + getPaddingRight());
			if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.AT_MOST) {
				width = Math.min(width, MeasureSpec.getSize(widthMeasureSpec));
			}
		}
		int height;
		if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
			height = MeasureSpec.getSize(heightMeasureSpec);
		} else {
			// Four radii, that is two diameters, plus the vertical padding.
			height = (int) (4 * radius + getPaddingTop() + getPaddingBottom());
		}
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		int count = getCount();
		float step = 3 * radius;
		// Centres are step apart and the row is centred in the full width: width 200 with 5
		// circles and step 24 gives centres from 52 to 148.
		float left = (getWidth() - (count - 1) * step) / 2f;
		float y = getHeight() / 2f;
		for (int i = 0; i < count; i++) {
			float x = left + i * step;
			if (i == currentPage) {
				canvas.drawCircle(x, y, radius, fillPaint);
			}
			// The outline is drawn after the fill, so the selected circle keeps its grey ring on
			// top.
			canvas.drawCircle(x, y, radius, strokePaint);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		if (pageChangeListener != null) {
			pageChangeListener.onPageScrollStateChanged(state);
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		if (pageChangeListener != null) {
			pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}
	}

	@Override
	public void onPageSelected(int position) {
		currentPage = position;
		invalidate();
		if (pageChangeListener != null) {
			pageChangeListener.onPageSelected(position);
		}
	}
}
