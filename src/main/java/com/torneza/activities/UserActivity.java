/*
 * Overrides WebContentActivity's setupViews, handleIntent, buildRequest and onContentLoaded to
 * show one user's profile from users/show.json: the reply becomes either an error text or the
 * header, ribbon, action button and three preview rows. Images load through ImageLoader with a
 * message prepared for UserImageHandler, whose arg1 carries the picture margin or a preview's
 * index in iconViews. The friendship code is the shared state: showSocialState draws it, and
 * resetFriendState, showFriendState and showRequestSentState change it without reloading.
 */
package com.torneza.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torneza.R;
import com.torneza.model.AppEntry;
import com.torneza.model.Account;
import com.torneza.model.UserEntry;
import com.torneza.utils.ApiRequest;
import com.torneza.utils.ApiPathRequest;
import com.torneza.utils.ApiResponse;
import com.torneza.utils.AppUtils;
import com.torneza.utils.HttpMethod;
import com.torneza.utils.ImageLoader;
import com.torneza.widgets.WebContentActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Profile of a user: picture, name, bio and ribbon, the friend action and message buttons, and
 * previews of the user's apps, bookmarks and friends that lead to the full lists.
 */
public class UserActivity extends WebContentActivity {

	/**
	 * Id that onCreateDialog turns into the remove-friend confirmation.
	 */
	static final int DIALOG_REMOVE_FRIEND = 1;

	// at most this many icons per preview
	private static final int PREVIEW_COUNT = 5;

	/**
	 * Filled from the reply in onContentLoaded; userId comes first from the intent's uid.
	 */
	String userId, username, bio, picture;
	// the id of the notification the profile was opened from (friend request), else null
	String notificationId;
	/**
	 * showSocialState picks the ribbon from these with hasAvatar first, then isSelf, then
	 * isFriend; isSelf also switches the button to profile editing.
	 */
	boolean hasAvatar, isSelf, isFriend;
	// 1 friends, 0 none, -1 request sent to this user, -2 request received from this user
	int friendship = 0;
	/**
	 * From the reply, default 0; passed in the picture message and to each sub-screen listener.
	 */
	private int pictureMarginTop = 0;

	View headerView;
	Button socialButton;
	TextView socialText;
	/**
	 * Preview icons in the order added; a message's arg1 indexes this list, so it is cleared
	 * whenever the rows are rebuilt.
	 */
	List<ImageView> iconViews = new ArrayList<ImageView>();
	/**
	 * Filled in setupViews; its density converts the 48 dp preview size to pixels.
	 */
	DisplayMetrics metrics = new DisplayMetrics();
	private Handler handler = new UserImageHandler(this);

	public static void openUser(final String userId, Context context) {
		if (userId != null && !userId.equals("") && context != null) {
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("torneza://user?uid=" + Uri.encode(userId)))
					.setClass(context, UserActivity.class));
		}
	}

	/**
	 * Back to no relation (0) with isFriend cleared, then the ribbon and button are redrawn.
	 */
	static void resetFriendState(UserActivity activity) {
		activity.friendship = 0;
		activity.isFriend = false;
		activity.showSocialState();
	}

	@Override
	protected final void setupViews() {
		setContentView(R.layout.activity_user);
		AppUtils.setDarkBackground(findViewById(android.R.id.content));
		AppUtils.setStripedBackground(findViewById(R.id.layoutLoading),
				getResources().getColor(android.R.color.background_dark));
		// Metrics must be read before any preview icon is added, since addPreviewIcon uses their
		// density.
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		headerView = findViewById(R.id.layoutHeader);
		socialButton = (Button) findViewById(R.id.buttonSocial);
		socialText = (TextView) findViewById(R.id.textSocial);
		findViewById(R.id.buttonMessage).setOnClickListener(new MessageClickListener(this));

		AppUtils.bindClickListeners(this);
	}

	@Override
	protected final void handleIntent(Intent intent) {
		Uri uri = intent.getData();
		// userId stays null when the intent has no data Uri or the Uri has no uid.
		userId = uri != null ? uri.getQueryParameter("uid") : null;
		notificationId = intent.getStringExtra("notification_id");
	}

	@Override
	protected final ApiRequest buildRequest() {
		return new ApiPathRequest(HttpMethod.GET, "users/show.json").addParam("uid", userId).build();
	}

	@Override
	protected final void onContentLoaded(ApiResponse response) throws JSONException {
		TextView errorText = (TextView) findViewById(R.id.layoutError);
		findViewById(R.id.layoutLoading).setVisibility(View.GONE);
		// A null response shows the network error text; any other non-200 reply shows the generic
		// error, or the body's message field when the body is JSON with one.
		if (response == null || response.getStatusCode() != 200) {
			String message = getString(response == null ? R.string.message_network_error : R.string.error_occured);
			if (response != null) {
				try {
					// optString keeps the fallback when there is no message field; a body that is
					// not JSON throws, is printed, and the fallback stays.
					message = new JSONObject(response.getBody()).optString("message", message);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			errorText.setText(message);
			errorText.setVisibility(View.VISIBLE);
			// a tap on the error closes the profile
			errorText.setOnClickListener(new CloseClickListener(this));
			findViewById(R.id.layoutContent).setVisibility(View.GONE);
			return;
		}

		JSONObject user = new JSONObject(response.getBody());
		// The reply's id replaces the intent's uid when present, so isSelf compares the server's
		// value.
		userId = user.optString("id", userId);
		username = user.optString("username");
		bio = user.optString("bio");
		// Default null, so a missing picture skips the image load below.
		picture = user.optString("picture", null);
		pictureMarginTop = user.optInt("picture_margin_top", 0);
		hasAvatar = user.optBoolean("avatar", false);
		friendship = user.optInt("friendship", 0);
		// Only code 1 counts as friends.
		isFriend = friendship == 1;
		Account account = Account.load(this);
		// No stored account or no id means not self.
		isSelf = account != null && userId != null && userId.equals(account.getId());

		((TextView) findViewById(R.id.textUsername)).setText(username);
		((TextView) findViewById(R.id.textBio)).setText(bio);

		// picture: what 0, arg1 = the margin in dp (see UserImageHandler)
		if (picture != null && picture.length() > 0) {
			Message msg = handler.obtainMessage(0, pictureMarginTop, 0);
			// When ImageLoader returns a bitmap at once, the same message is sent now with the
			// bitmap as obj.
			Bitmap bm = ImageLoader.loadBitmap(AppUtils.toLargeImageUrl(picture), msg);
			if (bm != null) {
				msg.obj = bm;
				msg.sendToTarget();
			}
		}

		showSocialState();

		// previews
		iconViews.clear();
		LinearLayout layoutApps = (LinearLayout) findViewById(R.id.layoutApps);
		layoutApps.removeAllViews();
		List apps = AppEntry.filterAvailable(this, true, user.optJSONArray("apps"));
		// At most PREVIEW_COUNT icons: 8 apps give 5 icons, while the title below shows
		// number_apps, or 8 when that field is absent.
		for (int i = 0; i < apps.size() && i < PREVIEW_COUNT; i++) {
			AppEntry app = (AppEntry) apps.get(i);
			addPreviewIcon(layoutApps, app.icon).setOnClickListener(new AppPreviewClickListener(this, app.packageName));
		}
		LinearLayout layoutBookmarks = (LinearLayout) findViewById(R.id.layoutBookmarks);
		layoutBookmarks.removeAllViews();
		List bookmarks = AppEntry.filterAvailable(this, true, user.optJSONArray("bookmarks"));
		for (int i = 0; i < bookmarks.size() && i < PREVIEW_COUNT; i++) {
			AppEntry app = (AppEntry) bookmarks.get(i);
			addPreviewIcon(layoutBookmarks, app.icon).setOnClickListener(new PreviewBookmarkClickListener(this, app.packageName));
		}
		LinearLayout layoutFriends = (LinearLayout) findViewById(R.id.layoutFriends);
		layoutFriends.removeAllViews();
		JSONArray friendItems = user.optJSONArray("friends");
		// A missing friends array becomes an empty one, so fromJsonArray always gets an array.
		List friends = UserEntry.fromJsonArray(friendItems != null ? friendItems : new JSONArray());
		// The limit counts added icons rather than positions, because separators add none; with a
		// separator at index 0, entries 1 to 5 fill the five slots.
		for (int i = 0; i < friends.size() && layoutFriends.getChildCount() < PREVIEW_COUNT; i++) {
			UserEntry friend = (UserEntry) friends.get(i);
			if (!friend.isSeparator()) {
				addPreviewIcon(layoutFriends, friend.picture).setOnClickListener(new UserHeadClickListener(this, friend.getId()));
			}
		}

		// section titles with counts; the sub-screens get the profile's picture margin
		((TextView) findViewById(R.id.textApps)).setText(getString(R.string.bigtitle_apps) + " (" + user.optInt("number_apps", apps.size()) + ")");
		((TextView) findViewById(R.id.textBookmarks)).setText(getString(R.string.bigtitle_bookmarks) + " (" + user.optInt("number_bookmarks", bookmarks.size()) + ")");
		((TextView) findViewById(R.id.textFriends)).setText(getString(R.string.bigtitle_friends) + " (" + user.optInt("number_friends", friends.size()) + ")");
		// Each title and More button gets its own listener carrying the picture margin.
		findViewById(R.id.textApps).setOnClickListener(new UserFragmentClickListener(this, pictureMarginTop));
		findViewById(R.id.buttonMoreApps).setOnClickListener(new MoreAppsClickListener(this, pictureMarginTop));
		findViewById(R.id.textBookmarks).setOnClickListener(new UserAppsClickListener(this, pictureMarginTop));
		findViewById(R.id.buttonMoreBookmarks).setOnClickListener(new MoreBookmarksClickListener(this, pictureMarginTop));
		findViewById(R.id.textFriends).setOnClickListener(new UserFriendsClickListener(this, pictureMarginTop));
		findViewById(R.id.buttonMoreFriends).setOnClickListener(new UserFriendsMoreClickListener(this, pictureMarginTop));
		// Runs after all three rows are filled, since it decides visibility from their child
		// counts.
		updateEmptyView();

		errorText.setVisibility(View.GONE);
		findViewById(R.id.layoutContent).setVisibility(View.VISIBLE);
	}

	/**
	 * Adds a preview image to the layout; its bitmap arrives as message what 1, arg1 = its index in
	 * iconViews.
	 */
	private ImageView addPreviewIcon(LinearLayout layout, String url) {
		// 48 dp in pixels, truncated: at density 1.5 this is 72 px. The 2 px margins are not
		// scaled.
		int size = (int) (48 * metrics.density);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
		params.setMargins(2, 2, 2, 2);
		ImageView view = new ImageView(this);
		view.setImageResource(R.drawable.loading_small);
		layout.addView(view, params);
		// arg1 is taken before the add, so it equals the new view's index in iconViews; the first
		// icon gets 0.
		Message msg = handler.obtainMessage(1, iconViews.size(), 0);
		iconViews.add(view);
		Bitmap bm = ImageLoader.loadBitmap(url, msg);
		// A bitmap returned at once replaces the loading drawable right away.
		if (bm != null) {
			view.setImageBitmap(bm);
		}
		return view;
	}

	/**
	 * Shows each preview section that has items, and the empty text when none has.
	 */
	void updateEmptyView() {
		int[] sections = { R.id.sectionApps, R.id.sectionBookmarks, R.id.sectionFriends };
		int[] layouts = { R.id.layoutApps, R.id.layoutBookmarks, R.id.layoutFriends };
		boolean empty = true;
		for (int i = 0; i < sections.length; i++) {
			boolean hasItems = ((LinearLayout) findViewById(layouts[i])).getChildCount() > 0;
			findViewById(sections[i]).setVisibility(hasItems ? View.VISIBLE : View.GONE);
			// empty ends true only when all three rows have no children.
			empty &= !hasItems;
		}
		findViewById(R.id.emptyListText).setVisibility(empty ? View.VISIBLE : View.GONE);
	}

	/**
	 * The ribbon and the action button follow the profile state: edit for oneself, else confirm,
	 * add or remove; a sent request shows a note instead of the button.
	 */
	private void showSocialState() {
		ImageView ribbon = (ImageView) findViewById(R.id.ribbon);
		// -1 means no ribbon; INVISIBLE hides it but keeps its space in the layout.
		int ribbonResId = hasAvatar ? R.drawable.ribbon_avatar : isSelf ? R.drawable.ribbon_you
				: isFriend ? R.drawable.ribbon_friend : -1;
		if (ribbonResId > 0) {
			ribbon.setImageResource(ribbonResId);
			ribbon.setVisibility(View.VISIBLE);
		} else {
			ribbon.setVisibility(View.INVISIBLE);
		}

		// Reset first so the note or hidden button from an earlier state does not remain.
		socialText.setText("");
		socialButton.setVisibility(View.VISIBLE);
		findViewById(R.id.buttonMessage).setVisibility(isSelf ? View.GONE : View.VISIBLE);
		if (isSelf) {
			socialButton.setText(R.string.pref_edit_profile_title);
			socialButton.setOnClickListener(new EditAccountClickListener(this));
			return;
		}
		socialButton.setOnClickListener(new UserActionClickListener(this));
		// -2 shows confirm, 0 add, 1 remove; any other code, such as -1 from showRequestSentState,
		// hides the button and shows the sent note.
		switch (friendship) {
			case -2:
				socialButton.setText(R.string.user_action_confirm);
				break;
			case 0:
				socialButton.setText(R.string.user_action_add);
				break;
			case 1:
				socialButton.setText(R.string.user_action_remove);
				break;
			default:
				socialButton.setVisibility(View.GONE);
				socialText.setText(R.string.user_action_request_sent);
				break;
		}
	}

	final void showFriendState() {
		// State is changed locally and redrawn; the profile is not reloaded.
		friendship = 1;
		isFriend = true;
		showSocialState();
	}

	final void showRequestSentState() {
		friendship = -1;
		showSocialState();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// back from editing one's own profile (EditAccountClickListener)
		if (requestCode == 0) {
			loadContent();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case DIALOG_REMOVE_FRIEND:
				// The positive button goes to RemoveFriendClickListener, the negative to
				// DismissClickListener.
				return new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert)
						.setMessage(R.string.my_friends_remove_question)
						.setPositiveButton(R.string.my_friends_remove_answer_yes, new RemoveFriendClickListener(this))
						.setNegativeButton(android.R.string.cancel, new DismissClickListener(this)).create();
		}
		return super.onCreateDialog(id);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Runs on every start, so each return to this screen counts as another page view; the path
		// is /user/ plus the id, e.g. /user/42.
		com.google.android.apps.analytics.tracker.AnalyticsTracker.getInstance().trackPageView("/user/" + userId);
	}
}
