package com.google.android.apps.analytics.tracker;

import android.app.Activity;

/**
 * Runnable to communicate with the dispatcher and record information pertinent
 * to a new activity. Runs in the dispatch thread.
 */
final class ActivityTrackRunnable implements Runnable {
  private final boolean newSession;
  private AnalyticsTracker tracker;
  private final Activity activity;

  /**
   * Creates a runner to send stored pageView information to the dispatcher.
   *
   * @param tracker the tracker with info to work with.
   * @param newSession If true, a new session will be started before the pageview is
   *               dispatched.
   * @param activity the new activity to be dispatched and recorded.
   */
  ActivityTrackRunnable(AnalyticsTracker tracker, boolean newSession, Activity activity) {
    this.tracker = tracker;
    this.newSession = newSession;
    this.activity = activity;
  }

  @Override
  public final void run() {
    if (newSession) {
      // The dispatcher is started before the tracking calls below so that they reach a started
      // dispatcher.
      tracker.getDispatcher().startTracker(tracker.apiKey, tracker.dispatchPeriod, tracker.context);
      // Without automatic activity tracking no page view follows, so an empty
      // event marks the session start.
      if (!tracker.autoActivityTracking) {
        tracker.getDispatcher().trackEvent("", "", "", 0);
      }
    }

    if (tracker.autoActivityTracking) {
      String pageNameString = activity.getClass().getCanonicalName();
      String realPage;
      // Resolved names are cached in pageNames, so each class is looked up in the resources only
      // once.
      if (tracker.pageNames.containsKey(pageNameString)) {
        realPage = (String) tracker.pageNames.get(pageNameString);
      } else {
        realPage = tracker.configSource.getString(pageNameString);
        if (realPage == null) {
          // A class with no matching string resource keeps its canonical name as the page name.
          realPage = pageNameString;
        }
        tracker.pageNames.put(pageNameString, realPage);
      }
      tracker.getDispatcher().trackPageView(realPage);
    }
  }
}
