/*
 * Lists UserEntry friends with a checkbox each and tracks which are picked in a set of ids shared
 * with the caller. The adapter starts with an empty list, so entries must be added to it later.
 * getView checks a row's box when its id is in the set and tags the box with that id. onItemClick
 * reads the tag back, toggles the id in the set and redraws.
 */
package com.torneza.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.torneza.R;
import com.torneza.model.UserEntry;
import com.torneza.utils.ImageLoader;

import java.util.ArrayList;
import java.util.HashSet;

public final class FriendPickerAdapter extends BaseListAdapter implements OnItemClickListener {


	private final ImageLoadHandler imageRequests = new ImageLoadHandler();
	/**
	 * Stored by reference, so the caller sees each add or remove made by onItemClick.
	 */
	private final HashSet<String> selectedIds;

	public FriendPickerAdapter(Context context, HashSet<String> selectedIds) 
	{
		super(context, new ArrayList<UserEntry>());
		
		this.selectedIds = selectedIds;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) 
	{
		
		UserEntry data = (UserEntry) getItem(position);

		ViewFinder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.listitem_add_fb_friend, parent, false);
			holder = new ViewCache(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewFinder) convertView.getTag();
		}
		

		// user profile image
		ImageView view = (ImageView)holder.findChildView(R.id.userImage);
		// A null bitmap leaves the loading placeholder, the same resource given to the message.
		Message msg = imageRequests.obtainImageMessage(view, R.drawable.loading_small);
		Bitmap image = ImageLoader.loadBitmap(data.picture, msg);
		if (image == null) {
			view.setImageResource(R.drawable.loading_small);
		} else {
			view.setImageBitmap(image);
		}
		
		TextView name = (TextView)convertView.findViewById(R.id.username);
		name.setText(data.getUsername());
		
		CheckBox checkBox = (CheckBox)convertView.findViewById(R.id.friendSelectedCheckbox);
		// Set on every bind, since a recycled row may still show another friend's state.
		checkBox.setChecked(selectedIds.contains(data.getId()));
		// The tag links the box to its friend id so onItemClick can recover it from the clicked
		// row.
		checkBox.setTag(data.getId());
		
		return convertView;
	}

	
	/**
	 * Toggles the selection of the clicked friend.
	 */
	@Override
	public final void onItemClick(AdapterView parent, View item, int position, long id)
	{
		CheckBox cb = ((CheckBox)item.findViewById(R.id.friendSelectedCheckbox));
		// A row without this checkbox is ignored.
		if (cb != null) {
    		String friendId = (String)cb.getTag();
    		if (selectedIds.contains(friendId)) {
    			selectedIds.remove(friendId);
    		} else {
    			selectedIds.add(friendId);
    		}
    		// Redraw so each visible checkbox matches the set again.
    		notifyDataSetChanged();
		}
	}
	
}
