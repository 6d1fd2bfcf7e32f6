/*
 * Closes the AppActivity it was built with whenever the view it listens to is clicked.
 */
package com.torneza.activities;

import android.view.View;

final class AppFinishListener implements View.OnClickListener {

    private AppActivity activity;
	
    AppFinishListener(AppActivity activity) {
        this.activity = activity;
    }
    
	@Override
	public final void onClick(View view) {
		this.activity.finish();
	}

}
