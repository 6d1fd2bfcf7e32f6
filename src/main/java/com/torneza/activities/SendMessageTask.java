/*
 * Sends a text message to another user on a background thread and reports the result on the
 * message screen. It follows the same steps as PostTweetTask: a spinner prepared in the
 * constructor, dialog 2 closed and the spinner shown in onPreExecute, a POST made with the account
 * through HttpHelper.fetchWithAccount in doInBackground, and a toast or dialog chosen from the
 * status code in onPostExecute.
 */
package com.torneza.activities;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.torneza.R;
import com.torneza.utils.ApiRequest;
import com.torneza.utils.ApiPathRequest;
import com.torneza.utils.ApiResponse;
import com.torneza.utils.HttpHelper;
import com.torneza.utils.HttpMethod;

final class SendMessageTask extends AsyncTask {
	
	private MessageActivity activity;
	private String message;
	private ProgressDialog progressDialog;
	
	public SendMessageTask(MessageActivity activity,String message) { 
		this.activity = activity;
		this.message = message;
		progressDialog = new ProgressDialog(activity);
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);
		progressDialog.setMessage(activity.getString(R.string.message_sending_dots));
	}
	
	/**
	 * Returns the reply's HTTP status, or 600 when the request throws; 600 / 100 == 6 lands in the
	 * failure branch of onPostExecute.
	 */
	private Integer sendMessage() {
		Integer statusCode = null;
		try {
			ApiRequest httpRequest = new ApiPathRequest(HttpMethod.POST,"/users/send_message.json")
				.addParam("message",message)
				.addParam("uid",activity.userId)
				.build();
			ApiResponse httpResponse = HttpHelper.fetchWithAccount(httpRequest,activity);
			statusCode = httpResponse.getStatusCode();
		} catch (Exception e) {
			e.printStackTrace();
			statusCode = 600;
		}
		return statusCode;
	}
	
	@Override
	protected final Object doInBackground(Object... voids) {  
		return sendMessage();
	}
	
	@Override
	protected final void onPostExecute(Object result) {
		Integer statusCode = (Integer)result;
		if (statusCode == null) { statusCode = 0; }
		if ( (statusCode / 100) == 2 ) {
			try {
				//Check if the activity still exists
				if (!activity.isFinishing()) {
					Toast.makeText(activity,R.string.message_success,Toast.LENGTH_SHORT).show();
					progressDialog.dismiss();
				}
				
				//Finish the activity
				activity.finish();
			} catch (Exception e) {
				if (!activity.isFinishing()) {
					progressDialog.dismiss();
					// Dialog 2 is the failure dialog that onPreExecute closes again when the user
					// retries.
					activity.showDialog(2);
				}
				Log.e("DemoApp","Error: "+e.getMessage());
			}
		} else {
			if (!activity.isFinishing()) {
				progressDialog.dismiss();
				activity.showDialog(2);
			}
			Log.e("DemoApp","StatusCode "+statusCode);
		}
		// Cleared on each outcome so the activity's sendTask no longer points at this finished
		// task.
		activity.sendTask = null;
	}
	
	@Override
	protected final void onPreExecute() { 
		try {
			if (!activity.isFinishing()) { activity.dismissDialog(2); }
		} catch (Exception e) { }
		if (!activity.isFinishing()) { progressDialog.show(); }
	}
}
