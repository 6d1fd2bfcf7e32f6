/*
 * Finishes a web login in the background. doInBackground fetches the account JSON for accountId
 * with the given auth parameters. onPostExecute runs on the UI thread: it turns the JSON into an
 * Account, saves it as the signed-in account, marks the history and wall pages stale and starts
 * the bookmarks sync service. The progress dialog is built in the constructor, shown in
 * onPreExecute and dismissed at the end. The login activity is finished whether the fetch worked
 * or not.
 */
package com.torneza.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.torneza.R;
import com.torneza.fragments.HistoryFragment;
import com.torneza.fragments.WallFragment;
import com.torneza.model.Account;
import com.torneza.services.BookmarksSyncService;
import com.torneza.utils.ApiRequest;
import com.torneza.utils.ApiPathRequest;
import com.torneza.utils.HttpHelper;
import com.torneza.utils.HttpMethod;
import com.torneza.utils.AppState;

import org.json.JSONObject;

/**
 * Fetches the account after the web login, saves it and closes the login activity on success or
 * failure.
 */
final class WebLoginTask extends AsyncTask {

	/**
	 * Sent to the server as the "aid" parameter.
	 */
	private final String accountId;
	/**
	 * Added to the request in one call through addParams, exactly as received.
	 */
	private final String authParams;
	/**
	 * Also used from the background thread, where fetchRaw gets it as its context.
	 */
	private LoginWebViewActivity activity;
	private ProgressDialog progressDialog;

	public WebLoginTask(LoginWebViewActivity activity, String accountId, String authParams) {
		this.activity = activity;
		this.accountId = accountId;
		this.authParams = authParams;
		// Built on the creating thread and not cancelable, so the user cannot back out before
		// onPostExecute finishes the activity.
		this.progressDialog = new ProgressDialog(activity);
		this.progressDialog.setIndeterminate(true);
		this.progressDialog.setCancelable(false);
		this.progressDialog.setMessage(activity.getString(R.string.loading_dots));
	}

	/**
	 * Returns null on any failure, such as a network error or a body that is not JSON;
	 * onPostExecute treats null as a network error.
	 */
	private JSONObject fetchAccount() {
		JSONObject json = null;
		try {
			// Built for an absolute address rather than a relative API path like the one
			// HistoryFragment uses.
			ApiRequest request = new ApiPathRequest(HttpMethod.GET, "https://api.sharehub.example/3/account/show.json").build(); 
			request.addParam("aid", accountId);
			request.addParams(authParams);
			String response = HttpHelper.fetchRaw(request, activity).getBody();
			// A body that is not a JSON object throws here and is caught below, so json stays
			// null.
			json = new JSONObject(response);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return json;
	}
	
	@Override
	protected final Object doInBackground(Object... notused) {
		return fetchAccount();
	}

	@Override
	protected final void onPostExecute(Object result) {
		JSONObject jsonAccount = (JSONObject) result;
		if (jsonAccount != null) {
			try {
				// Saving comes first; an exception here skips the component enabling and sync
				// service start below.
				Account ac = new Account(activity, jsonAccount);
				// replace=true stores the account even when nobody was signed in, replacing any
				// earlier account.
				ac.save(true);
				
				// Both pages are marked under their class names so they reload for the new
				// account; HistoryFragment.isCached checks the same key.
				AppState.invalidateCache(activity, HistoryFragment.class.getName());
				AppState.invalidateCache(activity, WallFragment.class.getName());
				
				// start sync service
				activity.startService(new Intent(activity, BookmarksSyncService.class));
				
				// show success
				if (!activity.isFinishing())
					Toast.makeText(activity, activity.getString(R.string.profile_login_ok), Toast.LENGTH_SHORT).show();
			} catch (Exception e) {
				if (!activity.isFinishing())
					Toast.makeText(activity, activity.getString(R.string.message_network_error), Toast.LENGTH_LONG).show();
				Log.e("ShareHub", "Error: " + e.getMessage());
			}
		} else {
			if (!activity.isFinishing())
				Toast.makeText(activity, activity.getString(R.string.message_network_error), Toast.LENGTH_LONG).show();
			Log.e("ShareHub", "Error: Account is null");
		}
		
		// close the window
		LoginWebViewActivity.clearAuthTask(activity);
		// clearAuthTask and finish() run on both paths; only the dismiss is skipped once the
		// activity is finishing.
		if (!activity.isFinishing())
			progressDialog.dismiss();
		activity.finish();
		
	}

	@Override
	protected final void onPreExecute() {
		progressDialog.show();
	}
}
