package com.torneza.activities;

import android.os.AsyncTask;

import java.util.HashSet;

import org.json.JSONArray;

import com.torneza.utils.ApiRequest;
import com.torneza.utils.ApiPathRequest;
import com.torneza.utils.ApiResponse;
import com.torneza.utils.HttpHelper;
import com.torneza.utils.HttpMethod;

/**
 * Marks the notifications as read. Does this on a separate thread, as it is a background process.
 */
final class MarkNotificationsReadTask extends AsyncTask {

	private HomeActivity activity;
	
	/**
	 * Constructor.
	 * @param homeActivity Home screen activity.
	 */
	MarkNotificationsReadTask(HomeActivity homeActivity) {
		activity = homeActivity;
	}
	
	/**
	 * This is run in a background thread so does not affect the UI.
	 * @param voids Is void because no arguments required.
	 * @return Response received from the API.
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected final Object doInBackground(Object... voids) {
		return markNotificationsRead();
	}
	
	/**
	 * Tells the server via the API that notifications have been read.
	 * @return Response received from API.
	 */
	private String markNotificationsRead() {
		String httpResponse = null;
		try {
			//Create an array for the read IDs
			JSONArray jsonArray = new JSONArray();
			// Each ID is marked read in the activity before the request is sent, so the screen
			// updates even if the request fails.
			for (String id : (HashSet<String>)activity.unreadIds) {
				jsonArray.put(id);
				
				//Also mark the notification as read in the activity
				activity.markNotificationsRead(id);
			}
			
			//See if any IDs have been added
			int size = jsonArray.length();
			// With no unread IDs nothing is sent and the result is null.
			if (size > 0) {
				ApiRequest httpRequest = new ApiPathRequest(HttpMethod.POST,
						"account/notifications.json")
					.addParam("read_ids",jsonArray.toString())
					.build();
				ApiResponse httpResponseData = HttpHelper.fetchWithAccount(httpRequest,activity);
				httpResponse = httpResponseData.getBody();
				
				// Only cleared once the request returns without throwing. On failure the IDs stay
				// for a later run.
				activity.unreadIds.clear();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return httpResponse;
	}
}
