/*
 * Runs the upload in three stages: onPreExecute removes any earlier error dialog 2 and shows a
 * progress dialog, doInBackground posts the offset and returns the parsed reply or null, and
 * onPostExecute saves the account and finishes the editor or shows dialog 2. It reads the editor's
 * headView offset and clears the editor's uploadTask field when it ends.
 */
package com.torneza.activities;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import com.torneza.R;
import com.torneza.model.Account;
import com.torneza.utils.ApiRequest;
import com.torneza.utils.ApiPathRequest;
import com.torneza.utils.ApiResponse;
import com.torneza.utils.HttpHelper;
import com.torneza.utils.HttpMethod;

import org.json.JSONObject;

/**
 * Posts the head picture's top margin and, once the server accepts it, stores it locally and
 * closes the editor.
 */
final class UpdatePictureMarginTask extends AsyncTask
{
		
		private ProgressDialog progressDialog;
		private HeadEditor editor;
		
		public UpdatePictureMarginTask( HeadEditor editor )
		{
			this.editor = editor;
			// Built in the constructor, on the thread that creates the task, and shown only in
			// onPreExecute.
			progressDialog = new ProgressDialog( editor );
			progressDialog.setIndeterminate( true );
			// Not cancelable, so the dialog stays up until onPostExecute dismisses it.
			progressDialog.setCancelable( false );
			progressDialog.setMessage( editor.getString( R.string.saving_dots ) );
		}
		
		private JSONObject updatePictureMargin()
		{
			try
			{
				ApiRequest apiRequest = new ApiPathRequest( HttpMethod.POST,
														   "https://api.sample-service.example/3/account/update_picture.json" ).build();
				// The offset goes as a decimal string, so an offset of 24 is sent as "24".
				apiRequest.addParam( "picture_margin_top", ""
						+ editor.headView.getOffset() );
														   
				// A null response would throw on getStatusCode and end in the catch below, which
				// also returns null.
				ApiResponse response = HttpHelper.fetchWithAccount( apiRequest, editor );
				// Only a 200 response is parsed. Any other status or any exception yields null.
				if ( response.getStatusCode() == 200 )
				{
					return new JSONObject( response.getBody() );
				}
			}
			catch (Exception e) 
			{
				Log.e( "SampleService", "Error while editing profile picture..." + e.getMessage() );
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected final Object doInBackground( Object... arg0 )
		{
			return updatePictureMargin();
		}

		@Override
		protected final void onPostExecute( Object result )
		{
			JSONObject json = (JSONObject) result;
			if ( json != null )
			{
				try
				{
					// The local account changes only after the server accepted the value, so both
					// hold the same margin.
					Account ua = Account.load( editor );
					// The offset is read again here, not taken from the request, so a change made
					// during the upload is saved locally but never sent.
					ua.setPictureMarginTop( editor.headView.getOffset() );
					ua.save( true );
					
					if ( !editor.isFinishing() )
					{
						progressDialog.dismiss();
					}
					// Finishes only on success. On failure the editor stays open with dialog 2.
					editor.finish();
				}
				catch (Exception e) 
				{
					// Any failure while saving, e.g. Account.load returning null, lands here; the
					// editor then stays open and shows dialog 2.
					if ( !editor.isFinishing() )
					{
						progressDialog.dismiss();
						editor.showDialog( 2 );
					}
					Log.e( "SampleService", "Error: " + e.getMessage() );
				}
			}
			else
			{
				if ( !editor.isFinishing() )
				{
					progressDialog.dismiss();
					editor.showDialog( 2 );
				}
				Log.e( "SampleService", "Error: null" );
			}
			// Cleared on every outcome.
			editor.uploadTask = null;
		}

		@Override
		protected final void onPreExecute()
		{
			try
			{
				if ( !editor.isFinishing() )
				{
					// dismissDialog throws when dialog 2 was never shown. The catch ignores that.
					editor.dismissDialog( 2 );
				}
			}
			catch ( Exception e )
			{
				//ignore
			}
			
			if ( !editor.isFinishing() )
			{
				progressDialog.show();
			}
		}
		
	}
