/*
 * Logs in through Facebook on a background thread and handles the server's answer on the UI
 * thread. onPreExecute shows dialog 4; doInBackground fetches the user's Facebook id and posts the
 * token, id and expiry to the login endpoint; onPostExecute removes the dialog and either saves
 * the account or shows an error toast. A successful save also invalidates the history and wall
 * caches, starts BookmarksSyncService and may open the friends prompt. The activity is finished on
 * every path through onPostExecute, including the error paths.
 */
package com.torneza.activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import com.torneza.R;
import com.torneza.fragments.HistoryFragment;
import com.torneza.fragments.WallFragment;
import com.torneza.model.Account;
import com.torneza.services.BookmarksSyncService;
import com.torneza.utils.ApiRequest;
import com.torneza.utils.ApiPathRequest;
import com.torneza.utils.ApiResponse;
import com.torneza.utils.HttpHelper;
import com.torneza.utils.HttpMethod;
import com.torneza.utils.AppState;

import org.json.JSONObject;

final class FacebookLoginTask extends AsyncTask
{
		
		private FacebookLoginActivity activity;
		
		FacebookLoginTask( FacebookLoginActivity activity )
		{
			this.activity = activity;
		}
		
		/**
		 * Returns null when facebook.isSessionValid() is false or any step throws. The caller reports null as a
		 * network error.
		 */
		private ApiResponse requestLogin()
		{
			ApiResponse response = null;
			
			if ( activity.facebook.isSessionValid() )
			{
				try
				{
					// The "me" request returns its reply as a string, so it blocks and must run
					// here off the UI thread; a reply without "id" makes getString throw, which
					// the catch turns into a null response.
					JSONObject json = new JSONObject( activity.facebook.request( "me" ) );
					String id = json.getString( "id" );
					
					// The expiry is appended to an empty string to send the number as text.
					ApiRequest request = new ApiPathRequest( HttpMethod.POST,
																"https://api.sample-service.example/3/auth/facebook/login.json" )
							.addParam( "fb_access_token", activity.facebook.getAccessToken() )
							.addParam( "fb_id", id )
							.addParam( "fb_expires", "" + activity.facebook.getAccessExpires() )
							.build();
					response = HttpHelper.fetchWithAccount( request, activity );
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			
			return response;
		}
		
		@Override
		protected final Object doInBackground( Object... params )
		{
			return requestLogin();
		}
		
		@Override
		protected final void onPostExecute( Object result )
		{
			ApiResponse response = (ApiResponse) result;
			
			// Uses the same dialog id 4 that onPreExecute shows, and runs before any branch so the
			// dialog is gone whatever the outcome.
			activity.removeDialog( 4 );
			
			if ( response == null )
			{
				Toast.makeText(
					activity,
					activity.getString( R.string.message_network_error ),
					Toast.LENGTH_LONG ).show();
				activity.finish();
			}
			else
			{
				JSONObject json = response.getJson();
			
				// A status of 200 with a JSON body is success; any other status with JSON shows
				// the server's "message" field; a missing JSON body gets the generic error,
				// whatever the status.
				if ( response.getStatusCode() == 200 && json != null )
				{
					try
					{
						Account account = new Account( activity, json );
						account.save( true );
						
						// The caches are keyed by the fragments' class names, so these two entries
						// are dropped once the new account is saved.
						AppState.invalidateCache( activity, HistoryFragment.class.getName() );
						AppState.invalidateCache( activity, WallFragment.class.getName() );
						
						activity.startService(
								new Intent(activity, BookmarksSyncService.class));
						
						// The friends prompt opens only if it has not been shown before and the
						// saved account is Facebook-connected; the activity still finishes
						// afterwards.
						if ( !AppState.wasFriendsPromptShown( activity ) && account.isFacebookConnected() )
						{
							Intent i = new Intent( activity, AddFBFriendsActivity.class );
							activity.startActivity( i );
						}
					}
					catch (Exception e)
					{
						// Any exception while building, saving or following up on the account
						// shows the generic error, then falls through to finish.
						Toast.makeText(
							activity,
							activity.getString( R.string.error_occured ),
							Toast.LENGTH_LONG ).show();
					}
				}
				else if ( response.getStatusCode() != 200 && json != null )
				{
					Toast.makeText(
						activity,
						json.optString( "message" ),
						Toast.LENGTH_LONG ).show();
				}
				else
				{
					Toast.makeText(
						activity,
						activity.getString( R.string.error_occured ),
						Toast.LENGTH_LONG ).show();
				}
				
				activity.finish();
			}
		}
		
		@Override
		protected final void onPreExecute()
		{
			// The dialog is skipped when the activity is already finishing; removeDialog in
			// onPostExecute still runs either way.
			if ( !activity.isFinishing() )
			{
				activity.showDialog( 4 );
			}
		}
	}
