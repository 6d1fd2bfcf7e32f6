/*
 * Cancel listener for TopAppsActivity's category dialog, id 123, the same id
 * TopAppsCategorySelectListener removes after a choice.
 */
package com.torneza.activities;

import android.content.DialogInterface;

final class TopAppsCategoryCancelListener implements DialogInterface.OnCancelListener
{

	private TopAppsActivity activity;
	
	TopAppsCategoryCancelListener( TopAppsActivity activity )
	{
		this.activity = activity;
	}
	
	@Override
	public final void onCancel( DialogInterface dialog )
	{
		// removeDialog rather than dismiss, so dialog 123 is built anew next time.
		activity.removeDialog( 123 );
	}
	
}
