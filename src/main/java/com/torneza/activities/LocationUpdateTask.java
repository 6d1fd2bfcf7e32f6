/*
 * Reverse-geocodes the phone location on a background thread, stores it with AppState.saveLocation
 * and posts it to the server at most once a day. The time of the last successful post is kept in
 * default shared preferences and written only after a 200 response, so a failed post is tried
 * again on the next run. Only the first element of the passed array is used.
 */
package com.torneza.activities;

import android.app.AlarmManager;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.torneza.model.GeoPlace;
import com.torneza.utils.ApiRequest;
import com.torneza.utils.ApiPathRequest;
import com.torneza.utils.ApiResponse;
import com.torneza.utils.AppUtils;
import com.torneza.utils.HttpHelper;
import com.torneza.utils.HttpMethod;
import com.torneza.utils.AppState;

import java.util.List;
import java.util.Locale;

final class LocationUpdateTask extends AsyncTask<Object, Void, Void> {

	/* Owner activity */
	private HomeActivity activity;

	/**
	 * Constructor
	 * 
	 * @param activity
	 */
	LocationUpdateTask(HomeActivity activity) {
		this.activity = activity;
	}

	/**
	 * Resolve the phone location and send it at most once a day, on
	 * background thread
	 * 
	 * @param locations
	 */
	private Void updateLocation(Location... locations) {
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(activity);
		long lastUpdate = pref.getLong(
				"com.torneza.LAST_LOCATION_UPDATE", 0L);
		// With no stored time, the default 0 lets the first run pass; otherwise more than
		// AlarmManager.INTERVAL_DAY (86,400,000 ms) must have passed, e.g. a stored 1,000 allows a
		// run only once the clock exceeds 86,401,000.
		if (System.currentTimeMillis() - lastUpdate > AlarmManager.INTERVAL_DAY) {
			Geocoder coder = new Geocoder(activity, Locale.ENGLISH);
			try {
				// Asks the geocoder for at most one address.
				List<Address> addresses = coder.getFromLocation(
						locations[0].getLatitude(),
						locations[0].getLongitude(), 1);
				if (addresses != null && addresses.size() > 0) {
					Address address = addresses.get(0);
					GeoPlace place = new GeoPlace(locations[0].getLatitude()
							+ "", locations[0].getLongitude() + "",
							address.getCountryCode(), address.getAdminArea(),
							address.getLocality());
					AppState.saveLocation(activity, place);

					ApiRequest request = new ApiPathRequest(HttpMethod.POST,
							"https://api.appfeed.example/3/account/update_location.json")
							.addParams(AppUtils.toLocationParams(place)).build();
					ApiResponse response = HttpHelper.fetchWithAccount(
							request, activity);
					if (response.getStatusCode() == 200) {
						pref.edit()
								.putLong("com.torneza.LAST_LOCATION_UPDATE",
										System.currentTimeMillis()).commit();
					}
				} else {
					// When geocoding finds nothing, the coordinates are still saved with empty
					// country, area and locality, but nothing is posted and the timestamp is
					// unchanged.
					GeoPlace place = new GeoPlace(locations[0].getLatitude()
							+ "", locations[0].getLongitude() + "", "", "", "");
					AppState.saveLocation(activity, place);
				}
			} catch (Exception e) {
				// Geocoder and network failures end here, leaving the timestamp unchanged.
				e.printStackTrace();
			}
		}
		return null;
	}

	@Override
	protected Void doInBackground(Object... params) {
		return updateLocation((Location) params[0]);
	}
}
