package com.google.android.apps.analytics.tracker;

/**
 * Runnable to communicate with the dispatcher and record pageview information. Runs in the
 * dispatch thread.
 */
final class TrackPageRunnable implements Runnable {
  private final String page;
  private AnalyticsTracker tracker;

  /**
   * Creates a runner to send pageview to the dispatcher.
   *
   * @param tracker the tracker with info to work with.
   * @param page pagename to be dispatched.
   */
  TrackPageRunnable(AnalyticsTracker tracker, String page) {
    this.tracker = tracker;
    this.page = page;
  }

  @Override
  public final void run() {
    // Catching here keeps one failed page view from ending the dispatch loop, which catches only
    // InterruptedException.
    try {
      tracker.getDispatcher().trackPageView(page);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
