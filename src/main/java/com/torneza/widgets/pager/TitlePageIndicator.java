/*
 * Reads titles from an explicit PageTitleProvider or else from the pager's adapter when that
 * implements the interface, and positions them from currentPage plus the fraction pageOffset. The
 * ViewPager callbacks keep currentPage, pageOffset and scrollState up to date and pass on to the
 * listener set through setOnPageChangeListener, because setViewPager makes this view the pager's
 * only page-change listener. Taps are read on release and split into thirds of the width, and only
 * a tap whose target page exists moves the pager.
 */
package com.torneza.widgets.pager;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Row of page titles above a ViewPager: the current title in the middle, its neighbours at the
 * edges, following the pager while it scrolls. Tapping a title selects its page; tapping the
 * current title again tells the OnTabReselectedListener. Without a ViewPager it shows the titles
 * of its PageTitleProvider.
 */
public class TitlePageIndicator extends View implements ViewPager.OnPageChangeListener {

	private ViewPager						viewPager;
	private PageTitleProvider				titleProvider;
	private ViewPager.OnPageChangeListener	pageChangeListener;
	private OnTabReselectedListener			tabReselectedListener;

	private int								currentPage;
	private float							pageOffset;
	private int								scrollState;

	private final float						density;
	private final Paint						textPaint;
	private final Paint						linePaint;

	public TitlePageIndicator(Context context) {
		this(context, null);
	}

	public TitlePageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		density = context.getResources().getDisplayMetrics().density;

		textPaint = new Paint();
		textPaint.setAntiAlias(true);
		textPaint.setTextSize(15 * density);

		linePaint = new Paint();
		linePaint.setAntiAlias(true);
		linePaint.setColor(0xFF0AA7D2);
	}

	public void setViewPager(ViewPager view) {
		viewPager = view;
		viewPager.setOnPageChangeListener(this);
		currentPage = viewPager.getCurrentItem();
		pageOffset = 0;
		invalidate();
	}

	public void setViewPager(ViewPager view, int initialPage) {
		setViewPager(view);
		// The listener is already installed, so callbacks from this page change reach this view;
		// currentPage is then set directly in case the pager reports nothing, as when the page
		// does not change.
		viewPager.setCurrentItem(initialPage);
		currentPage = initialPage;
		invalidate();
	}

	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		pageChangeListener = listener;
	}

	public void setOnTabReselectedListener(OnTabReselectedListener listener) {
		tabReselectedListener = listener;
	}

	public void setTitleProvider(PageTitleProvider provider) {
		titleProvider = provider;
		invalidate();
	}

	public int getCurrentPage() {
		// Prefers the pager's own item, which during a swipe can differ from the currentPage used
		// for drawing.
		return viewPager != null ? viewPager.getCurrentItem() : currentPage;
	}

	private PageTitleProvider getTitles() {
		if (titleProvider != null) {
			return titleProvider;
		}
		if (viewPager != null && viewPager.getAdapter() instanceof PageTitleProvider) {
			return (PageTitleProvider) viewPager.getAdapter();
		}
		return null;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int height;
		if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
			height = MeasureSpec.getSize(heightMeasureSpec);
		} else {
			// Unless the parent fixes it, the height is one line of text plus 20 dp; the width
			// always takes the spec size.
			height = (int) (textPaint.descent() - textPaint.ascent() + 20 * density);
		}
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		PageTitleProvider titles = getTitles();
		int count = titles != null ? titles.getCount() : 0;
		int width = getWidth();
		int height = getHeight();
		float padding = 8 * density;
		// Centres the text vertically: with height 60, ascent -14 and descent 4 the baseline is
		// (60 + 14 - 4) / 2 = 35.
		float baseline = (height - textPaint.ascent() - textPaint.descent()) / 2;
		// Fractional page position: page 2 scrolled 30 percent toward page 3 gives 2.3.
		float position = currentPage + pageOffset;

		for (int i = 0; i < count; i++) {
			float distance = i - position;
			// Only titles within one page are drawn: at 2.3, page 1 at distance -1.3 is skipped
			// while pages 2 and 3 are drawn.
			if (Math.abs(distance) > 1) {
				continue;
			}
			String title = titles.getPageTitle(i);
			if (title == null) {
				title = "";
			}

			// Bold and white pass to the next title halfway through a swipe, once it comes within
			// half a page.
			boolean selected = Math.abs(distance) < 0.5f;
			textPaint.setTypeface(selected ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
			textPaint.setColor(selected ? Color.WHITE : Color.GRAY);

			// The current title is centred; the neighbours stay inside the edges.
			float textWidth = textPaint.measureText(title);
			float left = width / 2f + distance * width / 2f - textWidth / 2f;
			// With width 400, padding 16 px and a 100 px title at distance 0.7, the title would
			// start at 340 - 50 = 290, and the clamp pulls it back to 400 - 16 - 100 = 284.
			left = Math.max(padding, Math.min(width - padding - textWidth, left));
			canvas.drawText(title, left, baseline, textPaint);

			if (selected) {
				// The 4 dp underline follows the clamped text, so it sits under the title where it
				// is actually drawn.
				canvas.drawRect(left, height - 4 * density, left + textWidth, height, linePaint);
			}
		}

		// A 1 dp base line under the whole row, in the underline's paint.
		canvas.drawRect(0, height - 1 * density, width, height, linePaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Claiming the down event is what makes the view receive the matching up; other
				// actions go to the View default.
				return true;

			case MotionEvent.ACTION_UP:
				PageTitleProvider titles = getTitles();
				int count = titles != null ? titles.getCount() : 0;
				// The tap counts from the pager's item, not the scrolling currentPage, so a tap
				// mid-swipe works from the page the pager reports.
				int page = getCurrentPage();
				float x = event.getX();
				// Left third: previous title, right third: next title, middle: the current one.
				if (x < getWidth() / 3f) {
					page--;
				} else if (x > getWidth() * 2 / 3f) {
					page++;
				} else {
					if (tabReselectedListener != null) {
						tabReselectedListener.onTabReselected(page);
					}
					return true;
				}
				// A tap before the first or after the last page, or without a pager, changes
				// nothing but is still consumed.
				if (viewPager != null && page >= 0 && page < count) {
					viewPager.setCurrentItem(page);
				}
				return true;
		}
		return super.onTouchEvent(event);
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		scrollState = state;
		if (pageChangeListener != null) {
			pageChangeListener.onPageScrollStateChanged(state);
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// position is the page at the left of the viewport and positionOffset how far the next one
		// has come in, so redrawing here makes the titles slide with the pages.
		currentPage = position;
		pageOffset = positionOffset;
		invalidate();
		if (pageChangeListener != null) {
			pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}
	}

	@Override
	public void onPageSelected(int position) {
		// While a scroll is under way the position is left to onPageScrolled, whose fractional
		// values keep the titles moving smoothly; only a selection reported while idle jumps
		// straight to the page.
		if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
			currentPage = position;
			pageOffset = 0;
			invalidate();
		}
		if (pageChangeListener != null) {
			pageChangeListener.onPageSelected(position);
		}
	}
}
