/*
 * Holds direct references to one app row's child views so AppListAdapter's getView can bind
 * without repeated lookups; other children are reached through the inherited findChildView cache.
 */
package com.torneza.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torneza.R;

final class AppViewHolder extends ViewCache {

    TextView developerView;
    TextView downloadsView;
    ImageView[] friendIcons;
    TextView friendsCountView;
    LinearLayout expandedLayout;
    TextView nameView;
    TextView priceView;
    ImageView iconView;

    public AppViewHolder(View view) {
    	
        super(view);
        // Exactly three avatar slots; getView fills them in order and uses the last slot's index
        // for the overflow counter.
        friendIcons = new ImageView[3];
        nameView = (TextView)view.findViewById(R.id.textAppName);
        developerView = (TextView)view.findViewById(R.id.textDevName);
        downloadsView = (TextView)view.findViewById(R.id.textDownloads);
        priceView = (TextView)view.findViewById(R.id.textAppPrice);
        friendsCountView = (TextView)view.findViewById(R.id.friendsCounterTextView);
        iconView = (ImageView)view.findViewById(R.id.imageAppIcon);
        expandedLayout = (LinearLayout)view.findViewById(R.id.layoutExpanded);
        ViewGroup viewgroup = (ViewGroup)view.findViewById(R.id.secondRow);
        // Slots are filled from secondRow's children in layout order, taking only ImageViews whose
        // id is profileImageView; j advances only on a match.
        for(int childCount = viewgroup.getChildCount(), i = 0, j = 0; i < childCount; i++) {
        	View v = viewgroup.getChildAt(i);
        	if( v.getId() == R.id.profileImageView && v instanceof ImageView) {
        		friendIcons[j] = (ImageView)v;
        		j++;
        	}
        }
        
    }

}
