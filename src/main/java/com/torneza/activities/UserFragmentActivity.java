/*
 * Hosts a user's profile as a ViewPager of fragment pages under a header filled from the launching
 * intent. The extras use the same keys as UserAppsActivity, so both screens can be started with
 * the same data. onCreate reads the display metrics, sets the layout and loads the extras, and
 * only then wires the pager, its adapter and the title indicator. Selecting a page logs a page
 * view.
 */
package com.torneza.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.torneza.R;
import com.torneza.activities.tracked.TrackedFragmentActivity;
import com.torneza.utils.AppUtils;
import com.torneza.utils.ImageLoader;
import com.torneza.widgets.PositionListener;
import com.torneza.widgets.pager.TitlePageIndicator;

public class UserFragmentActivity extends TrackedFragmentActivity implements ViewPager.OnPageChangeListener, PositionListener {

	private ViewPager viewPager;
	private TitlePageIndicator titleIndicator;
	String userId = null;

	/**
	 * Unlike UserAppsActivity.start, no bookmarks extra is sent, and this screen reads none.
	 */
	public static void start(Context context, String id, String username,
			String bio, String profileImageUrl, final int ribbon,
			int pictureMarginTop) {
		context.startActivity(new Intent(context, UserFragmentActivity.class)
						.putExtra("com.torneza.UserAppsActivity.EXTRA_ID", id)
						.putExtra("com.torneza.UserAppsActivity.EXTRA_USERNAME", username)
						.putExtra("com.torneza.UserAppsActivity.EXTRA_BIO", bio)
						.putExtra("com.torneza.UserAppsActivity.EXTRA_RIBBON", ribbon)
						.putExtra("com.torneza.UserAppsActivity.EXTRA_PROFILEIMAGE_URL", profileImageUrl)
						.putExtra("com.torneza.UserAppsActivity.EXTRA_PICTURE_MARGIN_TOP", pictureMarginTop));
	}
	
	
	private void loadExtras(Intent intent) {
		
		// Missing extras show a toast and finish the activity. userId then stays null and the
		// header is left empty.
		if (intent == null || intent.getExtras() == null) {
			Toast.makeText(this, "Request failed", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}

		userId = intent.getStringExtra("com.torneza.UserAppsActivity.EXTRA_ID");
		
		// picture
		Message msg = handler.obtainMessage(MSG_PICTURE);
		msg.arg1 = intent.getIntExtra("com.torneza.UserAppsActivity.EXTRA_PICTURE_MARGIN_TOP", 0);
		String profileImageUrl = intent.getStringExtra("com.torneza.UserAppsActivity.EXTRA_PROFILEIMAGE_URL");
		// The picture is shown at once only when loadBitmap returns a bitmap. The scroll
		// multiplies the margin in arg1 by the density stored in onCreate: 20 at density 2 gives
		// 40 pixels.
		if (profileImageUrl != null) {
			profileImageUrl = AppUtils.toLargeImageUrl(profileImageUrl);
			Bitmap bm = ImageLoader.loadBitmap(profileImageUrl, msg);
			if (bm != null) {
				ImageView image = (ImageView) findViewById(R.id.imagePicture);
				AppUtils.setProfileBarImage(image, bm, this);
				image.scrollTo(0, (int) (msg.arg1 * displayMetrics.density));
			}
		}
		
		// username
		TextView textUsername = (TextView) findViewById(R.id.textUsername);
		textUsername.setText(intent.getStringExtra("com.torneza.UserAppsActivity.EXTRA_USERNAME"));
		
		// bio
		TextView textBio = (TextView) findViewById(R.id.textBio);
		textBio.setText(intent.getStringExtra("com.torneza.UserAppsActivity.EXTRA_BIO"));

		// ribbon
		ImageView imageRibbon = (ImageView) findViewById(R.id.ribbon);
		int ribbonResId = intent.getIntExtra("com.torneza.UserAppsActivity.EXTRA_RIBBON", -1);
		if (ribbonResId > 0) {
			imageRibbon.setImageResource(ribbonResId);
			imageRibbon.setVisibility(View.VISIBLE);
		} else {
			imageRibbon.setVisibility(View.INVISIBLE);
		}
	}
	
	DisplayMetrics displayMetrics = new DisplayMetrics();
	static final int MSG_PICTURE = 11;
	/**
	 * Built with this activity at construction, so loadExtras can obtain messages from it as soon
	 * as onCreate calls onNewIntent.
	 */
	private Handler handler = new PictureHandler(this);
	
	@Override
	public void onPageSelected(int position) {
		// Only the first two positions are logged, and any further page sends no page view.
		switch(position) {
		case 0: com.google.android.apps.analytics.tracker.AnalyticsTracker.getInstance().trackPageView("/user/apps"); break;
		case 1: com.google.android.apps.analytics.tracker.AnalyticsTracker.getInstance().trackPageView("/user/games"); break;
		}
	}

	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		// Metrics must be read before onNewIntent below, because loadExtras scales the picture
		// offset by their density. The layout must also be set first, so that loadExtras can find
		// the header views.
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		setContentView(R.layout.activity_user_fragments);
		onNewIntent(getIntent());
		AppUtils.bindClickListeners(this);
		
		viewPager = (ViewPager) findViewById(R.id.viewpager);
		AppUtils.setDarkBackground(viewPager);
		viewPager.setPageMargin(4);
		viewPager.setAdapter(new UserFragmentPagerAdapter(this, getSupportFragmentManager()));
		titleIndicator = (TitlePageIndicator) findViewById(R.id.pagerIndicator);
		// The indicator, not this activity, is the pager's own listener, and this activity is
		// registered with the indicator instead.
		titleIndicator.setOnPageChangeListener(this);
		titleIndicator.setViewPager(viewPager);
		viewPager.setOnPageChangeListener(titleIndicator);
		
		AppUtils.bindClickListeners(this);
    }

    @Override
	protected void onNewIntent(Intent intent) {
    	super.onNewIntent(intent);
		// Reads the passed intent directly, so a new intent refreshes the header without replacing
		// the intent that getIntent returns.
		loadExtras(intent);
	}

	@Override
	public void onPageScrollStateChanged(int state) {}


	@Override
	public void onPageScrolled(int position, float offset, int offsetPixels) {}

	@Override
	public void onScrollPosition(int x, int y) {

		// back at the top of the first page: switch to the second page
		if (!isFinishing() && viewPager != null && viewPager.getAdapter().getCount() > 1) {
			if (viewPager.getCurrentItem() != 1) {
				if (x == 0 && y == 0) {
					viewPager.setCurrentItem(1);
				}
			}
		}
	}
}
