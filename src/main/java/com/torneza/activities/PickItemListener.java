/*
 * Maps the chosen dialog item index to a ChooserItem in the given list and starts that item's
 * intent for a result with request code 21.
 */
package com.torneza.activities;

import android.content.DialogInterface;
import android.content.Intent;

import com.torneza.chooser.ChooserItem;

import java.util.ArrayList;

final class PickItemListener implements DialogInterface.OnClickListener {

	private EditAccountActivity activity;
	private final ArrayList items;

	PickItemListener(EditAccountActivity activity, ArrayList items) {
		this.activity = activity;
		this.items = items;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int item) {
		Intent i = ((ChooserItem) items.get(item)).intent;
		activity.startActivityForResult(i, 21);
	}
}
