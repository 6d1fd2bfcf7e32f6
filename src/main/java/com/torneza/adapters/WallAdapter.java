/*
 * Binds Event entries to listitem_wall rows for a wall feed. getView first builds the time-ago
 * text, adding the event's admin area when the adapter was created with showLocation. It then
 * styles the row by event type, putting the time on the left for comments and replies and on the
 * right for the rest. It also fills the username with an optional avatar tag and loads the profile
 * and app images. The username and profile views are tagged with the event so onClick can open
 * that user.
 */
package com.torneza.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Message;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.torneza.R;
import com.torneza.activities.UserActivity;
import com.torneza.model.Event;
import com.torneza.utils.AppUtils;
import com.torneza.utils.ImageLoader;

import java.util.Date;
import java.util.List;

public final class WallAdapter extends BaseListAdapter implements OnClickListener {

	/**
	 * Set once in the constructor. When false, the location suffix is never added.
	 */
	private boolean showLocation;

	private final ImageLoadHandler imageRequests = new ImageLoadHandler();


    /**
     * Constructor
     *
     */
	public WallAdapter(Context context, List items, boolean showLocation) {
		super(context, items);
		this.showLocation = showLocation;
	}

	
	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {

		// get convert view
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.listitem_wall, parent, false);
			// The holder also gets this adapter, and is stored as the tag for reuse by recycled
			// rows.
			convertView.setTag(new UserCommentHolder(convertView, WallAdapter.this));
		}

		// unpack holder
		UserCommentHolder views = (UserCommentHolder) convertView.getTag();
		Event data = (Event) getItem(position);
		Spanned timeAgo;
		// The location is added only when enabled and the area is not blank, so an area of spaces
		// is skipped. The area is HTML-escaped before going into markup, so A&B becomes A&amp;B
		// and still renders as A&B.
		if (showLocation && data.adminArea !=  null && !"".equals(data.adminArea.trim())) {
		    timeAgo = Html.fromHtml(AppUtils.formatTimeAgo(getContext(), new Date(data.created * 1000L), true) + " in <b>" + TextUtils.htmlEncode(data.adminArea) + "</b>");
		} else {
		    // Without a location the text still goes through Html.fromHtml, so both branches yield
		    // a Spanned.
		    timeAgo = Html.fromHtml(AppUtils.formatTimeAgo(getContext(), new Date(data.created * 1000L), true));
		}
		
		TextView text = views.textComment;
		// eventType must not be null. It is trimmed, so " comment " still matches.
		String type = data.eventType.toLowerCase().trim();
		

		// Each branch sets both date views, since a recycled row keeps the previous state.
		// Comments and replies use the left date, the other types the right.
		if ("comment".equalsIgnoreCase(type)) {
			text.setText(data.comment);
			
			views.commentArea.setVisibility(View.VISIBLE);
			views.textChange.setText(R.string.action_type_topic);
			views.textRepliesCounter.setVisibility(View.VISIBLE);
			// A count above 0 shows the number, otherwise a plus sign.
			if (data.replyCount > 0) {
				views.textRepliesCounter.setText(data.replyCount+"");
			} else {
				views.textRepliesCounter.setText("+");
			}
			views.textChange.setTextColor(Color.BLACK);
			views.textChange.setBackgroundResource(R.drawable.pointing_bubble_comment);
			views.textDate.setVisibility(View.INVISIBLE);
			views.textDateLeft.setVisibility(View.VISIBLE);
			views.textDateLeft.setText(timeAgo);
			
		} else if ("reply".equalsIgnoreCase(type)) {
			text.setText(data.comment);
			
			views.commentArea.setVisibility(View.VISIBLE);
			views.textRepliesCounter.setVisibility(View.GONE);
			views.textChange.setText(R.string.action_type_reply);
			views.textChange.setTextColor(Color.BLACK);
			views.textChange.setBackgroundResource(R.drawable.pointing_bubble_reply);
			views.textDate.setVisibility(View.INVISIBLE);
			views.textDateLeft.setVisibility(View.VISIBLE);
			views.textDateLeft.setText(timeAgo);
			
		} else if ("friend_add".equalsIgnoreCase(type)) {
			views.commentArea.setVisibility(View.GONE);
			views.textChange.setText(R.string.action_type_friend_add);
			views.textChange.setTextColor(Color.WHITE);
			views.textChange.setBackgroundResource(R.drawable.pointing_bubble_added);
			views.textDateLeft.setVisibility(View.INVISIBLE);
			views.textDate.setVisibility(View.VISIBLE);
			views.textDate.setText(timeAgo);
			
		} else if ("installed".equalsIgnoreCase(type)) {
			views.commentArea.setVisibility(View.GONE);
			views.textChange.setText(R.string.action_type_installed);
			views.textChange.setTextColor(Color.WHITE);
			views.textChange.setBackgroundResource(R.drawable.pointing_bubble_installed);
			views.textDateLeft.setVisibility(View.INVISIBLE);
			views.textDate.setVisibility(View.VISIBLE);
			views.textDate.setText(timeAgo);
			
		} else if ("removed".equalsIgnoreCase(type)) {
			views.commentArea.setVisibility(View.GONE);
			views.textChange.setText(R.string.action_type_removed);
			views.textChange.setTextColor(Color.WHITE);
			views.textChange.setBackgroundResource(R.drawable.pointing_bubble_removed);
			views.textDateLeft.setVisibility(View.INVISIBLE);
			views.textDate.setVisibility(View.VISIBLE);
			views.textDate.setText(timeAgo);
			
		} else {
			// Another type: no label or bubble, and its own date on the right.
			text.setText("");
			// INVISIBLE keeps the comment area's space, unlike GONE in the other non-comment
			// branches.
			views.commentArea.setVisibility(View.INVISIBLE);
			views.textChange.setText("");
			// Resource 0 removes the bubble background.
			views.textChange.setBackgroundResource(0);
			views.textDateLeft.setVisibility(View.INVISIBLE);
			views.textDate.setVisibility(View.VISIBLE);
			views.textDate.setText(timeAgo);
		}
		
		
		
		
		// Both views carry the event so onClick can read its userId.
		views.textUsername.setTag(data);
		views.imageUserProfile.setTag(data);
		
		// username, with the avatar tag when flagged
		if (data.avatar) {
		    // The username is escaped before the markup so characters such as < show as typed. The
		    // avatar tag follows in a smaller, coloured font.
		    views.textUsername.setText(Html.fromHtml(TextUtils.htmlEncode(data.username) + " <small><small><font color='#f856aa'>" + getContext().getString(R.string.tag_avatar) + "</font></small></small>"), TextView.BufferType.SPANNABLE);
		} else {
		    // No avatar flag means plain text with no tag.
		    views.textUsername.setText(data.username);
		}
		
		// user profile image
		Message msg = imageRequests.obtainImageMessage(views.imageUserProfile, R.drawable.loading_small);
		Bitmap image = ImageLoader.loadBitmap(data.userPicture, msg);
		if (image == null) {
			views.imageUserProfile.setImageResource(R.drawable.loading_small);
		} else {
			views.imageUserProfile.setImageBitmap(image);
		}

		views.textAppName.setText(data.appTitle);
		ImageView appImage = views.imageAppIcon;
		// The default app icon serves as both the message's placeholder and the fallback.
		msg = imageRequests.obtainImageMessage(appImage, android.R.drawable.sym_def_app_icon);
		Bitmap icon = ImageLoader.loadBitmap(data.icon, msg);
		if (icon == null) {
			appImage.setImageResource(android.R.drawable.sym_def_app_icon);
		} else {
			appImage.setImageBitmap(icon);
		}
		
		return convertView;
	}

	@Override
	public final void onClick(View v) {
	    // The tag is read before the id is checked. Only the profile image id leads to an action.
	    Event data = (Event) v.getTag();
	    switch (v.getId()) {
	        case R.id.imageUserProfile:
	            // Opens the event's user and logs a HeadClick event named after this class.
	            UserActivity.openUser(data.userId, getContext());
                logEvent("HeadClick", getClass().getName(), "");
	            break;
	            
	        default:
	            break;
	    }
	}

}
