package com.torneza.widgets.pager;

/**
 * Told when the title of the page already shown is tapped again.
 */
public interface OnTabReselectedListener {

	public void onTabReselected(int position);
}
