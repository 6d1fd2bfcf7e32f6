/*
 * Lists share targets for an app. Two fixed rows at positions 0 and 1 toggle posting to Facebook
 * and Twitter, and every later row is a contact from the backing list shifted by two. A click
 * flips one of the fixed flags or adds or removes a contact in the selected set, and each click
 * redraws the list; callers read the choices through the getters. Contacts with a negative source
 * code are separator labels that can't be selected.
 */
package com.torneza.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.torneza.R;
import com.torneza.model.ContactEntry;
import com.torneza.utils.ImageLoader;

import java.util.HashSet;
import java.util.List;

public final class ShareListAdapter extends BaseListAdapter implements AdapterView.OnItemClickListener {
    private boolean facebookChecked = false;
    private boolean twitterChecked  = false;
    private HashSet selectedItems   = new HashSet();
    private ImageLoadHandler imageHandler;

    public ShareListAdapter(Context context, List items) {
        super(context, items);

        imageHandler = new ImageLoadHandler();
    }

    /**
     * Maps a list position to the backing list: positions 0 and 1 give null, and position 5 gives
     * item 3.
     */
    private ContactEntry getShareItem(int position) {
        return position < 2 ? null : (ContactEntry) super.getItem(position - 2);
    }

    //------------------------------------------------------------------------------------
    // Public Methods
    //------------------------------------------------------------------------------------

    public final boolean isFacebookChecked() {
        return facebookChecked;
    }

    public final boolean isTwitterChecked() {
        return twitterChecked;
    }

    /**
     * Returns the live set, not a copy, so changes made by the caller affect which rows show as
     * checked.
     */
    public final HashSet getSelectedItems() {
        return selectedItems;
    }

    //------------------------------------------------------------------------------------
    // Overrides
    //------------------------------------------------------------------------------------

    @Override
    public final int getCount() {
        // Two more than the backing list, to make room for the fixed rows.
        return super.getCount() + 2;
    }

    @Override
    public final Object getItem(int position) {
        return getShareItem(position);
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        ContactEntry item = getShareItem(position);
        // Separator rows are plain TextViews with no tag, so when one comes back as convertView
        // the tag check below inflates a fresh row.
        if (item != null && item.from < 0) {
            TextView label = new TextView(getContext());
            label.setPadding(10, 5, 5, 5);
            label.setText(item.label);
            return label;
        }

        View convert = convertView;
        if (convert == null || convert.getTag() == null) {
            convert = inflater.inflate(R.layout.listitem_appshare_user, parent, false);
            convert.setTag(new FriendViewHolder(convert));
        }
        FriendViewHolder holder = (FriendViewHolder) convert.getTag();

        // Avoid unwanted images
        imageHandler.cancelImageRequest(holder.avatar);

        if (item == null) {
            // A null item here can only be one of the two fixed rows, since getShareItem returns
            // null only below position 2.
            if (position == 0) {
                holder.avatar.setImageResource(R.drawable.facebook_logo);
                holder.name.setText(R.string.share_on_facebook);
                holder.checkBox.setChecked(facebookChecked);
                holder.subtitle.setText(R.string.share_on_facebook_hint);
            } else if (position == 1) {
                holder.avatar.setImageResource(R.drawable.twitter_logo);
                holder.name.setText(R.string.share_on_twitter);
                holder.checkBox.setChecked(twitterChecked);
                holder.subtitle.setText(R.string.share_on_twitter_hint);
            }
        } else {
            // The placeholder is set first, so a recycled row never shows the previous contact's
            // picture while the new one loads.
            holder.avatar.setImageResource(R.drawable.loading_small);
            Bitmap bitmap = null;
            if (item.pictureUrl != null && item.pictureUrl.length() > 0) {
                bitmap = ImageLoader.loadBitmap(item.pictureUrl, imageHandler.obtainImageMessage(holder.avatar, R.drawable.loading_small));
                if (bitmap != null) {
                    holder.avatar.setImageBitmap(bitmap);
                }
            } else if (item.avatar != null) {
                imageHandler.cancelImageRequest(holder.avatar);
                holder.avatar.setImageBitmap(item.avatar);
            }

            holder.name.setText(item.username);
            holder.checkBox.setChecked(selectedItems.contains(item));
            // The source code picks the subtitle: 0 for the app's own users, 1 for Facebook, 2 for
            // Twitter and 3 for Google.
            switch (item.from) {
            case 3:
                holder.subtitle.setText(R.string.share_with_google_user);
                break;

            case 0:
                holder.subtitle.setText(R.string.share_with_torneza_user);
                break;

            case 1:
                holder.subtitle.setText(R.string.share_with_facebook_user);
                break;

            case 2:
                holder.subtitle.setText(R.string.share_with_twitter_user);
                break;
            }
        }

        return convert;
    }

    @Override
    public final boolean isEnabled(int position) {
        ContactEntry item = getShareItem(position);
        // Fixed rows and contacts with a non-negative source are clickable; separators are not.
        return item == null || item.from >= 0;
    }

    //------------------------------------------------------------------------------------
    // Interface OnItemClickListener
    //------------------------------------------------------------------------------------

    @Override
    public final void onItemClick(AdapterView parent, View view, int position, long id) {
        if (position == 0) {
            // XOR with true flips the flag, so each click toggles it.
            facebookChecked ^= true;
        } else if (position == 1) {
            twitterChecked ^= true;
        } else {
            final ContactEntry contact = getShareItem(position);
            // remove returns false when the contact was absent, and the contact is then added, so
            // each click toggles it.
            if (!selectedItems.remove(contact)) {
                selectedItems.add(contact);
            }
        }
        notifyDataSetChanged();
    }
}
