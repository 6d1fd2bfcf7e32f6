package com.torneza.widgets.pager;

/**
 * Gives a TitlePageIndicator its page count and page titles.
 */
public interface PageTitleProvider {

	public int getCount();

	public String getPageTitle(int position);
}
