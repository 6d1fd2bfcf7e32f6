/*
 * Title provider for AppShareActivity's single-page pager: the count is 1 and every position gets
 * the share header title, so position is never checked.
 */
package com.torneza.activities;

import com.torneza.R;
import com.torneza.widgets.pager.PageTitleProvider;

final class SharePagerAdapter implements PageTitleProvider {

	/* The owner activity */
	private AppShareActivity activity;

	/**
	 * Constructor
	 * 
	 * @param activity
	 */
	SharePagerAdapter(AppShareActivity activity) {
		this.activity = activity;
	}

	/**
	 * Get fragment count
	 */
	@Override
	public int getCount() {
		return 1;
	}

	/**
	 * Get page title at position
	 */
	@Override
	public String getPageTitle(int position) {
		return activity.getString(R.string.share_header_title);
	}
}
