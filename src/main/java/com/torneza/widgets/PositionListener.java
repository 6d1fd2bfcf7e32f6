package com.torneza.widgets;

/**
 * Interface to be implemented by fragments to report the available and the
 * currently visible item indices to activities.
 */
public interface PositionListener {

	/**
	 * Called when the scroll position changes
	 * 
	 * @param currentPage
	 *            Current scrolling position
	 * @param totalPages
	 *            Total number of pages
	 */
	public void onScrollPosition(int currentPage, int totalPages);
}
