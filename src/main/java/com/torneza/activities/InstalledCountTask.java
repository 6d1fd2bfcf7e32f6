/*
 * Counts installed apps off the UI thread. Back on the UI thread it stores the count as text in
 * HomeActivity.appCount, shows it in myAppsCounter and saves it under "sInstalledCount" in the
 * default preferences.
 */
package com.torneza.activities;

import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.torneza.utils.AppUtils;

final class InstalledCountTask extends AsyncTask
{
		
		private HomeActivity activity;
		
		InstalledCountTask( HomeActivity activity )
		{
			this.activity = activity;
		}
		
		@Override
		protected final Object doInBackground( Object... args )
		{
			return AppUtils.getInstalledApps( activity,
					   false ).size();
		}
		
		@Override
		protected final void onPostExecute( Object result )
		{
			Integer count = (Integer) result;
			
			if ( count != null )
			{
				// Concatenating with an empty string gives the decimal text, so a count of 37
				// becomes "37".
				HomeActivity.appCount = "" + count;
			}
			else
			{
				HomeActivity.appCount = "0";
			}
			
			// update home view
			activity.myAppsCounter.setText( HomeActivity.appCount );
			PreferenceManager.getDefaultSharedPreferences( activity )
					.edit()
					.putString( "sInstalledCount",
								HomeActivity.appCount )
					.commit();
		}
		
	}
