/*
 * Registration form that checks a name, an email and a password locally before starting a
 * background registration task. A click on OK runs submit(), which shows the first failing check
 * as a centered toast and only then creates the task, at most one at a time. Two static helpers
 * serve the account flow: one picks the failure text for an AuthMode, and one builds a
 * non-cancelable dialog whose buttons are wired to retry and cancel listeners bound to this
 * activity and mode.
 */
package com.torneza.activities;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.torneza.R;
import com.torneza.activities.tracked.TrackedActivity;
import com.torneza.utils.AppUtils;

public class RegisterActivity extends TrackedActivity implements View.OnClickListener {

	private EditText emailInput;
	private EditText passwordInput;
	private EditText nameInput;
	
	/**
	 * While this is non-null, submit() starts no new task, so repeated taps on OK cannot launch a
	 * second request.
	 */
	RegisterTask registerTask = null;

	// Dialog offering to retry a failed account request.
	static AlertDialog createRetryDialog(RegisterActivity activity, String title, String message, AuthMode action) {
		// Cancel is disabled, so the user must choose either retry, which carries the same
		// AuthMode, or cancel.
		return new AlertDialog.Builder(activity).setIcon(android.R.drawable.ic_dialog_alert).setTitle(title)
				.setMessage(message).setCancelable(false)
				.setPositiveButton(R.string.button_retry, new RegisterRetryClickListener(activity, action))
				.setNegativeButton(android.R.string.cancel, new RegisterCancelClickListener(activity)).create();
	}

	/**
	 * REGISTER and LOGIN map to their string resources; any other mode yields an empty string
	 * rather than null.
	 */
	static String getFailureMessage(RegisterActivity activity, AuthMode action) {
		String message;
		switch (action) {
		case REGISTER:
			message = activity.getString(R.string.profile_registration_failed);
			break;
		case LOGIN:
			message = activity.getString(R.string.profile_login_failed);
			break;
		default:
			message = "";
			break;
		}
		return message;
	}

	final void submit() {
		final String email = emailInput.getText().toString().trim();

		// The password is not trimmed, so leading or trailing spaces count toward its 6-character
		// minimum.
		final String password = passwordInput.getText().toString();
		final String name = nameInput.getText().toString().trim();
		if (name.length() <= 0) {
			showToast(R.string.profile_name_tooshort);
		} else if (email.length() >= 6 && AppUtils.isValidEmail(email)) {
			if (password.length() >= 6) {
				if (registerTask == null) {
					registerTask = new RegisterTask(this, email, password, name);
					registerTask.execute();
				}
			} else {
				showToast(R.string.profile_pass_tooshort);
			}
		} else {
			showToast(R.string.profile_email_notvalid);
		}
	}
	
	
	private void showToast(int stringId) {
		Toast toast = Toast.makeText(getApplicationContext(), stringId, Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	@Override
	public void onClick(final View v) {
		// OK submits the form and close finishes the activity; any other view is ignored.
		switch (v.getId()) {
		case R.id.Button_OK:
			submit();
			break;
		case R.id.buttonClose:
			finish();
			break;
		default:
			break;
		}
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		emailInput = (EditText) findViewById(R.id.emailEditText);
		passwordInput = (EditText) findViewById(R.id.passwordEditText);
		nameInput = (EditText) findViewById(R.id.nameEditText);
		findViewById(R.id.Button_OK).setOnClickListener(this);
		findViewById(R.id.buttonClose).setOnClickListener(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// This runs on every onStart, so returning to the screen records another page view.
		com.google.android.apps.analytics.tracker.AnalyticsTracker.getInstance().trackPageView("/register");
		
	}

}
