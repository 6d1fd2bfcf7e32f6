/*
 * Each click flips the activity's filterInstalled flag, swaps the checkbox image, passes the flag
 * to the list adapter and refreshes the list.
 */
package com.torneza.activities;

import android.view.View;
import android.widget.ImageView;

import com.torneza.R;
import com.torneza.adapters.AppListAdapter;

final class UserAppsCheckboxClickListener implements View.OnClickListener
{
	
	private UserAppsActivity activity;
	
	UserAppsCheckboxClickListener( UserAppsActivity activity )
	{ //ctr
		this.activity = activity;
	}

	public final void onClick( View v )
	{
		ImageView checkBox = (ImageView) v.findViewById( R.id.checkbox );
		activity.filterInstalled = ( !activity.filterInstalled );
		
		// When filterInstalled becomes true the image is set to btn_check_off; when it becomes
		// false it is set to btn_check_on.
		if ( activity.filterInstalled )
		{
			checkBox.setImageResource( R.drawable.btn_check_off );
		}
		else
		{
			checkBox.setImageResource( R.drawable.btn_check_on );
		}
		
		AppListAdapter adapter = (AppListAdapter) activity.controller.adapter;
		adapter.setShowInstalled( activity.filterInstalled );
		adapter.notifyDataSetChanged();
	}

	
}
