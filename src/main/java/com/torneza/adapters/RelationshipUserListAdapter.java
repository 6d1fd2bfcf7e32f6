/*
 * Binds UserEntry items to list rows and handles taps on a row's action button according to the
 * relationship mode. getView takes the cached picture URL and starts the image load through
 * ImageLoadHandler. In FRIEND and FRIEND_REQUEST modes it also stores the entry on the action
 * button, with this adapter as the button's listener. onClick reads the entry back and opens the
 * friend action menu, the request answer menu or the user's page. Static helpers remove a user by
 * id and report whether the hosting activity is finishing.
 */
package com.torneza.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Message;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.torneza.R;
import com.torneza.activities.UserActivity;
import com.torneza.model.Relationship;
import com.torneza.model.Account;
import com.torneza.model.UserProfile;
import com.torneza.model.UserEntry;
import com.torneza.utils.ImageLoader;
import com.google.android.apps.analytics.tracker.AnalyticsTracker;

import java.util.List;
import java.util.ListIterator;

/**
 * Adapter for user profile rows. The relationship mode is fixed at construction and chooses both
 * the row layout and what a click does.
 */
public class RelationshipUserListAdapter extends BaseListAdapter implements View.OnClickListener {
	private static String TAG = RelationshipUserListAdapter.class.getName();
	
	private final Relationship mode;
	private final int layoutRes;
	/**
	 * One handler serves all rows; each image request gets its own message pointing at one row's
	 * ImageView.
	 */
	private final ImageLoadHandler messageHandler; 

	/**
	 * NORMAL mode, so getView wires no action button listener.
	 */
	public RelationshipUserListAdapter(Context context, List objects) {
		super(context, objects);
		mode = Relationship.NORMAL;
		messageHandler = new ImageLoadHandler();
		layoutRes = R.layout.listitem_user;
	}

	public RelationshipUserListAdapter(Context context, List objects, Relationship mode) {
		super(context, objects);
		this.mode = mode;
		messageHandler = new ImageLoadHandler();
		// Only FRIEND and FRIEND_REQUEST get the layout with an action button. getView looks up
		// layoutActionButton in just those modes, so this switch and the one in getView must list
		// the same cases.
		switch (mode) {
		case FRIEND:
		case FRIEND_REQUEST:
			layoutRes = R.layout.listitem_user_with_action_button;
			break;
		default:
			layoutRes = R.layout.listitem_user;
		}
	}

	// Removes the first user with the given id from the list and refreshes the view
	static void removeUser(RelationshipUserListAdapter adapter, String id) {
		ListIterator iterator = adapter.getItems().listIterator();
		while (iterator.hasNext()) {
			// Every item must be a UserEntry with a non-null id. Removal goes through the
			// iterator so the list is not changed behind the loop. Only the first match is
			// removed, and nothing is refreshed when no id matches.
			if (((UserEntry) iterator.next()).getId().equals(id)) {
				iterator.remove();
				adapter.notifyDataSetChanged();
				break;
			}
		}
	}

	/**
	 * Returns false for any context that is not an Activity.
	 */
	static boolean isActivityFinishing(RelationshipUserListAdapter adapter) {
		return adapter.getContext() instanceof Activity && ((Activity) adapter.getContext()).isFinishing();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewFinder holder;
		// A new row gets a ViewCache stored as its tag; a recycled row reuses the holder already
		// in its tag.
		if (convertView == null) {
			convertView = inflater.inflate(layoutRes, parent, false);
			holder = new ViewCache(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewFinder) convertView.getTag();
		}

		// Every item must be a UserEntry, or this cast throws ClassCastException.
		UserEntry profile = (UserEntry) getItem(position);

		ImageView imageUserImage = (ImageView) holder.findChildView(R.id.userImage);
		TextView textUserName = (TextView) holder.findChildView(R.id.username);
		TextView textUserBio = (TextView) holder.findChildView(R.id.userBio);

		// Rows are recycled, so each branch sets the visibility of the image and bio itself. A
		// separator row shows its summary in the bio field and has no picture, and no action button
		// where the layout has one, so it keeps no earlier user's tag and listener.
		View actionButton = holder.findChildView(R.id.layoutActionButton);
		if (actionButton != null)
			actionButton.setVisibility(profile.isSeparator() ? View.GONE : View.VISIBLE);
		if (profile.isSeparator()) {
			imageUserImage.setVisibility(View.GONE);
			textUserName.setText(profile.getDisplayName());
			textUserBio.setText(profile.getSummary());
			textUserBio.setVisibility(View.VISIBLE);
		} else {
			// Looks up the profile cache by id; a miss keeps the picture URL from the list data.
			UserProfile cachedProfile = UserProfile.getCachedProfile(getContext(), profile.getId());
			// Takes the cached picture URL when there is one. This changes the list item, so later
			// binds use it too.
			if(cachedProfile != null && cachedProfile.getPictureUrl() != null){
				profile.picture = cachedProfile.getPictureUrl();
			}
			
			// The message is tied to this row's image view. When loadBitmap returns null, the
			// placeholder shows instead.
			Message message = messageHandler.obtainImageMessage(imageUserImage, R.drawable.loading_small);
			Bitmap userImage = ImageLoader.loadBitmap(profile.picture, message);
			if (userImage != null) {
				imageUserImage.setImageBitmap(userImage);
			} else {
				imageUserImage.setImageResource(R.drawable.loading_small);
			}
			imageUserImage.setVisibility(View.VISIBLE);
			
			
			if(profile.hasAvatar()){
				// The username is HTML-escaped before it is joined with markup, so a name
				// containing < or & shows as text instead of being read as tags. The avatar label
				// from resources is not escaped.
				Spanned taggedUserName = Html.fromHtml(TextUtils.htmlEncode(profile.getUsername()) 
						+ " <small><small><font color='#f856aa'>"
						+ getContext().getString(R.string.tag_avatar) 
						+ "</font></small></small>");
				textUserName.setText(taggedUserName, TextView.BufferType.SPANNABLE);
			} else {
				textUserName.setText(profile.getUsername());
			}
			
			// A null, empty or whitespace-only bio hides the bio field.
			if (profile.getBio() == null || "".equals(profile.getBio().trim())) {
				textUserBio.setVisibility(View.GONE);
			} else {
				textUserBio.setText(profile.getBio());
				textUserBio.setVisibility(View.VISIBLE);
			}

			// The profile is stored on the button so onClick can read it back. Other modes add no
			// button listener.
			switch (mode) {
			case FRIEND:
				View friendActionButton = holder.findChildView(R.id.layoutActionButton);
				friendActionButton.setTag(profile);
				friendActionButton.setOnClickListener(this);
				break;
			case FRIEND_REQUEST:
				View friendRequestActionButton = holder.findChildView(R.id.layoutActionButton);
				friendRequestActionButton.setTag(profile);
				friendRequestActionButton.setOnClickListener(this);
				break;
			}
		}

		return convertView;
	}
	
	@Override
	public boolean isEnabled(int position) {
		UserEntry profile = (UserEntry) getItem(position);
		// Separator rows can never be clicked. A null item falls back to the base class rule.
		return profile != null && profile.isSeparator()? false : super.isEnabled(position);
	}

	@Override
	public void onClick(View v) {
		// Read on every click; after the first read, Account.load returns the instance it keeps in
		// memory.
		final Account account = Account.load(getContext());
		// Clicks do nothing unless an account is loaded.
		if(account == null) return;
		
		UserEntry tag = null;
		// If the tag is not a UserEntry, the click is dropped.
		try {
			tag = (UserEntry) v.getTag();
		} catch(Exception ex){
			ex.printStackTrace();
			return;
		}
		
		switch (mode) {
		case FRIEND:
			// The menu tap is recorded as a page view before the dialog opens.
			AnalyticsTracker.getInstance().trackPageView("/myfriends/friendslist/actionmenu");
			new AlertDialog.Builder(getContext()).setTitle(tag.getUsername())
			.setItems(R.array.myfriends_action_options, new FriendActionListener(this, tag, account))
			.create()
			.show();
			break;
		case FRIEND_REQUEST:
			AnalyticsTracker.getInstance().trackPageView("/myfriends/requests/actionmenu");
			// Besides the answer items, this dialog has a cancel button with no listener, which
			// only closes it.
			new AlertDialog.Builder(getContext()).setTitle(tag.getUsername())
			.setItems(R.array.friends_requests_action_options, new FriendRequestAnswerListener(this, tag))
			.setNegativeButton(android.R.string.cancel, null)
			.create()
			.show();
			break;
		default:
			// Outside the two action modes, a click opens the user only when the id is known.
			if (tag.getId() != null) {
				UserActivity.openUser(tag.getId(), getContext());
			}
		}
	}
}
