package com.torneza.activities;

import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import org.json.JSONObject;

import com.torneza.utils.ApiRequest;
import com.torneza.utils.ApiPathRequest;
import com.torneza.utils.ApiResponse;
import com.torneza.utils.AppUtils;
import com.torneza.utils.HttpHelper;
import com.torneza.utils.HttpMethod;

/**
 * Retrieves any friends using the same apps and tells the activity to display them.
 * Run this on a separate thread as the server requires some processing time.
 */
final class LoadSameAppsFriendsTask extends AsyncTask {
	
	private MyAppsActivity activity;
	
	/**
	 * Constructor.
	 * @param activity My apps activity.
	 */
	LoadSameAppsFriendsTask(MyAppsActivity activity) {
		this.activity = activity;
	}
	
	/**
	 * Retrieves the list of apps and friends using them in the background.
	 * @param voids Is void because no arguments required.
	 * @return Response received from the API.
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected final Object doInBackground(Object... voids) {  
		return loadMyApps();
	}
	
	/**
	 * Sends the list of apps to the back-end. This returns the list of apps that the current
	 * user has in common with their friends.
	 * @return Response received from the API.
	 */
	private JSONObject loadMyApps() {
		// Stays null on any failure; onPostExecute then leaves the current list untouched.
		JSONObject jsonResponse = null;
		try {
			ApiRequest httpRequest = new ApiPathRequest(
					HttpMethod.POST,
					"/account/my_apps.json")
				.addParam("imei",AppUtils.getDeviceId(activity))
				.addParam("model",Build.MODEL)
				.build();
			// Uses fetch rather than fetchWithAccount, with the shared AppUtils.TIMEOUT_MS
			// timeout.
			ApiResponse httpResponse = HttpHelper.fetch(httpRequest,AppUtils.TIMEOUT_MS,activity);
			jsonResponse = httpResponse.getJson();
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("DemoApp","Could not retrieve friends with same apps.");
		}
		return jsonResponse;
	}
	
	@Override
	protected final void onPostExecute(Object jsonObject) {
		JSONObject jsonUsers = (JSONObject)jsonObject;
		if (jsonUsers != null) {
			// The response is stored on the activity first, so the activity and the adapter hold
			// the same object.
			activity.appsJson = jsonUsers;
			activity.adapter.setFriendsData(activity.appsJson);
			activity.adapter.notifyDataSetChanged();
		}
	}
}
