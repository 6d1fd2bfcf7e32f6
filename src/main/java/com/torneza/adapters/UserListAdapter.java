/*
 * Shows a list of user entries. Separator entries become plain label rows, and the others become
 * rows with a picture, username and bio. Before binding, a picture URL from the cached user
 * profile replaces the entry's own, and the picture then loads through ImageLoader with a message
 * from an ImageLoadHandler. Users with an avatar get a small colored tag after their name, and
 * separator rows are disabled.
 */
package com.torneza.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torneza.R;
import com.torneza.model.UserProfile;
import com.torneza.model.UserEntry;
import com.torneza.utils.ImageLoader;

import java.util.List;

public class UserListAdapter extends BaseListAdapter
{
    private static String className = UserListAdapter.class.getName();
    private final ImageLoadHandler imageHandler;

    public UserListAdapter(Context context, List users)
    {
        super (context, users);

        imageHandler = new ImageLoadHandler();
    }

    @Override
    public View getView(int position, View convert, ViewGroup parent)
    {
        final UserEntry profile = (UserEntry) getItem (position);

        // Return TextView for seperators
        if (profile.isSeparator ()) {
            TextView textView = new TextView (getContext ());
            textView.setPadding (10, 5, 5, 5);
            textView.setText (profile.getDisplayName ());
            return textView;
        }

        View convertView = convert;

        // Separator rows come back as untagged TextViews, so the tag check also forces a fresh
        // inflate for them.
        if (convertView == null || convertView.getTag () == null) {
            convertView = inflater.inflate (R.layout.listitem_user, parent, false);
            convertView.setTag (new UserViewHolder (convertView));
        }

        UserViewHolder holder = (UserViewHolder) convertView.getTag ();

        // patch user profile
        UserProfile cachedProfile = UserProfile.getCachedProfile (getContext (), profile.getId ());
        // Writes into the list entry itself, so later binds of the same entry start from the
        // cached URL.
        if (cachedProfile != null && cachedProfile.getPictureUrl () != null) {
            profile.picture = cachedProfile.getPictureUrl ();
        }

        // user image
        Message imageMsg = imageHandler.obtainImageMessage (holder.userImage, R.drawable.loading_small);
        Bitmap picture = ImageLoader.loadBitmap (profile.picture, imageMsg);
        
        if (picture != null)
            holder.userImage.setImageBitmap (picture);
        else
            holder.userImage.setImageResource (R.drawable.loading_small);
        holder.userImage.setVisibility(View.VISIBLE);

        // username
        holder.username.setText(profile.getUsername());

        // user bio
        if (profile.getBio () != null && !"".equals(profile.getBio().trim())) {
            holder.userBio.setText (profile.getBio ());
            holder.userBio.setVisibility (View.VISIBLE);
        } else {
            holder.userBio.setVisibility (View.GONE);
        }

        // tag users with avatar
        if (profile.hasAvatar ()) {
            // Rebuilds the name as HTML, with the localized avatar tag in a smaller colored font;
            // SPANNABLE lets the styled text be changed later.
            holder.username.setText (Html.fromHtml (profile.getUsername () + " <small><small><font color='#f856aa'>" + getContext ().getString (R.string.tag_avatar) + "</font></small></small>"), TextView.BufferType.SPANNABLE);
        } else {
            holder.username.setText (profile.getUsername ());
        }

        return convertView;
    }

    @Override
    public boolean isEnabled(int position)
    {
        UserEntry profile = (UserEntry) getItem (position);
        // Null entries defer to the base class, and separators are always disabled.
        return (profile == null || !profile.isSeparator ()) ? super.isEnabled (position) : false;
    }
}
