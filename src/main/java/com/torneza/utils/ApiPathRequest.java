/*
 * Builds API requests from a path or a full URL and returns itself from each setter so that calls
 * chain. The constructor normalizes the URL before any parameter is added.
 */
package com.torneza.utils;

import java.util.List;

import org.apache.http.NameValuePair;

/**
 * Chainable form of ApiRequest. A relative path is resolved against the API base; a query embedded
 * in the path becomes parameters.
 */
public class ApiPathRequest extends ApiRequest {

	private static final String BASE_URL = "https://api.torneza.com/3/";

	public ApiPathRequest(HttpMethod method, String pathOrUrl) {
		super(method, pathOrUrl);
		// Example: "/users/me?limit=10" becomes BASE_URL + "users/me" with the parameter limit=10;
		// a full http or https URL is kept as it is.
		if (!pathOrUrl.startsWith("http://") && !pathOrUrl.startsWith("https://")) {
			url = BASE_URL + (pathOrUrl.startsWith("/") ? pathOrUrl.substring(1) : pathOrUrl);
		}
		int q = url.indexOf('?');
		if (q >= 0) {
			String query = url.substring(q + 1);
			url = url.substring(0, q);
			// Resolves to ApiRequest.addParams(String), which decodes the query into parameters.
			addParams(query);
		}
	}

	@Override
	public ApiPathRequest addParam(String name, String value) {
		super.addParam(name, value);
		return this;
	}

	/**
	 * Adds each NameValuePair of the list.
	 */
	public ApiPathRequest addParams(List params) {
		for (Object o : params) {
			// Each element must be a NameValuePair, or the cast throws ClassCastException.
			NameValuePair pair = (NameValuePair) o;
			addParam(pair.getName(), pair.getValue());
		}
		return this;
	}

	/**
	 * Sends the data as the parameter "payload".
	 */
	public ApiPathRequest withPayload(String payload) {
		// Replaces any earlier payload, because addParam keeps one value per name.
		return addParam("payload", payload);
	}

	public ApiPathRequest build() {
		return this;
	}
}
