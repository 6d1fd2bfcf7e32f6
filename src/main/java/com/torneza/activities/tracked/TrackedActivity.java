/*
 * Activity base that reports lifecycle events to a shared analytics tracker and offers static
 * event helpers. onCreate starts the tracker, and onStart and onStop report visibility. Each
 * tracker call prints and swallows any exception, so an analytics failure never stops the
 * activity.
 */
package com.torneza.activities.tracked;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;

import com.torneza.utils.AppUtils;
import com.google.android.apps.analytics.tracker.AnalyticsTracker;

/**
 * Tracked activities are automatically reported for Google Analytics
 * 
 */
public class TrackedActivity extends Activity {

    public static void trackEvent(final String category, final String action, final String label, final int value) {
        AnalyticsTracker.getInstance().trackEvent(category, action, label, value);
    }

    public static void trackEvent(final String category, final String action, final String label) {
        // The short form always records a value of 1.
        trackEvent(category, action, label, 1);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Requests a 32-bit RGBA surface for the window before subclasses set their content.
        getWindow().setFormat(PixelFormat.RGBA_8888);

        try {
            AnalyticsTracker.getInstance().start(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        // Releases the content view hierarchy through AppUtils and then asks for a garbage
        // collection, both before the framework's own teardown in super.onDestroy().
        AppUtils.releaseViewTree(findViewById(android.R.id.content));
        System.gc();

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Help out with some GC
        System.gc();
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // The object retained by super is passed through unchanged. The only addition is the
        // tracker's clearNewSession call, made because this callback fires when the activity is
        // being recreated for a configuration change.
        final Object retainInstance = super.onRetainNonConfigurationInstance();
        try {
            AnalyticsTracker.getInstance().clearNewSession();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return retainInstance;
    }

    @Override
    protected void onStart() {
        super.onStart();
        try {
            AnalyticsTracker.getInstance().activityStarted(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        try {
            AnalyticsTracker.getInstance().activityStopped();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Aggressively use holo theme on devices above API level 11.
     */
    @Override
    public void setTheme(int resid) {
        // Only the two no-title themes are replaced, and only on API 12 and later, since the check
        // is strictly greater than HONEYCOMB. Every other resource id reaches super unchanged.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB
                && (resid == android.R.style.Theme_NoTitleBar || resid == android.R.style.Theme_Black_NoTitleBar)) {
            resid = android.R.style.Theme_Holo_NoActionBar;
        }
        super.setTheme(resid);
    }

}
