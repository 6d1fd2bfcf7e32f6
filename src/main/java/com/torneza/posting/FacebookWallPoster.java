/*
 * Runnable that restores the stored Facebook session and posts a message, a link and the app's
 * icon picture to the user's feed. The caller supplies the app id used to build the icon URL and
 * the link URL.
 */
package com.torneza.posting;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.facebook.android.Facebook;
import com.torneza.utils.AppUtils;
import com.torneza.utils.FacebookSessionHelper;

/**
 * Posts one message with an app link on the user's own Facebook wall. Run on its own thread.
 */
public final class FacebookWallPoster implements Runnable {

	private final Context	context;
	private final String	message;
	private final String	appId;
	private final String	url;

	public FacebookWallPoster(Context context, String message, String appId, String url) {
		this.context = context;
		this.message = message;
		this.appId = appId;
		this.url = url;
	}

	@Override
	public void run() {
		try {
			Facebook facebook = new Facebook("YOUR_FACEBOOK_APP_ID");
			FacebookSessionHelper.restoreSession(facebook, context);
			// With no stored session, or an expired one, nothing is posted and nothing is logged.
			if (facebook.isSessionValid()) {
				Bundle parameters = new Bundle();
				parameters.putString("message", message);
				parameters.putString("link", url);
				parameters.putString("picture", AppUtils.getDefaultIconUrl(appId, context));
				facebook.request("me/feed", parameters, "POST");
			}
		} catch (Exception e) {
			// Any failure, including a network error, ends here with only a log line; the caller
			// is not told.
			Log.e("FacebookWallPoster", "Cannot post on Facebook: " + e.getMessage());
		}
	}
}
