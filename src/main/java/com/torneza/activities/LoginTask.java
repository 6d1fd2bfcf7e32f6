/*
 * Signs in with an email or username and a password from LoginFormActivity. onPreExecute shows a
 * progress dialog that can't be cancelled, and the background step posts the credentials. On a 200
 * response with a JSON body, onPostExecute saves the Account, starts BookmarksSyncService and
 * opens HomeActivity; otherwise it shows a retry dialog. It sets activity.loginTask to null at the
 * end, so the activity no longer holds the task.
 */
package com.torneza.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.torneza.R;
import com.torneza.model.Account;
import com.torneza.services.BookmarksSyncService;
import com.torneza.utils.ApiRequest;
import com.torneza.utils.ApiPathRequest;
import com.torneza.utils.ApiResponse;
import com.torneza.utils.AppUtils;
import com.torneza.utils.HttpHelper;
import com.torneza.utils.HttpMethod;

import org.json.JSONObject;

final class LoginTask extends AsyncTask<Object, Void, Object> {

	/* The owner activity */
	private LoginFormActivity activity;
	/* Hashed password */
	private final String password;
	/* Email or username */
	private final String email;
	/* Request path */
	private final String path;
	/* Authentication mode */
	private final AuthMode loginMode = AuthMode.LOGIN;
	/* The progress dialog */
	private ProgressDialog progressDialog;

	/**
	 * Constructor
	 * 
	 * @param activity
	 * @param username
	 * @param password
	 */
	public LoginTask(LoginFormActivity activity, String username,
			String password) {
		this.activity = activity;
		this.path = "auth/torneza/login.json";
		// The raw password is not kept; only its AppUtils.sha1Hex result is stored and sent as
		// "pass".
		this.password = AppUtils.sha1Hex(password);
		this.email = username;
	}

	/**
	 * Performs username/password authentication
	 */
	private ApiResponse login() {
		ApiResponse response = null;
		try {
			ApiRequest request = new ApiPathRequest(HttpMethod.POST,
					"https://api.appfeed.example/3/auth/torneza/login.json").addParam(
					"email", email).addParam("pass", password).build();

			response = HttpHelper.fetchWithAccount(request, activity);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return response;
	}

	/**
	 * Perform username/password authentication
	 */
	protected Object doInBackground(Object... arg0) {
		return login();
	}

	/**
	 * On post execute, perform action
	 */
	protected void onPostExecute(Object input) {
		ApiResponse response = (ApiResponse) input;
		// A null response and a body that getJson does not turn into JSON both fall to the generic
		// retry dialog.
		JSONObject data = response != null ? response.getJson() : null;
		try {
			if (data != null && response.getStatusCode() == 200) {
				Account user = new Account(activity, data);
				user.save(true);
				activity.startService(new Intent(activity, BookmarksSyncService.class));
				// The isFinishing checks keep dialogs from being touched on a window that is
				// closing.
				if (!activity.isFinishing())
					progressDialog.dismiss();
				Intent intent = new Intent(activity, HomeActivity.class);
				// FLAG_ACTIVITY_CLEAR_TOP finishes activities above an existing HomeActivity
				// instead of stacking a new one.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				activity.startActivity(intent);
				activity.finish();
			} else if (data != null && response.getStatusCode() != 200) {
				if (!activity.isFinishing()) {
					progressDialog.dismiss();
					String message = data.optString("message");
					// A JSON error body shows the server's message; with an empty message only the
					// progress dialog is dismissed.
					if (message.length() > 0) {
						LoginFormActivity.createRetryDialog(activity, LoginFormActivity.getFailureMessage(activity, loginMode), message , loginMode).show();
					}
				}
			} else {
				if (!activity.isFinishing()) {
					progressDialog.dismiss();
					LoginFormActivity.createRetryDialog(activity, LoginFormActivity.getFailureMessage(activity, loginMode), activity.getString(R.string.message_retry) , loginMode).show();
				}
			}
		} catch (Exception e) {
			// Failures while saving or navigating take the same retry path as a missing response.
			e.printStackTrace();
			if (!activity.isFinishing()) {
				progressDialog.dismiss();
				LoginFormActivity.createRetryDialog(activity, LoginFormActivity.getFailureMessage(activity, loginMode), activity.getString(R.string.message_retry) , loginMode).show();
			}
			Log.e("TorneZa", "Error: " + e.getMessage());
		}
		activity.loginTask = null;
	}

	@Override
	protected void onPreExecute() {
		progressDialog = new ProgressDialog(activity);
		progressDialog.setIndeterminate(true);
		progressDialog.setMessage(activity.getString(R.string.loading_dots));
		progressDialog.setCancelable(false);
		progressDialog.show();

	}
}
