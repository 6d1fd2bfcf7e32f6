/*
 * Requests a password reset for an email address on a background thread and reports the outcome in
 * dialogs on the login form. onPreExecute shows a non-cancelable spinner, doInBackground posts the
 * email through HttpHelper.fetchWithAccount, and onPostExecute dismisses the spinner and chooses a
 * dialog from the status code and JSON body. At the end it clears the activity's lostPasswordTask
 * field so the form can start another request.
 */
package com.torneza.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import com.torneza.R;
import com.torneza.utils.ApiRequest;
import com.torneza.utils.ApiPathRequest;
import com.torneza.utils.ApiResponse;
import com.torneza.utils.HttpHelper;
import com.torneza.utils.HttpMethod;

import org.json.JSONObject;

final class ForgotPasswordTask extends AsyncTask{
	private final String forgotPasswordPath;
	
	private LoginFormActivity activity;
	private final String email;
	private ProgressDialog progressDialog;
	
	public ForgotPasswordTask(LoginFormActivity activity,String email) {
		this.activity = activity;
		this.email = email;
		this.forgotPasswordPath = "auth/torneza/forgotten_password.json";
	}
	
	/**
	 * Returns null when building or sending the request throws, which onPostExecute answers with
	 * the generic retry dialog.
	 */
	private ApiResponse resetPassword() {
		ApiResponse httpResponse = null;		
		try {
			String url = "https://api.demoapp.example/3/" +forgotPasswordPath;
			ApiRequest httpRequest = new ApiPathRequest(HttpMethod.POST,url).addParam("email", email).build();
			httpResponse = HttpHelper.fetchWithAccount(httpRequest,activity);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return httpResponse;
	}
	
	@Override
	protected final Object doInBackground(Object... voids) {
		return resetPassword();
	}
	
	@Override
	protected final void onPostExecute(Object result) {
		ApiResponse httpResponse = (ApiResponse)result;		
		
		// With no response json stays null. The branches below split into 200 with JSON, non-200
		// with JSON, and everything else, including a response whose body gave no JSON.
		JSONObject json = httpResponse != null ? httpResponse.getJson() : null;
		try {
			if(httpResponse != null && httpResponse.getStatusCode() == 200 && json != null){
				if(!activity.isFinishing()){
					progressDialog.dismiss();
					String message = json.optString("message");
					// optString returns an empty string for a missing key, so a success without a
					// message dismisses the spinner but shows no dialog.
					if(message.length() > 0){
						String title = this.activity.getString(R.string.profile_forgotten_password);
						new AlertDialog.Builder(activity)
						.setIcon(android.R.drawable.ic_dialog_alert).setTitle(title)
						.setMessage(message)
						.setCancelable(false)
						.setPositiveButton(android.R.string.ok,new LoginFormCancelClickListener(activity))
						.setNegativeButton(android.R.string.cancel,new LoginFormCancelClickListener(activity)).create().show();
					}
				}
			}else if(httpResponse != null && httpResponse.getStatusCode() != 200 && json != null){
				if (!activity.isFinishing()) {
					progressDialog.dismiss();
					String message = json.optString("message");
					if(message.length() > 0){
						// The server's own error text goes into a retry dialog opened in
						// forgotten-password mode.
						Dialog messageDialog = LoginFormActivity.createRetryDialog(activity,this.activity.getString(R.string.profile_forgotten_password),message,AuthMode.FORGOTTEN_PASS);
						messageDialog.show();
					}
				}
			} else {
				if (!activity.isFinishing()) {
					progressDialog.dismiss();
					Dialog messageDialog = LoginFormActivity.createRetryDialog(activity,this.activity.getString(R.string.profile_forgotten_password),this.activity.getString(R.string.message_retry),AuthMode.FORGOTTEN_PASS);
					messageDialog.show();
				}
			}
		}
		catch(Exception e){
			e.printStackTrace();			
			if(!this.activity.isFinishing()){
				progressDialog.dismiss();
				Dialog messageDialog = LoginFormActivity.createRetryDialog(activity,this.activity.getString(R.string.profile_lost_password),this.activity.getString(R.string.message_retry),AuthMode.FORGOTTEN_PASS);
				messageDialog.show();
			}
			
			Log.e("DemoApp","Error: "+e.getMessage());
		}
		// Reached after each branch and after a caught exception, so the activity's field no
		// longer points at this finished task.
		activity.lostPasswordTask = null;
	}
	
	@Override
	protected final void onPreExecute() {
		this.progressDialog = new ProgressDialog(this.activity);
		this.progressDialog.setIndeterminate(true);
		this.progressDialog.setMessage(activity.getString(R.string.profile_reset_forgotten_password));
		this.progressDialog.setCancelable(false);
		
		progressDialog.show();
	}
}
