package com.torneza.activities;

import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.torneza.R;

/**
 * Listens for callbacks from the web view.
 */
final class LoginWebViewClient extends WebViewClient {

	private LoginWebViewActivity activity;
	
	/**
	 * Constructor
	 * @param activity Login web view activity.
	 */
	LoginWebViewClient(LoginWebViewActivity activity) {
		this.activity = activity;
	}
	
	/**
	 * Receives the callback from the web view.
	 * @param webView View that was requested.
	 * @param url URL that was requested.
	 * @return Boolean to indicate whether the URL was handled.
	 */
	@Override
	public final boolean shouldOverrideUrlLoading(WebView webView,String url) {
		boolean isHandled = false;
		
		// Only URLs starting with callbackUrl are handled here. Any other URL returns false, and
		// the web view loads it as usual.
		if (url != null && url.startsWith(activity.callbackUrl)) {
			try {
				Uri uri = Uri.parse(url);
				// Status "ok" passes id and secret to startAuth; either one is null if it is
				// missing from the query.
				if ("ok".equals(uri.getQueryParameter("status"))) {
					String userId = uri.getQueryParameter("id");
					String secret = uri.getQueryParameter("secret");
					activity.startAuth(userId,secret);
				} else if ("error".equals(uri.getQueryParameter("status")) && uri.getQueryParameter("message") != null) {
					String message = uri.getQueryParameter("message");
					Log.e("DemoApp","Error: Error sent by server, URL: "+url);
					Log.e("DemoApp","Error: Error sent by server, message: "+message);
					if (!activity.isFinishing()) {
						Toast.makeText(activity,message,Toast.LENGTH_LONG).show();
						activity.finish();
					}
				} else {
					Log.e("DemoApp","Error: Override URL: "+url);
					activity.showNetworkError();
				}
				
				//Mark as handled
				isHandled = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return isHandled;
	}
	
	@Override
	public final void onReceivedError(WebView view,int errorCode,String description,String failingUrl) {
		Log.w("DemoApp","Error "+errorCode+": "+description);
		activity.showNetworkError();
	}
	
	@Override
	public final void onPageStarted(WebView view,String url,Bitmap favicon) {
		// Every page start reuses the activity's single dialog, and onPageFinished dismisses it.
		activity.progressDialog.setMessage(activity.getString(R.string.loading_dots));
		if (!activity.isFinishing()) { activity.progressDialog.show(); }
	}
	
	@Override
	public final void onPageFinished(WebView view,String url) {
		if (!activity.isFinishing()) { activity.progressDialog.dismiss(); }
	}
}
