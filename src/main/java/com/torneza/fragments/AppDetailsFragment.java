/*
 * Fills the app details page from one JSON object. showApp runs from whichever comes last, bindApp
 * or onViewCreated, so the data may arrive before or after the view exists. showApp writes the
 * texts, then requests the icon, up to two screenshots, the video thumbnail and one picture per
 * user through ImageLoader. Each request carries a message from imageHandler; a bitmap returned at
 * once is used immediately, otherwise the message is left with the loader. onClick tells
 * screenshots, the video and user rows apart by view identity, id and tag.
 */
package com.torneza.fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.torneza.R;
import com.torneza.activities.ScreenshotsActivity;
import com.torneza.activities.UserActivity;
import com.torneza.utils.ImageLoader;
import com.torneza.widgets.StarBar;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Details page of AppActivity: icon, title, developer, rating, price, downloads, two screenshots,
 * the video thumbnail, the users who have the app and the description, all from the "app" object
 * of apps/show.json. Images arrive through ImageLoadHandler.
 */
public final class AppDetailsFragment extends Fragment implements View.OnClickListener {

	ImageView iconView;
	ImageView screenshot1View;
	ImageView screenshot2View;
	ImageView videoThumbView;
	ViewGroup usersSection;

	/**
	 * Created with this fragment as its target.
	 */
	private final ImageLoadHandler imageHandler = new ImageLoadHandler(this);
	private JSONObject app;
	private String packageName;
	/**
	 * The total passed to ScreenshotsActivity; it can exceed the number of screenshot URLs sent.
	 */
	private int screenshotsCount;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_app_details, container, false);
		iconView = (ImageView) view.findViewById(R.id.imageAppIcon);
		screenshot1View = (ImageView) view.findViewById(R.id.screenshot1);
		screenshot2View = (ImageView) view.findViewById(R.id.screenshot2);
		videoThumbView = (ImageView) view.findViewById(R.id.videoThumb);
		usersSection = (ViewGroup) view.findViewById(R.id.usersSection);
		screenshot1View.setOnClickListener(this);
		screenshot2View.setOnClickListener(this);
		view.findViewById(R.id.appVideo).setOnClickListener(this);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The details may have arrived before the pager made this page.
		if (app != null) {
			showApp(view);
		}
	}

	/**
	 * Shows the app (now, or once the view exists) and returns its package name.
	 */
	public String bindApp(JSONObject app) {
		this.app = app;
		// null, not empty, when the key is absent; onClick passes that value to openScreenshots
		// unchanged.
		packageName = app.optString("package_name", null);
		// Without a view the data waits in app until onViewCreated shows it.
		if (getView() != null) {
			showApp(getView());
		}
		return packageName;
	}

	private void showApp(View view) {
		((TextView) view.findViewById(R.id.textAppName)).setText(app.optString("title"));
		((TextView) view.findViewById(R.id.textDevName)).setText(app.optString("creator"));
		((TextView) view.findViewById(R.id.textDescription)).setText(app.optString("description"));
		((StarBar) view.findViewById(R.id.starbar)).setRating((float) app.optDouble("rating", 0));

		// A missing or blank price shows the free label; otherwise, for example, "0.99 eur" is
		// shown as "0.99 EUR".
		String price = app.optString("price").trim();
		TextView priceView = (TextView) view.findViewById(R.id.textAppPrice);
		if (price.length() == 0) {
			priceView.setText(R.string.big_free);
		} else {
			priceView.setText(price.toUpperCase());
		}
		String downloads = app.optString("downloads");
		TextView downloadsView = (TextView) view.findViewById(R.id.textDownloads);
		// optString turns a JSON null into the text "null", so that text is treated like an empty
		// value.
		if (downloads.length() == 0 || downloads.equalsIgnoreCase("null")) {
			downloadsView.setText("N/A");
		} else {
			downloadsView.setText(getString(R.string.downloads_format, downloads));
		}

		// icon
		Bitmap bitmap = ImageLoader.loadBitmap(app.optString("icon"), imageHandler.obtainMessage(0));
		if (bitmap != null) {
			iconView.setImageBitmap(bitmap);
		}

		// screenshots: a missing one is reported as failed, so the view hides
		JSONArray screenshots = app.optJSONArray("screenshots");
		int available = screenshots == null ? 0 : screenshots.length();
		// Falls back to the number of URLs; for example, two URLs and no screenshots_count give 2.
		screenshotsCount = app.optInt("screenshots_count", available);
		for (int i = 1; i <= 2; i++) {
			bitmap = null;
			if (i <= available) {
				// Example with one URL: for i=1 the load is tried and a bitmap returned at once is
				// sent on. For i=2, i > available, so a message with a null bitmap is sent for
				// that slot.
				bitmap = ImageLoader.loadBitmap(screenshots.optString(i - 1), imageHandler.obtainMessage(1, i, 0));
			}
			if (bitmap != null || i > available) {
				imageHandler.obtainMessage(1, i, 0, bitmap).sendToTarget();
			}
		}

		// video
		View videoView = view.findViewById(R.id.appVideo);
		// The thumbnail is requested only when a video URL exists; without one the whole video
		// view is hidden.
		if (app.optString("video").length() == 0) {
			videoView.setVisibility(View.GONE);
		} else {
			bitmap = ImageLoader.loadBitmap(app.optString("video_thumbnail"), imageHandler.obtainMessage(2));
			if (bitmap != null) {
				imageHandler.obtainMessage(2, bitmap).sendToTarget();
			}
		}

		// users who have the app
		usersSection.removeAllViews();
		// The section was emptied just above, so binding again rebuilds the rows instead of adding
		// duplicates.
		JSONArray users = app.optJSONArray("users_list");
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		for (int i = 0; users != null && i < users.length(); i++) {
			JSONObject user = users.optJSONObject(i);
			if (user == null) {
				continue;
			}
			View userView = inflater.inflate(R.layout.listitem_installed_user, usersSection, false);
			// The user id stored as the tag is what onClick uses to recognise a user row.
			userView.setTag(user.optString("id"));
			userView.setOnClickListener(this);
			usersSection.addView(userView);
			// arg1 is the index of the row just added, e.g. 0 for the first user, so the message
			// is tied to that row.
			bitmap = ImageLoader.loadBitmap(user.optString("picture"), imageHandler.obtainMessage(23, usersSection.getChildCount() - 1, 0));
			ImageView icon = (ImageView) userView.findViewById(R.id.imageIcon);
			if (bitmap != null) {
				icon.setImageBitmap(bitmap);
			} else {
				icon.setImageResource(R.drawable.loading_small);
			}
		}
		usersSection.setVisibility(usersSection.getChildCount() > 0 ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onClick(View view) {
		// Clicks do nothing until data is bound.
		if (app == null) {
			return;
		}
		if (view == screenshot1View || view == screenshot2View) {
			// Index 0 or 1 picks which screenshot opens first.
			ScreenshotsActivity.openScreenshots(packageName, view == screenshot1View ? 0 : 1, screenshotsCount, getActivity());
		} else if (view.getId() == R.id.appVideo) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(app.optString("video"))));
		} else if (view.getTag() instanceof String) {
			UserActivity.openUser((String) view.getTag(), getActivity());
		}
	}
}
