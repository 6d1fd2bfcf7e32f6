package com.torneza.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.torneza.R;

/**
 * Looks up a user comment row's child views once per inflated row. Only the profile image gets the
 * click listener.
 */
final class UserCommentHolder extends ViewCache {
    TextView   changeText;
    TextView   appNameText;
    ImageView  appIcon;
    TextView   commentText;
    TextView   dateText;
    TextView   repliesCounter;

    TextView usernameText;
    ImageView userProfileImage;
    TextView dateLeftText;

    View       commentComplex;

    public UserCommentHolder(View rootView, View.OnClickListener profileImageListener) {
        super(rootView);

        changeText  = (TextView) rootView.findViewById(R.id.textChange);
        appNameText = (TextView) rootView.findViewById(R.id.textAppName);
        appIcon     = (ImageView) rootView.findViewById(R.id.imageAppIcon);

        usernameText = (TextView) rootView.findViewById(R.id.textUsername);

        userProfileImage = (ImageView) rootView.findViewById(R.id.imageUserProfile);
        // The listener is shared by all rows and has to find the row from the clicked view.
        userProfileImage.setOnClickListener(profileImageListener);
        
        commentComplex   = rootView.findViewById(R.id.commentComplex);
        commentText = (TextView) rootView.findViewById(R.id.textComment);
        dateText    = (TextView) rootView.findViewById(R.id.textDate);
        // Looked up together with dateText. The layout may place the date on either side.
        dateLeftText    = (TextView) rootView.findViewById(R.id.textDateLeft);
        repliesCounter   = (TextView) rootView.findViewById(R.id.textRepliesCounter);
    }
}
