/*
 * Lists Facebook friends as UserEntry rows, each with an invite button, and posts an invite to a
 * friend's wall in the background. Each shown button gets an InviteClickListener bound to its
 * row's user and views, and startFacebookPost runs FacebookPostTask, which calls
 * postToFacebookWall off the UI thread and records the outcome in fbPostStatus. getView reads that
 * map on every bind: a user id with no entry shows the button, while an entry hides it in favour
 * of a status text.
 */
package com.torneza.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.torneza.R;
import com.torneza.model.Account;
import com.torneza.model.UserEntry;
import com.torneza.utils.FacebookSessionHelper;
import com.torneza.utils.ImageLoader;
import com.facebook.android.Facebook;

import java.util.ArrayList;
import java.util.HashMap;

public class FacebookInviteAdapter extends BaseListAdapter {

	/**
	 * Maps a user id to a Boolean post state. Absent means not yet invited; true shows the idle
	 * text and false the invited text. FacebookPostTask writes false on success and removes the
	 * key on failure, so the button comes back.
	 */
	final HashMap fbPostStatus;
	
	private final ImageLoadHandler imageRequests;
    private static final String LOG_TAG = FacebookInviteAdapter.class.getName();

	public FacebookInviteAdapter(Context context) {
		super(context, new ArrayList());
        fbPostStatus = new HashMap();
        imageRequests = new ImageLoadHandler();
	}

    /**
     * Runs on the background thread through FacebookPostTask. Posts only when the session is valid
     * after restoring the session. Returns true only if the request call returns without throwing;
     * any exception is logged and false is returned.
     */
    final boolean postToFacebookWall(Context context, String facebookId)
    {
        boolean flag;
        flag = false;
        try {
            // A fresh Facebook client is created on every call and passed to
            // FacebookSessionHelper.restoreSession before its session is checked.
            Facebook facebook = new Facebook("YOUR_FACEBOOK_APP_ID");
            FacebookSessionHelper.restoreSession(facebook, context);
            if(facebook.isSessionValid()) {
                Bundle bundle = new Bundle();
                bundle.putString("name", context.getResources().getString(R.string.invite_from_fb_post_name));
	            Account user = Account.load(getContext());
                // Without an account the caption is left out.
                if( user != null )
                    bundle.putString("caption", user.getInviteStatsDesc());
                bundle.putString("description", context.getResources().getString(R.string.invite_from_fb_post_description));
	            // The link prefers the account's share link and falls back to a fixed link
	            // resource when no account is stored.
	            if( user != null )
	            	bundle.putString("link", user.getShareLink());
	            else
	            	bundle.putString("link", context.getResources().getString(R.string.invite_from_fb_post_link));
                bundle.putString("picture", context.getResources().getString(R.string.invite_from_fb_post_picture));
                bundle.putString("icon", context.getResources().getString(R.string.invite_from_fb_post_picture));
                // The Graph path is the friend's id followed by /feed, sent as POST; for id 123
                // the path is 123/feed.
                facebook.request((new StringBuilder()).append(facebookId).append("/feed").toString(), bundle, "POST");
                flag = true;
            }
        	
	    } catch (Exception ex) {
	    	Log.e(LOG_TAG, (new StringBuilder()).append("Cannot post on Facebook: ").append(ex.getMessage()).toString());
	    	ex.printStackTrace();
	    }

        return flag;
    }

	/**
	 * Starts one background FacebookPostTask per call; the result comes back through fbPostStatus
	 * and a redraw.
	 */
	final synchronized void startFacebookPost(String facebookId) {
		(new FacebookPostTask(this, facebookId)).execute(new Void[0]);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		UserEntry userprofile = (UserEntry)getItem(position);
		ViewFinder viewfinder;
		
		// New rows get a ViewCache as their tag and recycled rows reuse it, so only userImage goes
		// through the cache while the other children are found directly.
		if( convertView == null ) {
			convertView = inflater.inflate(R.layout.listitem_invite_friends_from_fb_user, parent, false);
			viewfinder = new ViewCache(convertView);
			convertView.setTag(viewfinder);
		} else {
			viewfinder = (ViewFinder)convertView.getTag();
		}

        ImageView userImage = (ImageView)viewfinder.findChildView(R.id.userImage);
        Message msg = imageRequests.obtainImageMessage(userImage, R.drawable.loading_small);
        Bitmap bitmap = ImageLoader.loadBitmap(userprofile.picture, msg);
        if(bitmap == null)
        	userImage.setImageResource(R.drawable.loading_small);
        else
            userImage.setImageBitmap(bitmap);

		((TextView)convertView.findViewById(R.id.username)).setText(userprofile.getUsername());

		TextView mTextViewInvitationStatus = (TextView)convertView.findViewById(R.id.textviewInvitationStatus);
		Button mButtonInviteFBPost = (Button)convertView.findViewById(R.id.buttonInviteFBPost);
		// The tag carries the user id, the same key used in fbPostStatus.
		mButtonInviteFBPost.setTag(userprofile.getId());
		// A recorded status replaces the button with text; rows without one get a fresh
		// InviteClickListener on each bind, tied to this row's user and views.
		if( fbPostStatus.containsKey(userprofile.getId()) ) {
			mButtonInviteFBPost.setVisibility(View.GONE);
			mTextViewInvitationStatus.setVisibility(View.VISIBLE);
			if( ((Boolean)fbPostStatus.get(userprofile.getId())).booleanValue() ) {
				mTextViewInvitationStatus.setText(getContext().getResources().getString(R.string.invite_from_fb_button_post_idle));
			} else {
				mTextViewInvitationStatus.setText(getContext().getResources().getString(R.string.invited));
			}
		} else {
		    mTextViewInvitationStatus.setVisibility(View.GONE);
		    mButtonInviteFBPost.setVisibility(View.VISIBLE);
		    mButtonInviteFBPost.setOnClickListener(new InviteClickListener(this, userprofile, mButtonInviteFBPost, mTextViewInvitationStatus));
		}
		return convertView;
	}

}
