/*
 * Plain holder whose label and icon ChooserAdapter reads; the public fields stay unset until a
 * caller assigns them.
 */
package com.torneza.chooser;

import android.content.Intent;
import android.graphics.drawable.Drawable;

/**
 * One choice of a chooser dialog: the label and icon shown, and the intent started when picked.
 */
public final class ChooserItem {

	public CharSequence	label;
	public Drawable		icon;
	public Intent		intent;
}
