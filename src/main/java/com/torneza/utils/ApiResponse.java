/*
 * Holds one response's status and raw body. getJson parses the body on first use and caches the
 * object, and setJson lets a caller supply that object directly.
 */
package com.torneza.utils;

import org.json.JSONObject;

/**
 * A server response: status and body. The body is parsed as JSON on first request.
 */
public class ApiResponse {

	private final int		statusCode;
	private final String	body;
	private JSONObject		json;

	public ApiResponse(int statusCode, String reason, String body) {
		this.statusCode = statusCode;
		this.body = body;
	}

	public ApiResponse(int statusCode, String reason) {
		this(statusCode, reason, null);
	}

	public int getStatusCode() {
		return statusCode;
	}

	public String getBody() {
		return body;
	}

	/**
	 * The body as JSON object, or null when it is none.
	 */
	public JSONObject getJson() {
		// A null body returns null without parsing. A body that fails to parse leaves json null,
		// so every later call tries again and again returns null.
		if (json == null && body != null) {
			try {
				json = new JSONObject(body);
			} catch (Exception e) {
				// not a JSON object
			}
		}
		return json;
	}

	public void setJson(JSONObject json) {
		// Replaces whatever was parsed from the body, and a later getJson returns this object.
		this.json = json;
	}
}
