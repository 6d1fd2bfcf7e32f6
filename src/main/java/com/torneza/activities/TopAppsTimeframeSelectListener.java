/*
 * Applies a timeframe choice on TopAppsActivity: the clicked position goes into timeframeFilter,
 * the serialized filter is committed to preferences under its storage key, the icon is refreshed
 * and dialog 12 discarded.
 */
package com.torneza.activities;

import android.content.DialogInterface;

final class TopAppsTimeframeSelectListener implements DialogInterface.OnClickListener
{
	
	
	private TopAppsActivity activity;
	
	TopAppsTimeframeSelectListener( TopAppsActivity activity )
	{ //ctr
		this.activity = activity;
	}

	public final void onClick( DialogInterface dialog, int which )
	{
		// Selected first, so the stored key and value and the icon all reflect the new choice.
		activity.timeframeFilter.setSelectedIndex( which );
						
		activity.preferences.edit().putString(
				activity.timeframeFilter.getStorageKey(),
				activity.timeframeFilter.serialize() ).commit();							
		activity.updateTimeframeIcon();
						
		activity.removeDialog( 12 );
	}
	
}
