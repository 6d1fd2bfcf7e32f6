package com.torneza.utils;

/**
 * Interface implemented by fragments that can be refreshed (reload)
 */
public interface Refreshable {
	
	/**
	 * Reloads the content.
	 */
	public void refresh();
}
