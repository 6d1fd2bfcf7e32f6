/*
 * Declares what a tracker backend accepts: sample rate, IP anonymizing, debug and dry-run flags, a
 * start with site id, dispatch period and Context, and page views and events.
 */
package com.google.android.apps.analytics.tracker;

import android.content.Context;

/**
 * Receives the tracking calls that AnalyticsTracker queues. Called on the dispatch thread.
 */
interface Dispatcher {
  void setSampleRate(int sampleRate);

  void trackPageView(String path);

  void startTracker(String userWebsiteId, int dispatchPeriod, Context ctx);

  void trackEvent(String category, String action, String label, int value);

  void setAnonymizeIp(boolean anonymizeIp);

  void setDebug(boolean debug);

  void setDryRun(boolean dryRun);
}
