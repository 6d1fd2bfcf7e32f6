package com.google.android.apps.analytics.tracker;

import android.content.Context;

import com.google.android.apps.analytics.l;

/**
 * Concrete dispatcher that forwards all requests to the library dispatcher. All methods simply
 * shunt to the {@link l} instance.
 */
public final class LibraryDispatcher implements Dispatcher {
  private l analytics;

  /**
   * Creates a dispatcher as a wrapper for a {@link l} instance.
   */
  public LibraryDispatcher() {
    // One l instance is fetched per LibraryDispatcher, and the tracker creates one
    // LibraryDispatcher in getDispatcher().
    analytics = l.a();
  }

  @Override
  public final void setSampleRate(int sampleRate) {
    // The overloads named a, b and c are chosen by parameter type, so changing a parameter type
    // here changes which method is called.
    analytics.a(sampleRate);
  }

  @Override
  public final void trackPageView(String path) {
    analytics.a(path);
  }

  @Override
  public final void startTracker(String userWebsiteId, int dispatchPeriod, Context ctx) {
    analytics.a(userWebsiteId, dispatchPeriod, ctx);
  }

  @Override
  public final void trackEvent(String category, String action, String label, int value) {
    analytics.a(category, action, label, value);
  }

  @Override
  public final void setAnonymizeIp(boolean anonymizeIp) {
    analytics.a(anonymizeIp);
  }

  @Override
  public final void setDebug(boolean debug) {
    analytics.b(debug);
  }

  @Override
  public final void setDryRun(boolean dryRun) {
    analytics.c(dryRun);
  }
}
