package com.torneza.activities;

import android.content.DialogInterface;
import android.content.Intent;

final class AppShareEditAccountListener implements DialogInterface.OnClickListener {

	private AppShareActivity activity;
	
	AppShareEditAccountListener(AppShareActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		Intent intent = new Intent(activity, EditAccountActivity.class);
		activity.startActivityForResult(intent, 310);
	}

}
