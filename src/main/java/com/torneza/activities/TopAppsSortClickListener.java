package com.torneza.activities;

import android.content.DialogInterface;

final class TopAppsSortClickListener implements DialogInterface.OnClickListener
{
		
		private TopAppsActivity activity;
		
		TopAppsSortClickListener( TopAppsActivity activity )
		{
			this.activity = activity;
		}
		
		@Override
		public final void onClick( DialogInterface dialog, int which )
		{
			// Selected first, so the key and value stored below are the new ones.
			activity.categoryFilter.select( which );
							
			activity.preferences.edit().putString(
					activity.categoryFilter.getKey(),
					activity.categoryFilter.getValue() ).commit();
			activity.updateCategoryText();
							
			// Same dialog id, 123, as TopAppsCancelListener removes.
			activity.removeDialog( 123 );
		}
		
	}
