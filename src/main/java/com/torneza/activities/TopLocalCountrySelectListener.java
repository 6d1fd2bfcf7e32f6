/*
 * Applies a country choice on TopLocalActivity: the clicked position becomes countryFilter's
 * index, the country label is refreshed, and the serialized filter is committed to preferences.
 */
package com.torneza.activities;

import android.content.DialogInterface;

final class TopLocalCountrySelectListener implements DialogInterface.OnClickListener {
    private TopLocalActivity activity;

    TopLocalCountrySelectListener(TopLocalActivity activity) {
        this.activity = activity;
    }
    
    public final void onClick(DialogInterface dialog, int which) {
        // which is the list position, passed straight to the filter.
        this.activity.countryFilter.setSelectedIndex(which);
        this.activity.updateCountryText();
        this.activity.preferences.edit().putString(this.activity.countryFilter.getStorageKey(), this.activity.countryFilter.serialize())
                .commit();
        // Removed rather than dismissed so dialog 123 is created afresh; the id must match where
        // it is shown.
        this.activity.removeDialog(123);
    }
}
