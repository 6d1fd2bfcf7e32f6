/*
 * Shortens the signed-in user's invite URL through a public URL-shortening web service and caches
 * the short form in default shared preferences under "com.torneza.utils.SHORT_PROFILE_URL". It
 * uses its own Apache HttpClient with a JSON body rather than HttpHelper, and without a saved
 * Account it sends nothing. The result is only written to preferences; the method returns false on
 * every path.
 */
package com.torneza.activities;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.torneza.model.Account;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

final class ShortUrlTask extends AsyncTask<Object, Object, Object> {

	/* The hosting activity */
	private InviteFriendsActivity activity;
	
	/**
	 * Constructor
	 * 
	 * @param activity
	 */
	ShortUrlTask(InviteFriendsActivity activity) {
		this.activity = activity;
	}
	
	/**
	 * Shorten the user profile url
	 */
	private Boolean shortenProfileUrl() {
		try {
			Account user = Account.load(activity);
			if (user != null) {
				JSONObject jsonBody = new JSONObject();
				// The request body is a JSON object whose single "longUrl" field holds the invite
				// URL.
				jsonBody.put("longUrl", user.getInviteUrl());

				// Ask the URL shortener for a short form of the invite url
				HttpClient httpclient = new DefaultHttpClient();
				HttpPost request = new HttpPost(
						"https://www.googleapis.com/urlshortener/v1/url");
				request.setHeader("Content-Type", "application/json");
				HttpEntity bodyEntity = new ByteArrayEntity(jsonBody
						.toString().getBytes("UTF8"));
				request.setEntity(bodyEntity);

				HttpResponse response = httpclient.execute(request);

				int statusCode = response.getStatusLine().getStatusCode();

				// Any 2xx status with a body is accepted: 200 / 100 and 201 / 100 both give 2.
				if (statusCode / 100 == 2 && response.getEntity() != null) {
					String data = EntityUtils.toString(response.getEntity(),
							"utf-8");
					JSONObject shortUrlJSON = new JSONObject(data);
					// The short URL is read from "id"; the null fallback keeps a missing field
					// from being stored.
					String url = shortUrlJSON.optString("id", null);
					if (url != null) {
						SharedPreferences pref = PreferenceManager
								.getDefaultSharedPreferences(activity);
						pref.edit()
								.putString("com.torneza.utils.SHORT_PROFILE_URL", url)
								.commit();
					}
				}
			}
		} catch (Exception e) {
			// Network, encoding and JSON failures are printed and leave any short URL stored
			// earlier in place.
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Perform shortening on background thread
	 */
	@Override
	protected Object doInBackground(Object... args) {
		return shortenProfileUrl();
	}
}
