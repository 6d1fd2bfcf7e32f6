/*
 * Shows ChooserItem objects in rows of the platform's activity_list_item layout, setting each
 * row's icon and label; the item's intent is not used here.
 */
package com.torneza.chooser;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Rows of a chooser dialog, each the icon and label of a ChooserItem.
 */
public final class ChooserAdapter extends ArrayAdapter<ChooserItem> {

	private final LayoutInflater inflater;

	public ChooserAdapter(Context context, ArrayList<ChooserItem> items) {
		// This is the same layout getView inflates, so the base class and the override use one row
		// type.
		super(context, android.R.layout.activity_list_item, items);
		inflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Recycled rows are rebound in full, because both the icon and the label are set on
			// every call.
			convertView = inflater.inflate(android.R.layout.activity_list_item, parent, false);
		}
		ChooserItem item = getItem(position);
		((ImageView) convertView.findViewById(android.R.id.icon)).setImageDrawable(item.icon);
		((TextView) convertView.findViewById(android.R.id.text1)).setText(item.label);
		return convertView;
	}
}
