/*
 * PreferenceActivity base with the tracked lifecycle reporting, a configuration-change hook that
 * calls the tracker's clearNewSession, and a theme override. Its event helper is protected and
 * takes no value argument.
 */
package com.torneza.activities.tracked;

import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.torneza.utils.AppUtils;
import com.google.android.apps.analytics.tracker.AnalyticsTracker;

public class TrackedPreferenceActivity extends PreferenceActivity {

    protected static void trackEvent(final String category, final String action, final String label) {
        // Every event sent through this helper carries the value 1.
        AnalyticsTracker.getInstance().trackEvent(category, action, label, 1);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFormat(PixelFormat.RGBA_8888);

        try {
            // A failure to start the tracker is printed and swallowed.
            AnalyticsTracker.getInstance().start(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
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
        // The retained object from super is returned as is; only the tracker call is added on the
        // way.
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
            // The stop is reported only after super.onStop() has run.
            AnalyticsTracker.getInstance().activityStopped();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setTheme(int resid) {
        // Unlike the other tracked bases, any requested theme is replaced with Theme_Holo on API
        // 12 and later, not just the no-title ones. Below that level the requested id is kept.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
            resid = android.R.style.Theme_Holo;
        }
        super.setTheme(resid);
    }

}
