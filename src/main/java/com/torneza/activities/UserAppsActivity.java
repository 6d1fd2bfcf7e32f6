/*
 * Shows a list of one user's apps or bookmarks under a header whose picture, name, bio and ribbon
 * come from the launching intent. handleIntent reads the extras into userId, showBookmarks and the
 * ribbon flags. buildRequest uses userId and showBookmarks to choose the endpoint, and parseItems
 * keeps the entries that AppEntry.filterAvailable lets through for filterInstalled. A click passes
 * the entry's package name to AppActivity.openApp, and any API error closes the screen.
 */
package com.torneza.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.torneza.R;
import com.torneza.adapters.AppListAdapter;
import com.torneza.adapters.BaseListAdapter;
import com.torneza.model.AppEntry;
import com.torneza.utils.ApiError;
import com.torneza.utils.ApiRequest;
import com.torneza.utils.ApiPathRequest;
import com.torneza.utils.AppUtils;
import com.torneza.utils.HttpMethod;
import com.torneza.utils.ImageLoader;
import com.torneza.widgets.AbstractListActivity;
import com.torneza.widgets.pager.TitlePageIndicator;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserAppsActivity extends AbstractListActivity {

	private String userId = null;

	/**
	 * Packs the profile data into extras under this class's keys. The bookmarks extra is always
	 * true here, so screens started this way request bookmarks.
	 */
	public static void start(Context context, String id, String username,
			String bio, String profileImageUrl, final int ribbon,
			int pictureMarginTop) {
		context.startActivity(new Intent(context, UserAppsActivity.class)
						.putExtra("com.torneza.UserAppsActivity.EXTRA_ID", id)
						.putExtra("com.torneza.UserAppsActivity.EXTRA_BOOKMARKS", true)
						.putExtra("com.torneza.UserAppsActivity.EXTRA_USERNAME", username)
						.putExtra("com.torneza.UserAppsActivity.EXTRA_BIO", bio)
						.putExtra("com.torneza.UserAppsActivity.EXTRA_RIBBON", ribbon)
						.putExtra("com.torneza.UserAppsActivity.EXTRA_PROFILEIMAGE_URL", profileImageUrl)
						.putExtra("com.torneza.UserAppsActivity.EXTRA_PICTURE_MARGIN_TOP", pictureMarginTop));
	}
	
	@Override
	public BaseListAdapter createAdapter(List items) {
		// A null list becomes an empty one with room for 20 entries, so the adapter always
		// receives a list.
		if (items == null) {
			items = new ArrayList(20);
		}
		return new AppListAdapter(this, items);
	}

	@Override
	public int getLayoutId() {
		return R.layout.activity_user_sublist;
	}
	
	@Override
	protected void initViews() {
		super.initViews();
		AppUtils.setStripedBackground(findViewById(R.id.loading_layout), getResources().getColor(android.R.color.background_dark));
		AppUtils.setStripedBackground(getListView(), getResources().getColor(android.R.color.background_dark));
	}

	@Override
	public List parseItems(JSONArray items) {
		return AppEntry.filterAvailable(this, filterInstalled, items);
	}
	
	/**
	 * Starts true, and it selects both the parse filter and the initial checkbox image in the
	 * header.
	 */
	boolean filterInstalled = true;

	/**
	 * Read from the intent in handleIntent and false when the extra is absent. It picks the
	 * endpoint in buildRequest and the path prefix in onStart.
	 */
	boolean showBookmarks;
	
	@Override
	public boolean showRetryButton() {
		return false;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// the list has a header view, so positions are shifted by one
		AppEntry item = (AppEntry) controller.adapter.getItem(position - 1);
		if (item != null) {
			AppActivity.openApp(item.packageName, this);
		}
	}

	@Override
	public String getEmptyText() {
		return getString(R.string.empty_list);
	}

	/**
	 * Both flags come from the ribbon resource id in handleIntent. At most one of them is true,
	 * since that id is compared with two different drawables.
	 */
	private boolean isAvatar = false;
	private boolean isFriend = false;

	@Override
	protected void onStart() {
		super.onStart();
		// The path depends on the list kind and on the ribbon flags. isAvatar and isFriend are
		// only set from a positive ribbon extra in handleIntent, so they stay false when no ribbon
		// is sent.
		if(showBookmarks)
		{
			if(isAvatar)
				com.google.android.apps.analytics.tracker.AnalyticsTracker.getInstance().trackPageView("/userbookmarks/avatar/"+userId);
			else if(isFriend)
				com.google.android.apps.analytics.tracker.AnalyticsTracker.getInstance().trackPageView("/userbookmarks/friend/"+userId);
			else
				com.google.android.apps.analytics.tracker.AnalyticsTracker.getInstance().trackPageView("/userbookmarks/"+userId);
		}
		else
		{
			if(isAvatar)
				com.google.android.apps.analytics.tracker.AnalyticsTracker.getInstance().trackPageView("/userapps/avatar/"+userId);
			else if(isFriend)
				com.google.android.apps.analytics.tracker.AnalyticsTracker.getInstance().trackPageView("/userapps/friend/"+userId);
			else
				com.google.android.apps.analytics.tracker.AnalyticsTracker.getInstance().trackPageView("/userapps/"+userId);
		}
	}

	@Override
	public void handleIntent(Intent intent) {
		
		// Without extras there is no user id to load, so the screen shows a toast and finishes
		// with the header unfilled.
		if (intent == null || intent.getExtras() == null) {
			Toast.makeText(this, "Request failed", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}

		userId = intent.getStringExtra("com.torneza.UserAppsActivity.EXTRA_ID");
		showBookmarks = intent.getBooleanExtra("com.torneza.UserAppsActivity.EXTRA_BOOKMARKS", false);

		TitlePageIndicator indicator = (TitlePageIndicator) findViewById(R.id.pagerIndicator);
		indicator.setTitleProvider(new UserAppsPagerAdapter(this));
		
		// picture
		Message msg = handler.obtainMessage(MSG_PICTURE);
		msg.arg1 = intent.getIntExtra("com.torneza.UserAppsActivity.EXTRA_PICTURE_MARGIN_TOP", 0);
		String profileImageUrl = intent.getStringExtra("com.torneza.UserAppsActivity.EXTRA_PROFILEIMAGE_URL");
		if (profileImageUrl != null) {
			profileImageUrl = AppUtils.toLargeImageUrl(profileImageUrl);
			// Fills displayMetrics so that its density is current before it scales the margin
			// below.
			getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
			Bitmap bm = ImageLoader.loadBitmap(profileImageUrl, msg);
			if (bm != null) {
				ImageView image = (ImageView) findViewById(R.id.imagePicture);
				AppUtils.setProfileBarImage(image, bm, this);
				// The margin is scaled by the density, so a margin of 20 at density 1.5 scrolls
				// the image content by 30 pixels.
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
		// -1 is the default when the extra is missing, so a missing ribbon is hidden just like any
		// other non-positive id.
		int ribbonResId = intent.getIntExtra("com.torneza.UserAppsActivity.EXTRA_RIBBON", -1);
		if (ribbonResId > 0) {
			isAvatar = ribbonResId == R.drawable.ribbon_avatar;
			isFriend = ribbonResId == R.drawable.ribbon_friend;
			imageRibbon.setImageResource(ribbonResId);
			imageRibbon.setVisibility(View.VISIBLE);
		} else {
			imageRibbon.setVisibility(View.INVISIBLE);
		}
		
		// only from installed button
		LinearLayout v = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.list_header_filter_already_installed, null);
		ImageView checkbox = (ImageView) v.findViewById(R.id.checkbox);
		// The checkbox image is chosen once, here, from filterInstalled. Clicks on the header row
		// go to UserAppsCheckboxClickListener.
		if (filterInstalled) {
			checkbox.setImageResource(R.drawable.btn_check_off);
		} else {
			checkbox.setImageResource(R.drawable.btn_check_on);
		}
		v.setOnClickListener(new UserAppsCheckboxClickListener(this));
		// The false flag makes the header row non-selectable in the ListView.
		getListView().addHeaderView(v, null, false);
	}
	
	DisplayMetrics displayMetrics = new DisplayMetrics();
	static final int MSG_PICTURE = 11;
	/**
	 * Created with this activity when the instance is constructed. Messages obtained from it with
	 * what MSG_PICTURE are passed to ImageLoader.loadBitmap.
	 */
	private Handler handler = new UserAppsPictureHandler(this);

	@Override
	public void onError(ApiError error) {
		finish();
	}

	@Override
	public ApiRequest buildRequest() {
		// The path depends on showBookmarks. The user id is sent twice, as id and as uid, along
		// with the device id and the model.
		ApiRequest request = new ApiPathRequest(HttpMethod.GET, showBookmarks ? "users/bookmarks.json" :"users/apps.json").build();
		request.addParam("imei", AppUtils.getDeviceId(this));
		request.addParam("model", Build.MODEL);
		request.addParam("id", userId);
		request.addParam("uid", userId);
		return request;
	}

	@Override
	public void onPageHeader(JSONObject response) {}

}
