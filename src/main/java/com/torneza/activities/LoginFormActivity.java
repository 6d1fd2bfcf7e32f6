/*
 * Email-and-password sign-in form with a lost-password flow. OK validates both fields and starts
 * one LoginTask. The lost-password button validates the email and then shows confirmation dialog
 * 1, whose yes button is handled by LostPasswordConfirmListener. The task fields allow each task
 * only one run while they are set. Static helpers build a retry dialog and a failure message for a
 * given AuthMode.
 */
package com.torneza.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.torneza.R;
import com.torneza.activities.tracked.TrackedActivity;
import com.torneza.utils.AppUtils;

/**
 * Login form
 */
public class LoginFormActivity extends TrackedActivity implements View.OnClickListener {

	EditText 			emailField;
	private EditText 	passwordField;
	
	ForgotPasswordTask 		lostPasswordTask = null;
	LoginTask  				loginTask = null;
	

	/**
	 * Build a dialog that offers to retry the failed action
	 */
	static AlertDialog createRetryDialog(LoginFormActivity activity, String title, String message, AuthMode action) {
		// The retry listener gets the action that failed. Since the dialog is not cancelable, back
		// cannot dismiss it and only the two buttons close it.
		return new AlertDialog.Builder(activity)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle(title)
			.setMessage(message)
			.setCancelable(false)
			.setPositiveButton(R.string.button_retry, new LoginFormRetryClickListener(activity, action))
			.setNegativeButton(android.R.string.cancel, new LoginFormCancelClickListener(activity))
			.create();
	}
	
	/**
	 * Message shown when the given action failed
	 */
	static String getFailureMessage(LoginFormActivity activity, AuthMode action) {
		String message;
		switch (action) {
			case REGISTER:
				message = activity.getString(R.string.profile_registration_failed);
				break;
			
			case LOGIN:
				message = activity.getString(R.string.profile_login_failed);
				break;
			
			// Actions other than REGISTER and LOGIN give an empty message.
			default:
				message = "";
				break;
		}
		return message;
	}
	
	/**
	 * Check if fields are valid, run the login task
	 */
	final void attemptLogin() {
		// The email is trimmed before checking, but the password is taken as typed, so spaces
		// count toward its length.
		String email = emailField.getText().toString().trim();
		String passw = passwordField.getText().toString();
		if (email.length() < 6 || !AppUtils.isValidEmail(email)) {
			showMessage(R.string.profile_email_notvalid);
			return;
		} else if (passw.length() < 5) {
			showMessage(R.string.profile_pass_tooshort);
			return;
		}
		
		// Invalid input returned above with a toast; a task that already exists blocks a new one.
		if (loginTask == null) 
		    (loginTask = new LoginTask(this, email, passw)).execute();
	}
	
	/**
	 * Show a text toast
	 * 
	 * @param message
	 */
	final void showMessage(int message) {
		// Uses the application context and centers a long toast on screen.
		Toast toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}
	
	/**
	 * Check the email field, run the lost password task
	 */
	static void startLostPasswordTask(LoginFormActivity activity) {
		// Unlike attemptLogin, the email is not trimmed and only needs an '@' and 6 or more
		// characters, so surrounding spaces count toward the length.
		String email = activity.emailField.getText().toString();
		if (!email.contains("@") || email.length() < 6) {
			activity.showMessage(R.string.profile_email_notvalid);
			return;
		}
		
		if (activity.lostPasswordTask == null)
			(activity.lostPasswordTask = new ForgotPasswordTask(activity, email)).execute();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		
			case (R.id.Button_OK):
				attemptLogin();
				break;
			
			
			case (R.id.buttonClose):
				finish();
				break;
			
			
			case (R.id.buttonLostPassword):
				String email = emailField.getText().toString();
				// The same check as startLostPasswordTask, done before confirming, so an invalid
				// email never reaches the dialog.
				if (!email.contains("@") || email.length() < 6) {
					showMessage(R.string.profile_email_notvalid);
					break;
				}
				
				showDialog(1);
				
				break;
			
		}
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login_form);

		emailField = (EditText) findViewById(R.id.emailEditText);
		passwordField = (EditText) findViewById(R.id.passwordEditText);

		findViewById(R.id.Button_OK).setOnClickListener(this);
		findViewById(R.id.buttonClose).setOnClickListener(this);
		findViewById(R.id.buttonLostPassword).setOnClickListener(this);
	}

	
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		
		switch (id) {
		
            // Cancelable, and 'no' has no listener, so declining only closes the dialog.
            case (1): {
                dialog = new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .setTitle(R.string.profile_lost_password_title)
                    .setMessage(R.string.profile_lost_password_desc)
                    .setCancelable(true)
                    .setPositiveButton(android.R.string.yes, new LostPasswordConfirmListener(this))
                    .setNegativeButton(android.R.string.no, null)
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
	protected void onStart() {
		super.onStart();
		com.google.android.apps.analytics.tracker.AnalyticsTracker.getInstance().trackPageView("/loginForm");
	}
	
}
