/*
 * Error value built from either an error JSON body or a bare HTTP status. The static checks accept
 * null and treat both a 401 status and the fb_session code as an authentication failure.
 */
package com.torneza.utils;

import org.json.JSONObject;

/**
 * An error answer of the server: its message, and whether the Facebook session was rejected
 * (status 401, or "code": "fb_session" in the body).
 */
public class ApiError {

	public String	message;
	private int		statusCode;
	private String	code;

	public ApiError(JSONObject errorBody) {
		this.message = errorBody.optString("message", "");
		// This form leaves statusCode 0, so only code can mark it as an auth error.
		this.code = errorBody.optString("code", "");
	}

	public ApiError(int statusCode) {
		this.statusCode = statusCode;
		// This form leaves code null, which "fb_session".equals treats as no match.
		this.message = "";
	}

	public static boolean isAuthError(ApiError error) {
		return error != null && (error.statusCode == 401 || "fb_session".equals(error.code));
	}

	public static boolean isSessionError(ApiError error) {
		// Runs the same test as isAuthError.
		return isAuthError(error);
	}

	public static boolean isSessionExpired(ApiError error) {
		return isAuthError(error);
	}
}
