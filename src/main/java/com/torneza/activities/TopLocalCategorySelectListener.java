/*
 * Applies a category choice on TopLocalActivity: which becomes categoryFilter's selected index and
 * the label is refreshed before the serialized filter is saved, the reverse of the order
 * TopAppsCategorySelectListener uses.
 */
package com.torneza.activities;

import android.content.DialogInterface;

final class TopLocalCategorySelectListener implements DialogInterface.OnClickListener {
    private TopLocalActivity activity;

    TopLocalCategorySelectListener(TopLocalActivity activity) {
        this.activity = activity;
    }

    public final void onClick(DialogInterface dialog, int which) {
        this.activity.categoryFilter.setSelectedIndex(which);
        this.activity.updateCategoryText();
        // commit writes the choice synchronously under the filter's own key.
        this.activity.preferences.edit().putString(this.activity.categoryFilter.getStorageKey(), this.activity.categoryFilter.serialize()).commit();
        // Removed rather than dismissed, so dialog 12345 is created afresh the next time it is
        // shown.
        this.activity.removeDialog(12345);
    }
}
