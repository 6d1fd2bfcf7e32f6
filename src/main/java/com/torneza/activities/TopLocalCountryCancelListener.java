/*
 * Cancel listener for TopLocalActivity's country dialog, id 123, which
 * TopLocalCountrySelectListener also removes; TopAppsActivity uses 123 for another dialog in its
 * own activity.
 */
package com.torneza.activities;

import android.content.DialogInterface;

final class TopLocalCountryCancelListener implements DialogInterface.OnCancelListener {
    private TopLocalActivity activity;

    TopLocalCountryCancelListener(TopLocalActivity activity) {
        this.activity = activity;
    }
    
    public final void onCancel(DialogInterface dialog) {
        // Cancel also removes dialog 123 so it is recreated when shown again.
        this.activity.removeDialog(123);
    }
}
