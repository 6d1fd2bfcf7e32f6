/*
 * Loads one of two lucky-app lists in the background and wires the result into
 * FeelingLuckyActivity. primaryList selects the list: true fills featuredApps and
 * featuredIterator, false fills popularApps and popularIterator, and the flag is also stored in
 * lastLoadFeatured. onPreExecute sets loading and dismisses dialog 2. onPostExecute filters out
 * known apps, handles an empty or failed list, and shows the next app when the reset flag was
 * passed. loading is cleared and the buttons are re-enabled on every path.
 */
package com.torneza.activities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;

import com.torneza.R;

import java.util.ArrayList;
import java.util.Iterator;

final class LuckyAppsLoadTask extends AsyncTask implements DialogInterface.OnCancelListener
{	
	private final boolean primaryList;
	private final boolean showProgress;
	/**
	 * Set from the constructor's reset argument; when true, onPostExecute shows the first
	 * remaining app right away.
	 */
	private final boolean autoLoad;
	private ProgressDialog progressDialog;
	private FeelingLuckyActivity activity;
	
	public LuckyAppsLoadTask( FeelingLuckyActivity activity, boolean primaryList, boolean reset )
	{
		this.activity = activity;
		this.primaryList = primaryList;
		showProgress= false;
		autoLoad = reset;
	}
	
	private ArrayList loadLuckyApps()
	{
		ArrayList list = null;
		try
		{
			// Any exception from fetchLuckyApps is logged and becomes null, which onPostExecute
			// treats as a failure and answers with dialog 2.
			list = activity.fetchLuckyApps( activity, this.primaryList );
		}
		catch ( Exception e )
		{
			e.printStackTrace();
			Log.e( "SampleService", "Error while getting lucky apps" + e.getMessage() );
		}
		return list;
	}
	
	@Override
	protected final Object doInBackground( Object... arg0 )
	{
		return loadLuckyApps();
	}
	
	/**
	 * Registered in onPreExecute as the progress dialog's cancel listener, so cancelling
	 * re-enables the buttons.
	 */
	public final void onCancel( DialogInterface dialog )
	{
		activity.setButtonsEnabled(true);
	}
	
	@Override
	protected final void onPostExecute( Object obj )
	{
		ArrayList result = (ArrayList) obj;
		
		if ( showProgress )
		{
			if ( !activity.isFinishing() )
			{
				progressDialog.dismiss();
			}
		}
		
		if ( result != null )
		{
			try
			{
				Iterator iterator;
				if ( primaryList )
				{
					activity.featuredApps = result;
					activity.removeKnownApps( activity.featuredApps );
					// The iterator is taken after removeKnownApps, so it walks the filtered list.
					activity.featuredIterator = ( iterator = activity.featuredApps.iterator() );
				}
				else
				{
					activity.popularApps = result;
					activity.removeKnownApps( activity.popularApps );
					activity.popularIterator = ( iterator = activity.popularApps.iterator() );
				}
				
				// When nothing is left after filtering, the primary list disables gamesButton and
				// the other list disables appsButton. This branch returns early and skips the
				// shared cleanup at the end, so it resets loading and the buttons itself.
				if ( !iterator.hasNext() )
				{
					if ( primaryList )
					{
						activity.gamesButton.setEnabled( false );
						activity.onFeaturedAppsEmpty();
					}
					else
					{
						activity.appsButton.setEnabled( false );
						activity.onPopularAppsEmpty();
					}
					activity.loading = false;
					activity.setButtonsEnabled(true);
					return;
				}
				
				if ( autoLoad )
				{
					activity.showNextLuckyApp( primaryList );
				}
			}
			catch ( Exception e )
			{
				// A failure while wiring the list re-enables the buttons and shows dialog 2,
				// unless the activity is finishing; the shared cleanup below still runs.
				e.printStackTrace();
				if ( !activity.isFinishing() )
				{
					activity.setButtonsEnabled(true);
					activity.showDialog( 2 );
				}
				Log.e( "SampleService", "Error: " + e.getMessage() );
				
			}
		}
		else
		{
			if ( !activity.isFinishing() )
			{
				activity.setButtonsEnabled(true);
				activity.showDialog( 2 );
			}
			Log.e( "SampleService", "Error: null" );		
		}
		activity.setButtonsEnabled(true);
		activity.loading = false;
	}
	
	@Override
	protected final void onPreExecute()
	{
		activity.loading = true;
		progressDialog = new ProgressDialog( activity );
		progressDialog.setIndeterminate( true );
		progressDialog.setMessage( activity.getString( R.string.loading_dots ) );
		progressDialog.setOnCancelListener( this );
		activity.lastLoadFeatured = primaryList;
		
		try
		{
			if ( !activity.isFinishing() )
			{
				// dismissDialog throws when dialog 2 was never shown, so the exception is
				// swallowed.
				activity.dismissDialog( 2 );
			}
		}
		catch ( Exception e )
		{
			//ignore
		}
		
		if ( !activity.isFinishing() && showProgress )
		{
			progressDialog.show();
		}		
	}
	
}
