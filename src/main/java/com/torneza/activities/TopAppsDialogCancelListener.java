package com.torneza.activities;

import android.content.DialogInterface;

final class TopAppsDialogCancelListener implements DialogInterface.OnCancelListener
{
	
	private TopAppsActivity activity;
	
	TopAppsDialogCancelListener( TopAppsActivity activity )
	{ //ctr
		this.activity = activity;
	}

	public final void onCancel( DialogInterface dialog )
	{
		// Dialog 12 is the timeframe dialog that TopAppsFilterClickListener also removes.
		activity.removeDialog( 12 );
	}
	
}
