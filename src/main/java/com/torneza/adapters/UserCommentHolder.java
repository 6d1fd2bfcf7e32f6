/*
 * Keeps the child views of one comment row that shows the author as well as the app, so an adapter
 * can rebind recycled rows without searching the layout again. The author's picture is wired to
 * the listener passed in.
 */
package com.torneza.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.torneza.R;

final class UserCommentHolder extends ViewCache {
    TextView   textChange;
    TextView   textAppName;
    ImageView  imageAppIcon;
    TextView   textComment;
    TextView   textDate;
    TextView   textRepliesCounter;

    TextView textUsername;
    ImageView imageUserProfile;
    TextView textDateLeft;

    View       commentArea;

    public UserCommentHolder(View rootView, View.OnClickListener profileImageListener) {
        super(rootView);

        textChange  = (TextView) rootView.findViewById(R.id.textChange);
        textAppName = (TextView) rootView.findViewById(R.id.textAppName);
        imageAppIcon     = (ImageView) rootView.findViewById(R.id.imageAppIcon);

        textUsername = (TextView) rootView.findViewById(R.id.textUsername);

        imageUserProfile = (ImageView) rootView.findViewById(R.id.imageUserProfile);
        // The layout must contain imageUserProfile, since the listener is attached at once; any
        // other view the layout lacks is simply left null.
        imageUserProfile.setOnClickListener(profileImageListener);
        
        commentArea   = rootView.findViewById(R.id.commentComplex);
        textComment = (TextView) rootView.findViewById(R.id.textComment);
        textDate    = (TextView) rootView.findViewById(R.id.textDate);
        // Looked up together with textDate. The layout may place the date on either side.
        textDateLeft    = (TextView) rootView.findViewById(R.id.textDateLeft);
        textRepliesCounter   = (TextView) rootView.findViewById(R.id.textRepliesCounter);
    }
}
