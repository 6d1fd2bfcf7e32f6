package com.google.android.apps.analytics.tracker;

import android.content.Context;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

/**
 * Concrete dispatcher that forwards all requests to the library dispatcher. All methods simply
 * shunt to the {@link GoogleAnalyticsTracker} instance.
 */
public final class LibraryDispatcher implements Dispatcher {
  private GoogleAnalyticsTracker analytics;

  /**
   * Creates a dispatcher as a wrapper for a {@link GoogleAnalyticsTracker} instance.
   */
  public LibraryDispatcher() {
    // One GoogleAnalyticsTracker instance is fetched per LibraryDispatcher, and the tracker creates
    // one LibraryDispatcher in getDispatcher().
    analytics = GoogleAnalyticsTracker.getInstance();
  }

  @Override
  public final void setSampleRate(int sampleRate) {
    analytics.setSampleRate(sampleRate);
  }

  @Override
  public final void trackPageView(String path) {
    analytics.trackPageView(path);
  }

  @Override
  public final void startTracker(String userWebsiteId, int dispatchPeriod, Context ctx) {
    analytics.start(userWebsiteId, dispatchPeriod, ctx);
  }

  @Override
  public final void trackEvent(String category, String action, String label, int value) {
    analytics.trackEvent(category, action, label, value);
  }

  @Override
  public final void setAnonymizeIp(boolean anonymizeIp) {
    analytics.setAnonymizeIp(anonymizeIp);
  }

  @Override
  public final void setDebug(boolean debug) {
    analytics.setDebug(debug);
  }

  @Override
  public final void setDryRun(boolean dryRun) {
    analytics.setDryRun(dryRun);
  }
}
