/*
 * Extends ViewCache with direct fields for a user row's image, name and bio views, looked up once
 * when the holder is built.
 */
package com.torneza.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.torneza.R;

final class UserViewHolder extends ViewCache
{
	ImageView userImage;
	TextView username;
	TextView userBio;
	
	public UserViewHolder(View view)
	{
		super(view);
		userImage = (ImageView) view.findViewById(R.id.userImage);
		username = (TextView) view.findViewById(R.id.username);
		userBio = (TextView) view.findViewById(R.id.userBio);
	}

}
