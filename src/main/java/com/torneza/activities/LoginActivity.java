/*
 * Entry screen that offers several ways to sign in. Every click is first checked for network
 * access and then dispatched by view id. Facebook opens its own activity, Twitter and Google open
 * a web-view login through openAuthUrl, and the info buttons show bundled raw pages. Own-account
 * and register open their forms, and each route records an analytics page view. The quick button
 * goes straight home for a premium account; otherwise it starts one QuickLoginTask, guarded by
 * loginTask. onResume leaves for home when the stored account is not premium.
 */
package com.torneza.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.torneza.R;
import com.torneza.activities.tracked.TrackedActivity;
import com.torneza.model.Account;
import com.torneza.utils.AppUtils;

public class LoginActivity extends TrackedActivity implements View.OnClickListener {
	
	
	/**
	 * Non-null while a quick login task exists; startLogin only creates a task when this is null.
	 */
	QuickLoginTask 		loginTask = null;
	
	
	/**
	 * Opens a login page, adding the account id and token if an account exists
	 * 
	 * @param context
	 * @param link
	 */
	public static void openAuthUrl(Context context, String link) {
		Intent intent = new Intent(context, LoginWebViewActivity.class);
		
		Account user = Account.load(context);
		if (user != null) {
			// The token is the SHA-1 hex of the account id joined to the SHA-1 hex of the secret.
			// Only the id and this hash go into the URL, never the raw secret.
			String token = AppUtils.sha1Hex( user.getId() + AppUtils.sha1Hex(user.getSecret()) );
			
			// The query is appended with '?', so link must not already have a query string; for
			// example .../login.php becomes .../login.php?aid=<id>&token=<hash>.
			intent.setData(
					Uri.parse(link + "?aid=" + user.getId() + "&token=" + token)
					);
		} else
			intent.setData(Uri.parse(link));
		
		context.startActivity(intent);
	}
	
	/**
	 * Start the quick login task unless one is already running
	 */
	final synchronized void startLogin() {
		// Synchronized together with the null check, so two fast clicks cannot start two tasks;
		// this method never resets the field.
		if (loginTask == null)
			(loginTask = new QuickLoginTask(this)).execute();
	}
	
	@Override
	public void onClick(View v) {
		// Every button, including the info pages, is blocked while offline; the toast is the only
		// feedback.
		if (!AppUtils.isNetworkConnected(this)) {
			Toast.makeText(this, getString(R.string.message_no_network), Toast.LENGTH_SHORT).show();
			return;
		}
		
		Intent intent;
		
		switch (v.getId()) {
		
			// Login:
			case (R.id.buttonFacebook):
				intent = new Intent(this, FacebookLoginActivity.class);
				// Keeps the Facebook screen out of recents. CLEAR_TOP closes any activities above
				// an existing instance of it.
				intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("gohomeafterfinish", false);

                this.startActivity(intent);
				
				com.google.android.apps.analytics.tracker.AnalyticsTracker.getInstance().trackPageView("/login/facebook");
				break;

			case (R.id.buttonTwitter):
				openAuthUrl(this, "https://api.sharehub.example/3/auth/twitter/login.php");
				com.google.android.apps.analytics.tracker.AnalyticsTracker.getInstance().trackPageView("/login/twitter");
				break;

			case (R.id.buttonGoogle):
				openAuthUrl(this, "https://api.sharehub.example/3/auth/google/login.php");
				com.google.android.apps.analytics.tracker.AnalyticsTracker.getInstance().trackPageView("/login/google");
				break;
		
			case (R.id.infoFacebook):
				WebviewDialogActivity.start(this, R.raw.info_facebook);
				com.google.android.apps.analytics.tracker.AnalyticsTracker.getInstance().trackPageView("/login/facebookinfo");
				break;

			case (R.id.infoTwitter):
				WebviewDialogActivity.start(this, R.raw.info_twitter);
				com.google.android.apps.analytics.tracker.AnalyticsTracker.getInstance().trackPageView("/login/twitterinfo");
				break;

			case (R.id.infoGoogle):
				WebviewDialogActivity.start(this, R.raw.info_google);
				com.google.android.apps.analytics.tracker.AnalyticsTracker.getInstance().trackPageView("/login/googleinfo");
				break;
			
			// Own account:
			case (R.id.buttonCustomLogin):
				this.startActivity(new Intent(this, LoginFormActivity.class));
				com.google.android.apps.analytics.tracker.AnalyticsTracker.getInstance().trackPageView("/login/torneza");
				break;
			
			// Register:
			case (R.id.buttonRegister):
				this.startActivity(new Intent(this, RegisterActivity.class));
				com.google.android.apps.analytics.tracker.AnalyticsTracker.getInstance().trackPageView("/register");
				break;

			// Quick:
			case (R.id.buttonQuick):
				// A premium account goes home directly and this screen finishes, so back does not
				// return here; this path starts no task and tracks no page view.
				Account user = Account.load(this);
				if (user != null && user.isPremium()) {
		            intent = new Intent(this, HomeActivity.class);
		            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		            startActivity(intent);
					finish();
					break;
				}

				// With no stored account, or a non-premium one, the quick login task starts.
				startLogin();
				com.google.android.apps.analytics.tracker.AnalyticsTracker.getInstance().trackPageView("/login/quick");
				break;

		}
	}
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		
		findViewById(R.id.buttonFacebook).setOnClickListener(this);
		findViewById(R.id.buttonGoogle).setOnClickListener(this);
		findViewById(R.id.buttonTwitter).setOnClickListener(this);
		findViewById(R.id.buttonQuick).setOnClickListener(this);
		findViewById(R.id.buttonCustomLogin).setOnClickListener(this);
		findViewById(R.id.infoFacebook).setOnClickListener(this);
		findViewById(R.id.infoTwitter).setOnClickListener(this);
		findViewById(R.id.infoGoogle).setOnClickListener(this);
		findViewById(R.id.buttonRegister).setOnClickListener(this);
		AppUtils.setDarkBackground(findViewById(android.R.id.content));
	}
	
	
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		
		switch (id) {
		
            // Dialog 1 offers retry and cancel; it is not cancelable, so only one of the two
            // buttons can close it.
            case (1): {
                dialog = new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage(R.string.message_retry)
                    .setCancelable(false)
                    .setPositiveButton(R.string.button_retry, new RetryClickListener(this))
                    .setNegativeButton(android.R.string.cancel, new CancelClickListener(this))
                    .create();
                break;
            }
		
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Account user = Account.load(this);

		// A stored non-premium account sends the user home and closes this screen. With no
		// account, or a premium one, the login options stay visible.
		if (user != null && !user.isPremium()) {
            Intent intent = new Intent(this, HomeActivity.class);
            startActivity(intent);
			finish();
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Tracked on every start, so coming back to this screen counts again.
		com.google.android.apps.analytics.tracker.AnalyticsTracker.getInstance().trackPageView("/login");
	}

}
