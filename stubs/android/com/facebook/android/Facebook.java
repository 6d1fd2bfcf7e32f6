// Stand-in for Facebook's Android SDK (com.facebook.android.Facebook): signs in and calls the graph through the stand-in server's graph.facebook.com routes.
package com.facebook.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class Facebook {

	private static final String GRAPH_URL = "https://graph.facebook.com/";

	private final String appId;
	private String accessToken = null;
	private long accessExpires = 0;

	public Facebook(String appId) {
		// Stores any appId, null included; the SDK's constructor throws IllegalArgumentException
		// when no application ID is given.
		this.appId = appId;
	}

	/**
	 * Asks the graph for an access token with the given permissions on a background thread and
	 * reports the result to the listener on the main thread.
	 */
	public void authorize(Activity activity, final String[] permissions, final DialogListener listener) {
		// The activity argument is ignored. Instead of the SDK's single sign-on through the
		// Facebook app or its login dialog, this stub POSTs client_id and scope straight to
		// oauth/access_token. Nothing is shown to the user, so onCancel is never called.
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			public void run() {
				Bundle form = new Bundle();
				form.putString("client_id", appId);
				form.putString("scope", join(permissions));
				String response;
				try {
					response = send(GRAPH_URL + "oauth/access_token", form, "POST");
				} catch (final IOException e) {
					handler.post(new Runnable() {
						public void run() {
							listener.onError(new DialogError(e.getMessage()));
						}
					});
					return;
				}
				final Bundle values = new Bundle();
				final FacebookError error = parseToken(response, values);
				handler.post(new Runnable() {
					public void run() {
						if (error != null) {
							listener.onFacebookError(error);
						} else {
							listener.onComplete(values);
						}
					}
				});
			}
		}).start();
	}

	/**
	 * authorize() starts no activity, so no result ever belongs to it.
	 */
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}

	public boolean isSessionValid() {
		return getAccessToken() != null && (getAccessExpires() == 0 || System.currentTimeMillis() < getAccessExpires());
	}

	/** GET of a graph path; returns the JSON text of the answer. */
	public String request(String graphPath) throws IOException {
		return request(graphPath, new Bundle(), "GET");
	}

	/** A graph call with the given parameters and HTTP method; returns the JSON text of the answer. */
	public String request(String graphPath, Bundle params, String httpMethod) throws IOException {
		if (isSessionValid()) {
			params.putString("access_token", getAccessToken());
		}
		return send(GRAPH_URL + graphPath, params, httpMethod);
	}

	public String getAccessToken() {
		return accessToken;
	}

	public long getAccessExpires() {
		return accessExpires;
	}

	public void setAccessToken(String token) {
		accessToken = token;
	}

	public void setAccessExpires(long time) {
		accessExpires = time;
	}

	/** Stores the token of an oauth/access_token answer and puts it in values; returns the graph's error, if any. */
	private FacebookError parseToken(String response, Bundle values) {
		try {
			JSONObject json = new JSONObject(response);
			if (json.has("error")) {
				return new FacebookError(json.getJSONObject("error").optString("message"));
			}
			setAccessToken(json.getString("access_token"));
			long expiresIn = json.optLong("expires_in", 0);
			setAccessExpires(expiresIn == 0 ? 0 : System.currentTimeMillis() + expiresIn * 1000);
			values.putString("access_token", getAccessToken());
			values.putString("expires_in", String.valueOf(expiresIn));
			return null;
		} catch (JSONException e) {
			return new FacebookError(e.getMessage());
		}
	}

	private static String join(String[] items) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; items != null && i < items.length; i++) {
			if (i > 0) {
				sb.append(',');
			}
			sb.append(items[i]);
		}
		return sb.toString();
	}

	private static String send(String url, Bundle params, String httpMethod) throws IOException {
		StringBuilder query = new StringBuilder();
		for (String key : params.keySet()) {
			Object value = params.get(key);
			if (value == null) {
				continue;
			}
			if (query.length() > 0) {
				query.append('&');
			}
			query.append(URLEncoder.encode(key, "UTF-8")).append('=').append(URLEncoder.encode(value.toString(), "UTF-8"));
		}
		boolean post = "POST".equalsIgnoreCase(httpMethod);
		if (!post && query.length() > 0) {
			url = url + (url.indexOf('?') < 0 ? "?" : "&") + query;
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setRequestMethod(post ? "POST" : "GET");
			if (post) {
				byte[] body = query.toString().getBytes("UTF-8");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = conn.getOutputStream();
				out.write(body);
				out.close();
			}
			InputStream in = conn.getResponseCode() >= 400 ? conn.getErrorStream() : conn.getInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			if (in != null) {
				byte[] buffer = new byte[4096];
				int n;
				while ((n = in.read(buffer)) != -1) {
					bytes.write(buffer, 0, n);
				}
				in.close();
			}
			return new String(bytes.toByteArray(), "UTF-8");
		} finally {
			conn.disconnect();
		}
	}

	/** Receives the outcome of authorize(). */
	public static interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}
}
