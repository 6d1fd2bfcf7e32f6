/*
 * Saves EditAccountActivity's profile form: username, bio, privacy, picture and a picture top
 * margin are posted, and a 200 response body is parsed into an Account and saved. On success the
 * activity gets result code 123 and finishes; on any failure dialog 2 is shown. activity.saveTask
 * is set to null at the end either way.
 */
package com.torneza.activities;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import com.torneza.R;
import com.torneza.model.Account;
import com.torneza.utils.ApiRequest;
import com.torneza.utils.ApiPathRequest;
import com.torneza.utils.ApiResponse;
import com.torneza.utils.HttpHelper;
import com.torneza.utils.HttpMethod;

import org.json.JSONObject;

final class SaveProfileTask extends AsyncTask<Object, Void, Object> {

	/* Parent activity */
	private EditAccountActivity activity;
	/* Progress dialog */
	private ProgressDialog progressDialog;

	/**
	 * Constructor
	 * 
	 * @param activity
	 */
	public SaveProfileTask(EditAccountActivity activity) {
		this.activity = activity;
		// The progress dialog is built here but shown only in onPreExecute.
		progressDialog = new ProgressDialog(activity);
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);
		progressDialog.setMessage(activity.getString(R.string.saving_dots));
	}

	/**
	 * Attempt update of user details
	 */
	private JSONObject saveProfile() {
		JSONObject json = null;
		try {
			ApiRequest request = new ApiPathRequest(HttpMethod.POST,
					"https://api.appfeed.example/3/account/update.json")
					.build();

			request.addParam("username", activity.usernameField.getText().toString());
			request.addParam("bio", activity.bioField.getText().toString());
			request.addParam("privacy", EditAccountActivity.getSelectedPrivacy(activity) + "");
			request.addParam("picture", activity.selectedPictureUrl);
			Account user = Account.load(activity);
			// Margin order: a margin recorded in marginTops for the selected URL wins. Otherwise,
			// if the URL is still the saved account's picture, its stored margin is reused;
			// failing both, "0" is sent. For example, a new picture with no recorded margin sends
			// "0".
			if (activity.marginTops.get(activity.selectedPictureUrl) != null) {
				request.addParam("picture_margin_top",
						activity.marginTops.get(activity.selectedPictureUrl) + "");
			} else if (user != null
					&& activity.selectedPictureUrl.equals(user
							.getPicture())) {
				request.addParam("picture_margin_top",
						user.getPictureMarginTop() + "");
			} else {
				request.addParam("picture_margin_top", "0");
			}

			ApiResponse response = HttpHelper.fetchWithAccount(request,
					activity);
			// Any other status leaves json null, which onPostExecute reports through dialog 2.
			if (response.getStatusCode() == 200) {
				json = new JSONObject(response.getBody());
			}
		} catch (Exception e) {
			Log.e("TorneZa",
					"Error while updating user details..." + e.getMessage());
			e.printStackTrace();
		}
		return json;
	}

	@Override
	protected Object doInBackground(Object... arg0) {
		return saveProfile();
	}

	@Override
	protected void onPostExecute(Object input) {
		JSONObject json = (JSONObject) input;
		if (json != null) {
			try {
				// The response body is taken as the updated account data; if the Account
				// constructor or save throws, the catch shows dialog 2.
				new Account(activity, json).save(true);

				if (!activity.isFinishing())
					progressDialog.dismiss();
				activity.setResult(123);
				activity.finish();
			} catch (Exception e) {
				if (!activity.isFinishing()) {
					progressDialog.dismiss();
					activity.showDialog(2);
				}
				Log.e("TorneZa", "Error: " + e.getMessage());
			}
		} else {
			if (!activity.isFinishing()) {
				progressDialog.dismiss();
				activity.showDialog(2);
			}
			Log.e("TorneZa", "Error: null");
		}
		activity.saveTask = null;
	}

	@Override
	protected void onPreExecute() {
		try {
			// Dismisses a dialog 2 left over from an earlier failure; dismissDialog throws if it
			// was never shown, so the exception is swallowed.
			if (!activity.isFinishing())
				activity.dismissDialog(2);
		} catch (Exception e) {
		}

		if (!activity.isFinishing())
			progressDialog.show();
	}

}
