/*
 * Lists the friends of one user under a profile header built from the launching intent.
 * handleIntent stores userId and fills in the picture, name, bio and ribbon. buildRequest asks
 * users/friends.json for that id, and parseItems turns the JSON array into UserEntry objects.
 * onStart logs a page view with the id. The ribbon here comes from two boolean extras rather than
 * from a resource id.
 */
package com.torneza.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.torneza.R;
import com.torneza.adapters.BaseListAdapter;
import com.torneza.adapters.RelationshipUserListAdapter;
import com.torneza.model.UserEntry;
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

public class UserFriendsActivity extends AbstractListActivity {

	private String userId = null;

	/**
	 * handleIntent reads only keys with this class's own prefix, so the extras must be packed
	 * here.
	 */
	public static void start(Context context, String id, String username,
			String bio, String profileImageUrl, boolean isFriend, boolean isMe,
			int pictureMarginTop) {
		context.startActivity(new Intent(context, UserFriendsActivity.class)
						.putExtra("com.torneza.UserFriendsActivity.EXTRA_ID", id)
						.putExtra("com.torneza.UserFriendsActivity.EXTRA_USERNAME", username)
						.putExtra("com.torneza.UserFriendsActivity.EXTRA_BIO", bio)
						.putExtra("com.torneza.UserFriendsActivity.EXTRA_IS_FRIEND", isFriend)
						.putExtra("com.torneza.UserFriendsActivity.EXTRA_IS_ME", isMe)
						.putExtra("com.torneza.UserFriendsActivity.EXTRA_PROFILEIMAGE_URL", profileImageUrl)
						.putExtra("com.torneza.UserFriendsActivity.EXTRA_PICTURE_MARGIN_TOP", pictureMarginTop));
	}
	
	@Override
	public BaseListAdapter createAdapter(List items) {
		// An absent list is replaced by an empty one sized for 20 entries before the adapter is
		// created.
		if (items == null) {
			items = new ArrayList(20);
		}
		return new RelationshipUserListAdapter(this, items);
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
		// Here the pager indicator is set up in initViews rather than in handleIntent.
		TitlePageIndicator indicator = (TitlePageIndicator) findViewById(R.id.pagerIndicator);
		indicator.setTitleProvider(new UserFriendsPagerAdapter(this));
	}

	@Override
	public List parseItems(JSONArray items) {
		return UserEntry.fromJsonArray(items);
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The position is used unshifted, and a null item is ignored instead of being passed to
		// UserActivity.openUser.
		UserEntry item = (UserEntry) controller.adapter.getItem(position);
		if (item != null) {
			UserActivity.openUser(item.getId(), this);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// If userId is still null, string concatenation makes the path end in the text null.
		com.google.android.apps.analytics.tracker.AnalyticsTracker.getInstance().trackPageView("/userfriends/"+userId);
	}

	@Override
	public void handleIntent(Intent intent) {
		
		// Without extras a toast is shown and the activity finishes, leaving userId null and the
		// header unfilled.
		if (intent == null || intent.getExtras() == null) {
			Toast.makeText(this, "Request failed", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}

		userId = intent.getStringExtra("com.torneza.UserFriendsActivity.EXTRA_ID");
		
		// picture
		Message msg = handler.obtainMessage(MSG_PICTURE);
		msg.arg1 = intent.getIntExtra("com.torneza.UserFriendsActivity.EXTRA_PICTURE_MARGIN_TOP", 0);
		String profileImageUrl = intent.getStringExtra("com.torneza.UserFriendsActivity.EXTRA_PROFILEIMAGE_URL");
		if (profileImageUrl != null) {
			profileImageUrl = AppUtils.toLargeImageUrl(profileImageUrl);
			// The metrics are read only when there is a picture, since the density only scales its
			// scroll offset.
			getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
			Bitmap bm = ImageLoader.loadBitmap(profileImageUrl, msg);
			if (bm != null) {
				ImageView image = (ImageView) findViewById(R.id.imagePicture);
				AppUtils.setProfileBarImage(image, bm, this);
				// For example, a margin of 10 at density 3 scrolls the picture by 30 pixels.
				// Nothing is scrolled when loadBitmap returns null.
				image.scrollTo(0, (int) (msg.arg1 * displayMetrics.density));
			}
		}
		
		// username
		TextView textUsername = (TextView) findViewById(R.id.textUsername);
		textUsername.setText(intent.getStringExtra("com.torneza.UserFriendsActivity.EXTRA_USERNAME"));
		
		// bio
		TextView textBio = (TextView) findViewById(R.id.textBio);
		textBio.setText(intent.getStringExtra("com.torneza.UserFriendsActivity.EXTRA_BIO"));

		// ribbon
		ImageView imageRibbon = (ImageView) findViewById(R.id.ribbon);
		// The is-me flag is checked first, so a user who is both gets the you ribbon. With neither
		// flag the ribbon is hidden but keeps its layout space.
		if (intent.getBooleanExtra("com.torneza.UserFriendsActivity.EXTRA_IS_ME", false)) {
			imageRibbon.setImageResource(R.drawable.ribbon_you);
			imageRibbon.setVisibility(View.VISIBLE);
		} else if (intent.getBooleanExtra("com.torneza.UserFriendsActivity.EXTRA_IS_FRIEND", false)) {
			imageRibbon.setImageResource(R.drawable.ribbon_friend);
			imageRibbon.setVisibility(View.VISIBLE);
		} else {
			imageRibbon.setVisibility(View.INVISIBLE);
		}
	}
	
	DisplayMetrics displayMetrics = new DisplayMetrics();
	private static final int MSG_PICTURE = 11;
	/**
	 * Created with this activity when it is constructed. handleIntent obtains its picture
	 * messages, with what MSG_PICTURE, from it.
	 */
	private Handler handler = new ImageHandler(this);

	@Override
	public ApiRequest buildRequest() {
		// The parameters are added to the path request before build, and the device id and model
		// go with the user id.
		return new ApiPathRequest(HttpMethod.GET, "users/friends.json").addParam("imei",
				AppUtils.getDeviceId(this)).addParam("model", Build.MODEL).addParam("id", userId).build();
	}

	@Override
	public void onPageHeader(JSONObject response) {}

}
