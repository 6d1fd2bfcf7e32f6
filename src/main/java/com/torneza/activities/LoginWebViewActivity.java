/*
 * Hosts a login web page in a WebView. onCreate prepares a progress dialog whose cancel closes the
 * activity and sets the result to canceled. It enables JavaScript, turns off saved passwords and
 * form data, installs LoginWebViewClient, and passes the start intent to onNewIntent. Any intent
 * whose data does not start with callbackUrl launches a LoginCheckTask for that URL. startAuth
 * runs one WebLoginTask while authTask is set, and clearAuthTask resets it. Cookies are wiped on
 * destroy, and the activity finishes whenever it pauses.
 */
package com.torneza.activities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.torneza.R;
import com.torneza.activities.tracked.TrackedActivity;

public class LoginWebViewActivity extends TrackedActivity implements DialogInterface.OnCancelListener  {

	WebView 		webView;
	
	 ProgressDialog 				progressDialog;
	 /**
	  * onNewIntent does not check data URIs that begin with this prefix.
	  */
	 String 						callbackUrl = "torneza://auth";
	private WebViewClient 			webViewClient = new LoginWebViewClient(this);
	 WebLoginTask 						authTask = null;
	
	
	/**
	 * Forget the finished auth task
	 */
	static void clearAuthTask(LoginWebViewActivity activity) {
		activity.authTask = null;
	}
	
	/**
	 * Helper to show a network error that closes the activity
	 */
	final void showNetworkError() {
		// Skipped while already finishing, so the toast and finish are not repeated.
		if (!isFinishing()) {
			Toast.makeText(this, getString(R.string.message_network_error), Toast.LENGTH_LONG).show();
			finish(); 
		}
	}
	
	/**
	 * Start the auth task unless one is already running
	 */
	final synchronized void startAuth(String accountId, String secret) {
		// Synchronized with the null check, so concurrent callers start only one task.
		if (authTask == null)
			(authTask = new WebLoginTask(this, accountId, secret)).execute();
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		finish();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		progressDialog = new ProgressDialog(this);
		progressDialog.setIndeterminate(true);
		progressDialog.setMessage( getString(R.string.loading_dots) );
		progressDialog.setOnCancelListener(this);
		
		// Default result is canceled
		setResult(RESULT_CANCELED);
		setContentView(R.layout.activity_login_webview);

		webView = (WebView) findViewById(R.id.webview);

		// Scroll settings
		webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

		webView.getSettings().setJavaScriptEnabled(true);

		webView.getSettings().setSavePassword(false);
		webView.getSettings().setSaveFormData(false);
		
		
		// Web client
		webView.setWebViewClient(webViewClient);
		
		// Handle the start intent
		onNewIntent(getIntent());
	}
	
	@Override
	protected void onDestroy() {
		// Removes every WebView cookie, not only the login page's, so no web session outlives this
		// screen.
		CookieManager.getInstance().removeAllCookie();
		super.onDestroy();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		Uri uri = intent.getData();
		
		// Leading and trailing spaces are trimmed before the prefix test; a null URI does nothing.
		if (uri != null && !uri.toString().trim().startsWith(callbackUrl)) {
		    (new LoginCheckTask(this, uri.toString())).execute();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
        // Any pause, such as switching apps, ends the screen, so a login in progress cannot be
        // resumed.
        finish();
	}
	
}
