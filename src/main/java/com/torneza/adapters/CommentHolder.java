/*
 * Looks up and keeps the child views of one comment row, so a list adapter can rebind the row
 * without searching the layout again. It also wires the row's action button to the listener passed
 * in.
 */
package com.torneza.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.torneza.R;

final class CommentHolder extends ViewCache {
    TextView   textChange;
    TextView   textAppName;
    ImageView  imageAppIcon;
    TextView   textComment;
    TextView   textDate;
    View       buttonAction;
    View       commentArea;
    TextView   textRepliesCounter;

    public CommentHolder(View rootView, View.OnClickListener listener) {
        super(rootView);

        textChange  = (TextView) rootView.findViewById(R.id.textChange);
        textAppName = (TextView) rootView.findViewById(R.id.textAppName);
        imageAppIcon     = (ImageView) rootView.findViewById(R.id.imageAppIcon);
        textComment = (TextView) rootView.findViewById(R.id.textComment);
        textDate    = (TextView) rootView.findViewById(R.id.textDate);
        buttonAction = rootView.findViewById(R.id.buttonAction);
        // The layout must contain buttonAction, since the listener is set on it right away; one
        // listener can serve every row.
        buttonAction.setOnClickListener(listener);

        commentArea   = rootView.findViewById(R.id.commentComplex);
        textRepliesCounter   = (TextView) rootView.findViewById(R.id.textRepliesCounter);
    }
}
