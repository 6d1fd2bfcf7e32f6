package com.torneza.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.provider.SearchRecentSuggestions;

import com.torneza.R;
import com.torneza.model.Account;
import com.torneza.services.HomeSyncService;

/**
 * Logs the user out off the UI thread, then returns to the login screen. The dialog is shown
 * before the background work and dismissed after it.
 */
final class LogoutTask extends AsyncTask {
	private ProgressDialog progressDialog;
	private HomeActivity homeActivity;
	
	/**
	 * Constructor
	 * @param homeActivity Home activity.
	 */
	LogoutTask(HomeActivity homeActivity) {
		this.homeActivity = homeActivity;
	}
	
	/**
	 * Logs out and cleans up any temporary data.
	 * @param voids No arguments required.
	 * @return No return value.
	 */
	@Override
	protected final Object doInBackground(Object... voids) {
		//Remove the account
		Account.logout(homeActivity);
		
		//Stop the service
		Intent intent = new Intent(homeActivity,HomeSyncService.class);
		homeActivity.stopService(intent);
		
		//Clear the search suggestions
		new SearchRecentSuggestions(homeActivity,
				"com.torneza.SuggestionProvider",
				1).clearHistory();
		
		return null;
	}
	
	@Override
	protected final void onPreExecute() {
		progressDialog = new ProgressDialog(homeActivity);
		progressDialog.setMessage(homeActivity.getString(R.string.home_message_cleaning));
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);
		// Showing a dialog on a finishing activity can fail, so it is only shown while the
		// activity is still alive.
		if (!homeActivity.isFinishing()) { progressDialog.show(); }
	}
	
	@Override
	protected final void onPostExecute(Object result) {
		if (!homeActivity.isFinishing()) { progressDialog.dismiss(); }
		// Login is opened even if this activity is already finishing, and this activity is then
		// closed behind it.
		homeActivity.startActivity(new Intent(homeActivity,LoginActivity.class));
		homeActivity.finish();
	}

}
