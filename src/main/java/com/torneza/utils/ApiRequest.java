/*
 * Collects the method, URL and parameters for one API call, and can sign the parameters and render
 * them as a query string or a form body. Callers add parameters, may call sign last, and then use
 * buildUrl for GET or getBody for POST. Parameters added after sign are not covered by the
 * signature until sign runs again.
 */
package com.torneza.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

/**
 * A server request: method, absolute URL and parameters. HttpHelper sends it; the parameters go
 * into the query string for GET and into a form body for POST.
 */
public class ApiRequest {

	/**
	 * GET or POST
	 */
	HttpMethod method;

	/**
	 * Absolute URL without query
	 */
	String url;

	/**
	 * Parameters in insertion order, at most one per name
	 */
	private final List<NameValuePair> params = new ArrayList<NameValuePair>();

	ApiRequest(HttpMethod method, String url) {
		this.method = method;
		this.url = url;
	}

	/**
	 * Sets a parameter, replacing any parameter of the same name. A null value is sent empty.
	 */
	public ApiRequest addParam(String name, String value) {
		// Replacing removes the old pair and appends the new one, so a replaced name moves to the
		// end of the order.
		for (int i = 0; i < params.size(); i++) {
			if (params.get(i).getName().equals(name)) {
				params.remove(i);
				break;
			}
		}
		params.add(new BasicNameValuePair(name, value == null ? "" : value));
		return this;
	}

	/**
	 * Adds the parameters of an encoded query string such as "a=1&b=2".
	 */
	public ApiRequest addParams(String encodedQuery) {
		if (encodedQuery == null) {
			return this;
		}
		for (String pair : encodedQuery.split("&")) {
			if (pair.length() == 0) {
				continue;
			}
			int eq = pair.indexOf('=');
			// A pair with no '=' becomes a name with an empty value: "a=1&&b" yields a=1 and b="",
			// and the empty piece between the two '&' is skipped.
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			try {
				// URLDecoder also turns '+' into a space.
				addParam(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				// UTF-8 is a standard charset, so this fallback to the raw text is not expected to
				// run.
				addParam(name, value);
			}
		}
		return this;
	}

	/**
	 * Signs the request: the parameters sorted by name are joined as name=value&... , the secret is
	 * appended and the SHA-1 hex of that is added as "sig". A previous signature is dropped first.
	 */
	public void sign(String secret) {
		// The old sig is removed before the base is built, so a signature never covers itself.
		for (int i = 0; i < params.size(); i++) {
			if (params.get(i).getName().equals("sig")) {
				params.remove(i);
				break;
			}
		}
		List<NameValuePair> sorted = new ArrayList<NameValuePair>(params);
		Collections.sort(sorted, new NameValuePairComparator());
		StringBuilder base = new StringBuilder();
		for (NameValuePair pair : sorted) {
			if (base.length() > 0) {
				base.append('&');
			}
			// Names and values go in raw, not URL-encoded. Example: params b=2 and a=1 with secret
			// "k" give the base "a=1&b=2" and a sig equal to the SHA-1 hex of "a=1&b=2k".
			base.append(pair.getName()).append('=').append(pair.getValue());
		}
		addParam("sig", AppUtils.sha1Hex(base.toString() + secret));
	}

	/**
	 * The URL with the URL-encoded parameters as its query.
	 */
	public String buildUrl() {
		if (params.isEmpty()) {
			return url;
		}
		StringBuilder query = new StringBuilder();
		try {
			for (NameValuePair pair : params) {
				if (query.length() > 0) {
					query.append('&');
				}
				query.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=')
						.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always available, so this is not expected to throw.
			throw new IllegalStateException(e);
		}
		// A url that already has a query gets the parameters after '&', otherwise after '?'.
		return url + (url.indexOf('?') < 0 ? '?' : '&') + query;
	}

	/**
	 * The parameters as a UTF-8 form body, for POST.
	 */
	public HttpEntity getBody() throws UnsupportedEncodingException {
		return new UrlEncodedFormEntity(params, "UTF-8");
	}
}
