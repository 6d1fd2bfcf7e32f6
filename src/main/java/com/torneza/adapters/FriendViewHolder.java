/*
 * Holds the avatar, name, subtitle and checkbox views of one friend row, looked up once by id so
 * they need not be searched again.
 */
package com.torneza.adapters;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.torneza.R;

final class FriendViewHolder
{
	ImageView avatar;
	TextView name;
	TextView subtitle;
	CheckBox checkBox;
	
	FriendViewHolder(View view) {
		avatar = (ImageView) view.findViewById(R.id.userImage);
		name = (TextView) view.findViewById(R.id.textUsername);
		subtitle = (TextView) view.findViewById(R.id.textSubtitle);
		checkBox = (CheckBox) view.findViewById(R.id.checkbox);
	}
	
}
