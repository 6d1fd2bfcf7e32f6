/*
 * Applies a category choice on TopAppsActivity: the clicked position becomes categoryFilter's
 * index, the serialized filter is saved in preferences under its key, and the label is refreshed.
 */
package com.torneza.activities;

import android.content.DialogInterface;

final class TopAppsCategorySelectListener implements DialogInterface.OnClickListener
{
		
		private TopAppsActivity activity;
		
		TopAppsCategorySelectListener( TopAppsActivity activity )
		{
			this.activity = activity;
		}
		
		@Override
		public final void onClick( DialogInterface dialog, int which )
		{
			// Selected first, so the key and value stored below are the new ones.
			activity.categoryFilter.setSelectedIndex( which );
							
			// commit writes synchronously, so the choice is stored before the dialog goes.
			activity.preferences.edit().putString(
					activity.categoryFilter.getStorageKey(),
					activity.categoryFilter.serialize() ).commit();
			activity.updateCategoryText();
							
			// Same dialog id, 123, as TopAppsCategoryCancelListener removes.
			activity.removeDialog( 123 );
		}
		
	}
