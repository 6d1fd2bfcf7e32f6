/*
 * Holds either the items of a page, with status fixed at 200 and no error, or a failure's status
 * and JSON body with items null; items == null tells the two apart.
 */
package com.torneza.widgets;

import java.util.List;

import org.json.JSONObject;

/**
 * Outcome of one PageLoadTask: the parsed items, or the status and error body of a failed page.
 */
final class PageResult {

	final List			items;
	final int			statusCode;
	final JSONObject	error;

	PageResult(ListController controller, List items) {
		this.items = items;
		this.statusCode = 200;
		this.error = null;
	}

	PageResult(ListController controller, JSONObject data, int statusCode) {
		this.items = null;
		this.statusCode = statusCode;
		this.error = data;
	}
}
