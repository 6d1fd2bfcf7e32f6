/*
 * Binds Comment objects to listitem_wall rows for a discussion list. getView reuses the view
 * finder stored in a recycled row's tag and fills in the name, app and comment text. It then
 * labels the row as a reply or a topic by whether replyTo is set. The app icon and user picture
 * are fetched through ImageLoader with a message from the shared ImageLoadHandler, and a
 * placeholder is shown when no bitmap comes back.
 */
package com.torneza.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.torneza.R;
import com.torneza.model.Comment;
import com.torneza.utils.AppUtils;
import com.torneza.utils.ImageLoader;

import java.util.List;

public final class DiscussAdapter extends BaseListAdapter implements OnClickListener {

	/**
	 * One handler serves all rows. Each image request gets a message for its target view and its
	 * placeholder resource.
	 */
	private final ImageLoadHandler imageRequests = new ImageLoadHandler();


	public DiscussAdapter(Context context, List items) {
		super(context, items);
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {

		// get convert view
		ViewFinder holder;
		// A row is inflated only when no recycled one is given. Its holder is stored as the tag so
		// later calls can cast it back.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.listitem_wall, parent, false);
			holder = new ViewCache(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewFinder) convertView.getTag();
		}

		// unpack holder
		Comment data = (Comment) getItem(position);

		((TextView)holder.findChildView(R.id.textUsername)).setText("" + data.username);

		((TextView)holder.findChildView(R.id.textAppName)).setText(data.appTitle);
		((TextView)holder.findChildView(R.id.textComment)).setText(data.comment);


		// A recycled row keeps earlier state, so the bubble, colour and hidden right-hand date are
		// set again on every call.
		TextView text = (TextView)holder.findChildView(R.id.textChange);
		text.setBackgroundResource(R.drawable.pointing_bubble_comment);
		text.setTextColor(Color.BLACK);
		View textDate = holder.findChildView(R.id.textDate);
		textDate.setVisibility(View.INVISIBLE);
		TextView textDateLeft = (TextView)holder.findChildView(R.id.textDateLeft);
		TextView textRepliesCounter = (TextView)holder.findChildView(R.id.textRepliesCounter);


		// a comment with a parent is a reply
		if (data.replyTo != null) {
			// A non-null replyTo marks a reply, which shows no reply counter and only its
			// creation time.
			text.setText(R.string.action_type_reply);
			textRepliesCounter.setVisibility(View.GONE);
			textDateLeft.setText(AppUtils.formatTimeAgo(getContext(), data.created, false));
		} else {
			text.setText(R.string.action_type_topic);
			textRepliesCounter.setVisibility(View.VISIBLE);
			// A count above 0 is shown as a number, for example 3 shows 3. Zero or below shows a
			// plus sign.
			if (data.replyCount > 0) {
				textRepliesCounter.setText(data.replyCount+"");
			} else {
				textRepliesCounter.setText("+");
			}
			// updated must not be null. A time of 0 or below counts as never updated, so the
			// creation time is shown instead.
			if (data.updated.getTime() > 0) {
				textDateLeft.setText(getContext().getString(R.string.discuss_last_updated) + " " + AppUtils.formatTimeAgo(getContext(), data.updated, false));
			} else {
				textDateLeft.setText(AppUtils.formatTimeAgo(getContext(), data.created, false));
			}
		}


		ImageView appImage = (ImageView)holder.findChildView(R.id.imageAppIcon);
		// The message and the fallback use the same default app icon, so that icon shows whenever
		// loadBitmap returns null.
		Message msg = imageRequests.obtainImageMessage(appImage, android.R.drawable.sym_def_app_icon);
		Bitmap icon = ImageLoader.loadBitmap(data.icon, msg);
		if (icon == null) {
			appImage.setImageResource(android.R.drawable.sym_def_app_icon);
		} else {
			appImage.setImageBitmap(icon);
		}


		ImageView userImage = (ImageView)holder.findChildView(R.id.imageUserProfile);
		// Same pattern for the profile picture, with the small loading drawable as placeholder.
		msg = imageRequests.obtainImageMessage(userImage, R.drawable.loading_small);
		Bitmap image = ImageLoader.loadBitmap(data.userPicture, msg);
		if (image == null) {
			userImage.setImageResource(R.drawable.loading_small);
		} else {
			userImage.setImageBitmap(image);
		}


		return convertView;
	}


	@Override
	public final void onClick(View v) {
	}
}
