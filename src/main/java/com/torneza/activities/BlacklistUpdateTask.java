/*
 * Hides or unhides an app for the user by posting its package name to the blacklist add or remove
 * endpoint, with an indeterminate progress dialog while the call runs. onPostExecute toasts the
 * server's message. Only for a 2xx status does it broadcast an app-hidden or app-unhidden intent,
 * limited to this app's package. It then always finishes the activity.
 */
package com.torneza.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import com.torneza.utils.ApiRequest;
import com.torneza.utils.ApiPathRequest;
import com.torneza.utils.ApiResponse;
import com.torneza.utils.HttpHelper;
import com.torneza.utils.HttpMethod;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Background thread to update blacklist
 */
final class BlacklistUpdateTask extends AsyncTask<Object, Object, Object> {

	/* Owner activity */
	private BlacklistAppActivity activity;
	/* The progress dialog */
	private ProgressDialog progressDialog;
	/* The package name to update on blacklist */
	private final String packageName;
	/* Blacklist action: 1 adds, 2 removes */
	private final int action;

	/**
	 * Constructor
	 * 
	 * @param activity
	 * @param packageName
	 * @param action
	 */
	public BlacklistUpdateTask(BlacklistAppActivity activity,
			String packageName, int action) {
		this.activity = activity;
		this.packageName = packageName;
		this.action = action;
	}

	/**
	 * Request a change on the user's blacklist
	 */
	private ApiResponse requestBlacklistChange() {
		ApiResponse response = null;
		try {
			// Any action other than 1 keeps this remove path, so only 1 adds.
			String tail = "/account/blacklist/remove.json";
			switch (action) {
			case 1:
				tail = "/account/blacklist/add.json";
				break;
			case 2:
				tail = "/account/blacklist/remove.json";
				break;
			}

			ApiRequest request = new ApiPathRequest(HttpMethod.POST, tail).addParam(
					"package_name", packageName).build();
			response = HttpHelper.fetchWithAccount(request, activity);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return response;
	}

	@Override
	protected Object doInBackground(Object... args) {
		return requestBlacklistChange();
	}

	@Override
	protected void onPostExecute(Object result) {
		ApiResponse response = (ApiResponse) result;
		// A null response means the request threw in the background.
		if (response == null) {
			Toast.makeText(activity, "Cannot connect our servers",
					Toast.LENGTH_SHORT).show();
		} else {
			try {
				String resString = response.getBody();
				JSONObject json = new JSONObject(resString);
				// getString throws when "message" is missing, which skips both the toast and the
				// broadcast.
				String message = json.getString("message");
				Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();

				if (response.getStatusCode() / 100 == 2) {
					Intent broadcastIntent = new Intent(
							action == 1 ? "com.torneza.BROADCAST_APP_HIDDEN"
									: "com.torneza.BROADCAST_APP_UNHIDDEN")
							.putExtra("com.torneza.blacklist.EXTRA_PACKAGENAME",
									packageName).setPackage(
									activity.getPackageName());
					activity.sendBroadcast(broadcastIntent);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// cancel, unlike dismiss, also calls the activity's OnCancelListener registered in
		// onPreExecute.
		if (!activity.isFinishing())
			progressDialog.cancel();
		// Runs on success, error and failed connection alike.
		activity.finish();
	}

	@Override
	protected void onPreExecute() {
		progressDialog = new ProgressDialog(activity);
		progressDialog.setMessage(action == 1 ? "Hiding..."
				: "Unhiding...");
		progressDialog.setIndeterminate(true);
		progressDialog.setOnCancelListener(activity);
		progressDialog.show();
	}
}
