/*
 * Cancel listener that removes TopAppsActivity's timeframe dialog, so its next showDialog builds
 * it again through onCreateDialog.
 */
package com.torneza.activities;

import android.content.DialogInterface;

final class TopAppsTimeframeCancelListener implements DialogInterface.OnCancelListener
{
	
	private TopAppsActivity activity;
	
	TopAppsTimeframeCancelListener( TopAppsActivity activity )
	{ //ctr
		this.activity = activity;
	}

	public final void onCancel( DialogInterface dialog )
	{
		// Dialog 12 is the timeframe dialog that TopAppsTimeframeSelectListener also removes.
		activity.removeDialog( 12 );
	}
	
}
