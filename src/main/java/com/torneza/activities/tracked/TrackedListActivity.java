/*
 * ListActivity base with the same analytics wiring as the other tracked activities. The tracker
 * starts in onCreate and is told of start and stop in onStart and onStop, with each call guarded
 * so exceptions are only printed. Static trackEvent forwards its arguments unchanged, including a
 * null action.
 */
package com.torneza.activities.tracked;

import android.app.ListActivity;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;

import com.torneza.utils.AppUtils;
import com.google.android.apps.analytics.tracker.AnalyticsTracker;

/**
 * Tracked activities are automatically reported for Google Analytics
 * 
 */
public class TrackedListActivity extends ListActivity {

    public static void trackEvent(final String category, final String action, final String label, final int value) {
        AnalyticsTracker.getInstance().trackEvent(category, action, label, value);
    }

    public static void trackEvent(final String category, final String action, final String label) {
        // Uses a fixed value of 1 for callers that give no count.
        trackEvent(category, action, label, 1);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Sets the window surface format to 32-bit RGBA.
        getWindow().setFormat(PixelFormat.RGBA_8888);

        try {
            // A failure here is printed and ignored, so the list activity still comes up.
            AnalyticsTracker.getInstance().start(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        // The view tree release and the gc request both happen before super.onDestroy().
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
        // Example: on API 14 a request for Theme_Black_NoTitleBar ends up as
        // Theme_Holo_NoActionBar. On API 11 it stays as asked, because the check is strictly
        // greater than HONEYCOMB.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB
                && (resid == android.R.style.Theme_NoTitleBar || resid == android.R.style.Theme_Black_NoTitleBar)) {
            resid = android.R.style.Theme_Holo_NoActionBar;
        }
        super.setTheme(resid);
    }

}
