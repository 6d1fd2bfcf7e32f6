package com.torneza.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.WindowManager;

import com.torneza.R;
import com.torneza.activities.tracked.TrackedActivity;
import com.torneza.utils.AppUtils;
import com.torneza.widgets.pager.CirclePageIndicator;

public class ScreenshotsActivity extends TrackedActivity implements
		ViewPager.OnPageChangeListener {

	private int startPage;
	String screenshotsName;
	private int screenshotsCount;
	ViewPager viewPager;
	CirclePageIndicator pageIndicator;
	Handler handler = new ScreenshotsHandler(this);


	/**
	 * A null bitmap is returned unchanged, and square or portrait bitmaps are returned as they
	 * are. If the height is less than the width, a new bitmap is built rotated 90 degrees; for
	 * example, 800x480 becomes 480x800.
	 */
	static Bitmap rotateToPortrait(Bitmap bitmap) {
		if (bitmap == null) {
			return bitmap;
		}
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		if (h < w) {
			Matrix mtx = new Matrix();
			mtx.postRotate(90);
			// Rotating Bitmap
			bitmap = Bitmap.createBitmap(bitmap, 0, 0, w, h, mtx, true);
		}
		return bitmap;

	}

	public static void openScreenshots(final String packageName, final int startPage,
                                       final int screenshotsCount, final Context context) {
		// The pname, id and screenshots_count parameters built here are the ones onNewIntent reads
		// back.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("torneza://"
				+ "screenshots" + "?pname=" + packageName + "&id=" + startPage + "&screenshots_count=" + screenshotsCount))
				.setPackage(context.getPackageName());
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The window uses 32-bit color and dims whatever is behind it to 0.9.
		getWindow().setFormat(PixelFormat.RGBA_8888);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		getWindow().getAttributes().dimAmount = 0.9f;
		setContentView(R.layout.activity_screenshots);
		AppUtils.setDarkBackground(findViewById(android.R.id.content));
		viewPager = (ViewPager) findViewById(R.id.viewpager);
		viewPager.setPageMargin(8);
		pageIndicator = (CirclePageIndicator) findViewById(R.id.pagerIndicator);
		pageIndicator.setOnPageChangeListener(this);
		// This must come after the pager and indicator are found, because onNewIntent uses both.
		onNewIntent(getIntent());
	}
	  
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The view tree is released after destruction, then the garbage collector is asked to run.
		AppUtils.releaseViewTree(findViewById(android.R.id.content));
		System.gc();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		screenshotsName = intent.getData().getQueryParameter("pname");
		// parseInt throws if id or screenshots_count is missing or not numeric.
		startPage = Integer.parseInt(intent.getData().getQueryParameter("id"));
		screenshotsCount = Integer.parseInt(intent.getData().getQueryParameter("screenshots_count"));

		// Each new intent replaces the adapter, so the page count always matches the latest URI.
		viewPager.setAdapter(new ScreenshotsPagerAdapter(this, screenshotsCount));
		viewPager.setCurrentItem(startPage);
		pageIndicator.setViewPager(viewPager);
		// startPage is passed to the indicator's setCurrentItem, so it selects the starting page.
		pageIndicator.setCurrentItem(startPage);
	}

	/**
	 * Scroll callbacks are required by the listener interface but do nothing here.
	 */
	@Override
	public final void onPageScrollStateChanged(int state) {
	}

	@Override
	public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public final void onPageSelected(final int position) {
		// Each page change records a view named from the package name and the page shown.
		String pageName = "/screenshots/" + screenshotsName + "/" + position;
		com.google.android.apps.analytics.tracker.AnalyticsTracker.getInstance().trackPageView(pageName);
	}

}
