/*
 * Runnable that sends one status update as a signed form POST, using the OAuth consumer built from
 * the linked account. Results are only logged; nothing is returned to the caller.
 */
package com.torneza.posting;

import android.content.Context;
import android.util.Log;

import com.torneza.model.LinkedAccount;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreProtocolPNames;

/**
 * Posts one tweet with the account's linked Twitter credentials. Run on its own thread.
 */
public final class TwitterPoster implements Runnable {

	private final Context			context;
	private final String			tweet;
	private final LinkedAccount	account;

	public TwitterPoster(Context context, String tweet, LinkedAccount account) {
		this.context = context;
		this.tweet = tweet;
		this.account = account;
	}

	@Override
	public void run() {
		String status = tweet;
		// Without text or a linked account there is nothing to send, so it returns quietly.
		if (status == null || account == null) {
			return;
		}
		// Longer text is cut to 140 chars, so a 150-char tweet keeps chars 0 to 139.
		if (status.length() > 140) {
			status = status.substring(0, 140);
		}

		try {
			DefaultHttpClient client = new DefaultHttpClient();
			HttpPost post = new HttpPost("https://api.twitter.com/1/statuses/update.json");
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("status", status));
			post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			// Turns off Expect: 100-continue so that the body is sent together with the headers.
			post.getParams().setBooleanParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false);
			// Signed after the URL and the body are set, so the request that gets signed is the
			// final one.
			account.getConsumer().sign(post);

			HttpResponse response = client.execute(post);
			// Integer division maps any status from 200 to 299 to 2; every other status is logged
			// with its reason phrase.
			if (response.getStatusLine().getStatusCode() / 100 != 2) {
				Log.e("TwitterPoster", response.getStatusLine().getReasonPhrase());
			}
		} catch (Exception e) {
			Log.e("TwitterPoster", "Error while sending the tweet", e);
		}
	}
}
