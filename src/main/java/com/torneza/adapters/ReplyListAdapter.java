/*
 * Shows comment replies as rows with the username, the text, a profile picture and a relative
 * creation time, and keeps the backing list ordered by creation time. Rows are recycled through a
 * ViewCache held in the row tag. Pictures come from ImageLoader with a message tied to the row's
 * image view.
 */
package com.torneza.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.torneza.R;
import com.torneza.model.Comment;
import com.torneza.utils.AppUtils;
import com.torneza.utils.ImageLoader;

import java.util.Collections;
import java.util.List;

public final class ReplyListAdapter extends BaseListAdapter {
    private final ImageLoadHandler imageHandler;

    public ReplyListAdapter(Context context, List replies) {
        super(context, replies);
        this.imageHandler = new ImageLoadHandler();
    }

    public final View getView(int position, View convertView, ViewGroup parent) {
        ViewFinder holder;
        // Only freshly inflated rows build a ViewCache; recycled rows reuse the one in their tag.
        if(convertView == null) {
            convertView = this.inflater.inflate(R.layout.listitem_reply, parent, false);
            holder = new ViewCache(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewFinder) convertView.getTag();
        }

        Comment reply = (Comment) this.getItem(position);
        ((TextView) holder.findChildView(R.id.textUsername)).setText(reply.username);
        ((TextView) holder.findChildView(R.id.textComment)).setText(reply.comment);
        ImageView imageProfile = (ImageView) holder.findChildView(R.id.imageUserProfile);
        // The message is tied to this row's image view. When loadBitmap returns null, the loading
        // placeholder shows instead.
        Message message = this.imageHandler.obtainImageMessage(imageProfile, R.drawable.loading_small);
        Bitmap profileImage = ImageLoader.loadBitmap(reply.userPicture, message);
        if(profileImage == null) {
            imageProfile.setImageResource(R.drawable.loading_small);
        } else {
            imageProfile.setImageBitmap(profileImage);
        }

        ((TextView) holder.findChildView(R.id.textCreated)).setText(AppUtils.formatTimeAgo(this.getContext(), reply.created, false));
        return convertView;
    }

    /**
     * Sorts the backing list in place with ReplyDateComparator before notifying, so every data
     * change triggers a re-sort. Collections.sort is stable, so replies with equal created values
     * keep their previous order.
     */
    public final void notifyDataSetChanged() {
        Collections.sort(this.getItems(), new ReplyDateComparator(this));
        super.notifyDataSetChanged();
    }
}
