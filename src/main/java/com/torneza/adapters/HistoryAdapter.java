/*
 * Binds FeedEvent entries to listitem_history rows and drives a per-event action menu. getView
 * styles each row by event type, loads the app icon, formats the creation time and shows a mask
 * over hidden events. The action button carries its event as a tag. onClick reads the clicked
 * view's tag to open an app or user, or to build a menu whose listener depends on whether the
 * event is hidden.
 */
package com.torneza.adapters;

import android.app.AlertDialog;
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
import com.torneza.activities.AppActivity;
import com.torneza.activities.UserActivity;
import com.torneza.model.FeedEvent;
import com.torneza.utils.AppUtils;
import com.torneza.utils.ImageLoader;

import java.util.Date;
import java.util.List;

public final class HistoryAdapter extends BaseListAdapter implements OnClickListener {

	private final ImageLoadHandler imageRequests = new ImageLoadHandler();

	private AlertDialog dialog;

	public HistoryAdapter(Context context, List items) {
		super(context, items);

		dialog = new AlertDialog.Builder(context).create();
	}

	
	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {

		// get convert view
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.listitem_history, parent, false);
			// The holder is built with this adapter as well as the row, and stored as the tag so
			// recycled rows reuse it.
			convertView.setTag(new CommentHolder(convertView, HistoryAdapter.this));
		}

		// unpack holder
		CommentHolder views = (CommentHolder) convertView.getTag();

		FeedEvent data = (FeedEvent) getItem(position);

		// Lets onClick find which row's event the button belongs to.
		views.buttonAction.setTag(data);
		
		
		TextView text = views.textComment;
		// eventType must not be null. Matching ignores case, for example INSTALLED is treated as
		// installed.
		String type = data.eventType.toLowerCase();
		

		// Each branch sets every view it uses, because a recycled row keeps the previous row's
		// visibility and colours.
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
			views.textChange.setVisibility(View.VISIBLE);
			views.buttonAction.setVisibility(View.GONE);
			
		} else if ("reply".equalsIgnoreCase(type)) {
			text.setText(data.comment);
			
			views.commentArea.setVisibility(View.VISIBLE);
			views.textRepliesCounter.setVisibility(View.GONE);
			views.textChange.setText(R.string.action_type_reply);
			views.textChange.setTextColor(Color.BLACK);
			views.textChange.setBackgroundResource(R.drawable.pointing_bubble_reply);
			views.textChange.setVisibility(View.VISIBLE);
			views.buttonAction.setVisibility(View.GONE);
			
		} else if ("friend_add".equalsIgnoreCase(type)) {
			// Events without comment text hide the comment area and use white text on a coloured
			// bubble.
			views.commentArea.setVisibility(View.GONE);
			views.textChange.setText(R.string.action_type_friend_add);
			views.textChange.setTextColor(Color.WHITE);
			views.textChange.setBackgroundResource(R.drawable.pointing_bubble_added);
			views.textChange.setVisibility(View.VISIBLE);
			views.buttonAction.setVisibility(View.GONE);
			
		} else if ("installed".equalsIgnoreCase(type)) {
			views.commentArea.setVisibility(View.GONE);
			views.textChange.setText(R.string.action_type_installed);
			views.textChange.setTextColor(Color.WHITE);
			views.textChange.setBackgroundResource(R.drawable.pointing_bubble_installed);
			views.textChange.setVisibility(View.VISIBLE);
			// Only installed, removed and updated rows show the action button.
			views.buttonAction.setVisibility(View.VISIBLE);
			
		} else if ("removed".equalsIgnoreCase(type)) {
			views.commentArea.setVisibility(View.GONE);
			views.textChange.setText(R.string.action_type_removed);
			views.textChange.setTextColor(Color.WHITE);
			views.textChange.setBackgroundResource(R.drawable.pointing_bubble_removed);
			views.textChange.setVisibility(View.VISIBLE);
			views.buttonAction.setVisibility(View.VISIBLE);
			
		} else if ("updated".equalsIgnoreCase(type)) {
			views.commentArea.setVisibility(View.GONE);
			views.textChange.setText(R.string.action_type_updated);
			views.textChange.setTextColor(Color.WHITE);
			views.textChange.setBackgroundResource(R.drawable.pointing_bubble_updated);
			views.textChange.setVisibility(View.VISIBLE);
			views.buttonAction.setVisibility(View.VISIBLE);
			
		} else {
			// An unknown type hides the comment area, the label and the button.
			views.commentArea.setVisibility(View.GONE);
			views.textChange.setVisibility(View.GONE);
			views.buttonAction.setVisibility(View.GONE);
		}
		
		
		
		
		
		views.textAppName.setText(data.appTitle);

		ImageView appImage = views.imageAppIcon;
		// The fallback matches the message's default icon, so a null bitmap shows the default app
		// icon.
		Message msg = imageRequests.obtainImageMessage(appImage, android.R.drawable.sym_def_app_icon);
		Bitmap icon = ImageLoader.loadBitmap(data.icon, msg);
		if (icon == null) {
			appImage.setImageResource(android.R.drawable.sym_def_app_icon);
		} else {
			appImage.setImageBitmap(icon);
		}
		
		
		// createdAt is in seconds and Date wants milliseconds, for example 1500000000 becomes
		// 1500000000000. The L suffix makes the multiplication long.
		views.textDate.setText(AppUtils.formatTimeAgo(getContext(), new Date(data.createdAt * 1000L), true));
		
		View hiddenLayer = views.findChildView(R.id.hiddenMask);
		// INVISIBLE keeps the mask's space in the layout when the event is not hidden.
		hiddenLayer.setVisibility(data.hidden ? View.VISIBLE : View.INVISIBLE);
		
		
		return convertView;
	}


	@Override
	public final void onClick(View v) {
		
		FeedEvent data;
		
		// The username and profile picture expect a String user id as their tag. appComplex and
		// buttonAction expect a FeedEvent.
		switch (v.getId()) {
			case R.id.textUsername:
			case R.id.imageUserProfile:
				UserActivity.openUser((String)v.getTag(), getContext());
				logEvent("HeadClick", getClass().getName(), "");
				break;
			
			case R.id.appComplex:
				data = (FeedEvent) v.getTag();
				AppActivity.openApp(data.packageName, getContext());
				break;
				
			case R.id.buttonAction:
				data  = (FeedEvent) v.getTag();
				com.google.android.apps.analytics.tracker.AnalyticsTracker.getInstance().trackPageView("/myhistory/action");
				// Hidden events get the nohiding list with HistoryActionListener. Other events get
				// the hide list with ActionMenuListener.
				if (data.hidden) {
					CharSequence[] items = getContext().getResources().getTextArray(R.array.history_app_options_nohiding);
					// Launch and uninstall are appended only for an installed event with a
					// package, so they follow the array's own items.
					if (data.packageName != null && data.installed) {
						items = AppUtils.appendCharSequence(items, getContext().getString(R.string.menu_launch));
						items = AppUtils.appendCharSequence(items, getContext().getString(R.string.menu_uninstall));
					}
					// A new dialog titled with the app name is built for each click.
					new AlertDialog.Builder(getContext()).setTitle(data.appTitle).setItems(items, new HistoryActionListener(this, data)).create().show();
				} else {
					CharSequence[] items = getContext().getResources().getTextArray(R.array.history_app_options_hide);
					if (data.packageName != null && data.installed) {
						items = AppUtils.appendCharSequence(items, getContext().getString(R.string.menu_launch));
						items = AppUtils.appendCharSequence(items, getContext().getString(R.string.menu_uninstall));
					}
					new AlertDialog.Builder(getContext()).setTitle(data.appTitle).setItems(items, new ActionMenuListener(this, data)).create().show();
				}
				break;
		}
	}
}
