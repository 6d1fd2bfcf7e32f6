package com.torneza.activities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.os.AsyncTask;

import com.torneza.R;
import com.torneza.utils.AppUtils;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Loads the apps on the user's device on a separate thread.
 */
final class LoadAppsTask extends AsyncTask implements DialogInterface.OnCancelListener {

	private MyAppsActivity activity;
	private Comparator comparator;
	private ProgressDialog progressDialog;
	
	/**
	 * Constructor.
	 * @param activity The activity.
	 */
	LoadAppsTask(MyAppsActivity activity) {
		this.activity = activity;
		// Sorts by upper-cased label, so the list comes out in case-insensitive order.
		this.comparator = new AppLabelComparator(this);
	}
	
	/**
	 * Load the apps in a background thread.
	 * @param voids Is void because no arguments required.
	 * @return Sorted list of apps.
	 */
	@Override
	protected final Object doInBackground(Object... voids) {
		List<ApplicationInfo> listOfApps = AppUtils.getInstalledApps(activity,true);
		// Sorting happens on the background thread. The shared static list is only replaced in
		// onPostExecute.
		Collections.sort(listOfApps,comparator);
		return listOfApps;
	}
	
	@Override
	protected final void onPreExecute() {
		//Display a "loading" spinner
		progressDialog = new ProgressDialog(activity);
		progressDialog.setMessage(activity.getString(R.string.loading_dots));
		progressDialog.setIndeterminate(true);
		// Cancelling the spinner closes the whole activity through onCancel below.
		progressDialog.setOnCancelListener(this);
		progressDialog.show();
	}
	
	@Override
	protected final void onPostExecute(Object listObject) {
		List<ApplicationInfo> listOfApps = (List<ApplicationInfo>)listObject;
		
		// apps is static, so its contents are swapped in place rather than the list being
		// reassigned.
		MyAppsActivity.apps.clear();
		MyAppsActivity.apps.addAll(listOfApps);
		
		//Update the list of apps
		activity.adapter.notifyDataSetChanged();
		
		//Get the list of friends who have the app
		if (MyAppsActivity.apps.size() > 0) {
			new LoadSameAppsFriendsTask(activity).execute();
		}
		
		if (!activity.isFinishing()) { progressDialog.dismiss(); }
	}
	
	@Override
	public final void onCancel(DialogInterface dialog) {
		activity.finish();
	}
}
