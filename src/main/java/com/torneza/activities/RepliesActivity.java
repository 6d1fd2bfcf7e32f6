/*
 * Shows one comment topic as a list header, with its replies as the list rows below it.
 * handleIntent takes comment_id from the data URI and hides the content; buildRequest fetches
 * topic.json for that id. onPageHeader then fills the header from the response and makes the
 * content visible again, while parseItems turns the reply array into Comment rows. Icons and
 * avatars are fetched through ImageLoader, each with a handler message tagged by its own request
 * code. Posting a reply requires an account of type 200; without one, a login dialog appears
 * instead.
 */
package com.torneza.activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.torneza.R;
import com.torneza.adapters.BaseListAdapter;
import com.torneza.adapters.ReplyListAdapter;
import com.torneza.model.Comment;
import com.torneza.model.Account;
import com.torneza.utils.ApiError;
import com.torneza.utils.ApiRequest;
import com.torneza.utils.ApiPathRequest;
import com.torneza.utils.AppUtils;
import com.torneza.utils.HttpMethod;
import com.torneza.utils.ImageLoader;
import com.torneza.widgets.AbstractListActivity;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RepliesActivity extends AbstractListActivity {

	View headerView;
	ImageView userPictureView;
	ImageView appIconView;
	
	String commentId = null;
	String packageName = null;
	String userId = null;
	
	/**
	 * Request codes become the what-values of messages given to ImageLoader, keeping the app icon
	 * (90) and the user picture (1) apart in RepliesImageHandler.
	 */
	private final int iconRequestCode = 90;
	private final int userPictureRequestCode = 1;
	private Handler handler = new RepliesImageHandler(this);
	EditText commentInput;
	private Button commentButton;


	public static void openReplies(final String commentId, final Context context) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("torneza://" + "replies" + "?comment_id=" + commentId))
				.setPackage(context.getPackageName());
		context.startActivity(intent);
	}

	@Override
	public final BaseListAdapter createAdapter(List items) {
		// A null list is replaced with an empty one, so the adapter always receives a list.
		if (items == null) items = new ArrayList<Comment>();
		return new ReplyListAdapter(this, items);
	}

	@Override
	public final List parseItems(JSONArray jsonArray) {
		final List<Comment> comments = new ArrayList<Comment>();
		for (int i = 0; i < jsonArray.length(); i++) {
			try {
				// An entry that fails to parse is skipped silently, and the remaining replies are
				// still added.
				comments.add(new Comment(this, jsonArray.getJSONObject(i)));
			} catch (Exception e) {}
		}
		return comments;
	}
	
	@Override
	public final void handleIntent(Intent intent) {
		// A null intent leaves commentId unchanged and the content visible.
		if (intent == null) return;
		final Uri intentUri = intent.getData();
		commentId = intentUri.getQueryParameter("comment_id");
		// Content stays hidden until the details arrive; onPageHeader shows it again.
		findViewById(R.id.layoutContent).setVisibility(View.INVISIBLE);
	}
	
	@Override
	public final void onError(ApiError error) {
		super.onError(error);
		
		// An error keeps the content hidden and shows the error layout in its place.
		findViewById(R.id.layoutContent).setVisibility(View.INVISIBLE);
		findViewById(R.id.layoutError).setVisibility(View.VISIBLE);
	}
	
	@Override
	public final void onPageHeader(JSONObject jsonObject) {
		// username, created and user_picture use the throwing getters, so if any is missing the
		// rest of the header stays unfilled; the finally block still reveals the content.
		try {
			((TextView) headerView.findViewById(R.id.textUsername)).setText(jsonObject.getString("username"));
			((TextView) headerView.findViewById(R.id.textComment)).setText(jsonObject.optString("comment", ""));
			((TextView) headerView.findViewById(R.id.textChange)).setText(R.string.action_type_topic);
			
			// replies
			final TextView repliesCounter = (TextView) headerView.findViewById(R.id.textRepliesCounter);
			// A positive count is shown as its number, while zero or a missing value shows "+".
			final int repliesCount = jsonObject.optInt("number_replies", 0);
			if (repliesCount > 0) {
				repliesCounter.setText(repliesCount + "");
			} else {
				repliesCounter.setText("+");
			}
			
			// date
			final TextView dateText = (TextView) headerView.findViewById(R.id.textDate);
			// The server gives seconds and Date expects milliseconds; for example, 60 becomes
			// 60000.
			final long created = jsonObject.getLong("created") * 1000;
			dateText.setText(AppUtils.formatTimeAgo(this, new Date(created), false));
			
			// no replies
			if (jsonObject.optInt("number_replies", 0) == 0)
				headerView.findViewById(R.id.textNoReply).setVisibility(View.VISIBLE);
			else
				headerView.findViewById(R.id.textNoReply).setVisibility(View.GONE);
			
			// other views
			((TextView) headerView.findViewById(R.id.textAppName)).setText(jsonObject.optString("title"));
			packageName = jsonObject.optString("package_name");
			userId = jsonObject.optString("user_id");
			Message m = handler.obtainMessage(iconRequestCode);
			String icon = jsonObject.optString("icon");
			// optString returns an empty string for a missing key, so a missing or short icon
			// (under 6 characters) falls back to the default icon URL built from the package name.
			if (icon == null || icon.length() < 6) {
				icon = AppUtils.getDefaultIconUrl(packageName, this);
			}
			// A null result means no bitmap was available right away, so the system default app
			// icon is shown for now.
			final Bitmap icBit = ImageLoader.loadBitmap(icon, m);
			if (icBit == null)
				appIconView.setImageResource(android.R.drawable.sym_def_app_icon);
			else
				appIconView.setImageBitmap(icBit);

			// profile picture
			m = handler.obtainMessage(userPictureRequestCode);
			Bitmap bitmap;
			bitmap = ImageLoader.loadBitmap(jsonObject.getString("user_picture"), m);
			if (bitmap == null)
				userPictureView.setImageResource(R.drawable.loading_small);
			else
				userPictureView.setImageBitmap(bitmap);
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			findViewById(R.id.layoutContent).setVisibility(View.VISIBLE);
		}
	}

	@Override
	public final ApiRequest buildRequest() {
		// The only parameter is commentId, which comes from the intent handled earlier.
		return new ApiPathRequest(HttpMethod.GET, "apps/comments/topic.json").addParam("comment_id", commentId).build();
	}

	
	@Override
	protected final void initViews() {
		super.initViews();

		// The header is inflated against the list for its layout params without being attached to
		// it, then added as a non-selectable header at position 0.
		headerView = LayoutInflater.from(this).inflate(R.layout.list_header_replies, getListView(), false);
		getListView().addHeaderView(headerView, null, false);
		headerView.findViewById(R.id.imageUserProfile).setOnClickListener(this);
		headerView.findViewById(R.id.appComplex).setOnClickListener(this);
		
		commentButton = (Button) findViewById(R.id.Button_Comment);
		commentButton.setOnClickListener(this);
		commentInput = (EditText) findViewById(R.id.Edit_Comment);

		// Both image views are inside the header, not the activity layout, so they are looked up
		// through headerView.
		userPictureView = (ImageView) headerView.findViewById(R.id.imageUserProfile);
		appIconView = (ImageView) headerView.findViewById(R.id.imageAppIcon);
		
		final int dark = getResources().getColor(android.R.color.background_dark);
		AppUtils.setStripedBackground(findViewById(R.id.layoutError), dark);
		AppUtils.setStripedBackground(findViewById(R.id.loading_layout), dark);
		AppUtils.bindClickListeners(this);
	}
	
	@Override
	public final int getLayoutId() {
		return R.layout.activity_replies;
	}
	
	@Override
	public void onClick(final View v) {
		switch (v.getId()) {
		case R.id.Button_Comment:
			Account account = Account.load(this);
			// A missing account, or any type other than 200, opens the login dialog and skips the
			// reply.
			if(account == null || account.getType() != 200) {
				AppUtils.showLoginDialog(this);
				break;
			}
			
			final String commentText = commentInput.getText().toString().trim();
			// Blank input after trimming does nothing; otherwise the reply task starts and an
			// event records the text's length.
			if (commentText.length() > 0) {
				new AddReplyTask(this).execute();
				trackEvent("Action", "reply", packageName, commentText.length());
			}
			break;
			
		case R.id.imageUserProfile:
			trackEvent("HeadClick", this.getClass().getName(), "", 1);
			// userId and packageName stay null until onPageHeader sets them, so header taps made
			// before then do nothing.
			if (userId != null) {
				UserActivity.openUser(userId, this);
			}
			break;
			
		case R.id.appComplex:
			if (packageName != null) {
				AppActivity.openApp(packageName, this);
			}
			break;
			
		default:
			super.onClick(v);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		ProgressDialog dialog;
		Dialog d;
		switch (id) {
			case 3:
				// Dialog id 3 is an indeterminate progress dialog that cannot be cancelled and
				// shows the "replying" text.
				d = dialog = new ProgressDialog(this);
				dialog.setMessage(getResources().getString(R.string.discuss_replying));
				dialog.setIndeterminate(true);
				dialog.setCancelable(false);
				break;
			default:
				d = super.onCreateDialog(id);
		}
		return d;
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Comment data;
		try {
			// The header takes position 0, so list position 1 maps to adapter item 0.
			data = (Comment) controller.adapter.getItem(position - 1);
			UserActivity.openUser(data.userId, this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// packageName is only set by onPageHeader, so on the first start the page name contains
		// "null" in that slot.
		String pageName = "/replies/" + packageName + "/" + commentId;
		com.google.android.apps.analytics.tracker.AnalyticsTracker.getInstance().trackPageView(pageName);
	}
}
