/*
 * Cancel listener for TopLocalActivity's category dialog, id 12345, the same id
 * TopLocalCategorySelectListener removes after a choice.
 */
package com.torneza.activities;

import android.content.DialogInterface;

final class TopLocalCategoryCancelListener implements DialogInterface.OnCancelListener {
    private TopLocalActivity activity;

    TopLocalCategoryCancelListener(TopLocalActivity activity) {
        this.activity = activity;
    }
    
    public final void onCancel(DialogInterface dialog) {
        // Cancel also removes dialog 12345 so it is recreated when shown again.
        this.activity.removeDialog(12345);
    }
}
