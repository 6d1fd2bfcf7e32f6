/*
 * One-shot location callback for HomeActivity: the first fix it receives starts a
 * LocationUpdateTask with that location and then unregisters this listener.
 */
package com.torneza.activities;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

final class LocationUpdateListener implements LocationListener {

    private HomeActivity activity;

    LocationUpdateListener(HomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onLocationChanged(Location loc) {
        new LocationUpdateTask(activity).execute(loc);
        LocationManager locationManager = (LocationManager) activity
                .getSystemService(Context.LOCATION_SERVICE);
        // Removing updates right after the task starts means later fixes are not delivered, so
        // only one task runs per registration.
        locationManager.removeUpdates(this);
    }

    /**
     * Provider and status changes need no action because the listener waits only for a single fix.
     */
    @Override
    public final void onStatusChanged(String provider, int status, 
            Bundle extras) {
        // no-op
    }

    @Override
    public final void onProviderEnabled(String provider) {
        // no-op
    }

    @Override
    public final void onProviderDisabled(String provider) {
        // no-op
    }
}
