package com.torneza.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.torneza.R;

/**
 * Looks up a comment row's child views once per inflated row. Only the action button gets the
 * click listener.
 */
final class CommentHolder extends ViewCache {
    TextView   changeText;
    TextView   appNameText;
    ImageView  appIcon;
    TextView   commentText;
    TextView   dateText;
    View       actionButton;
    View       commentComplex;
    TextView   repliesCounter;

    public CommentHolder(View rootView, View.OnClickListener listener) {
        super(rootView);

        changeText  = (TextView) rootView.findViewById(R.id.textChange);
        appNameText = (TextView) rootView.findViewById(R.id.textAppName);
        appIcon     = (ImageView) rootView.findViewById(R.id.imageAppIcon);
        commentText = (TextView) rootView.findViewById(R.id.textComment);
        dateText    = (TextView) rootView.findViewById(R.id.textDate);
        actionButton = rootView.findViewById(R.id.buttonAction);
        // The same listener serves every row, so it has to work out the row from the clicked view.
        actionButton.setOnClickListener(listener);

        commentComplex   = rootView.findViewById(R.id.commentComplex);
        repliesCounter   = (TextView) rootView.findViewById(R.id.textRepliesCounter);
    }
}
