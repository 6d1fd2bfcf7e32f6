package com.google.android.apps.analytics.tracker;

/**
 * Runnable to communicate with the dispatcher and record end of activity
 * information. Runs in the dispatch thread.
 */
final class SessionEndRunnable implements Runnable {
  private final boolean newSession;
  private AnalyticsTracker tracker;

  /**
   * Creates a runner to mark the end of a session.
   *
   * @param tracker the tracker with info to work with.
   * @param newSession if true, no activities remain and the next one starts a new session.
   */
  SessionEndRunnable(AnalyticsTracker tracker, boolean newSession) {
    this.tracker = tracker;
    this.newSession = newSession;
  }

  @Override
  public final void run() {
    // Only the stop that leaves zero activities marks an end. Stops while other activities remain
    // queue a runnable that does nothing.
    if (newSession) {
      // An empty event marks the session end.
      tracker.getDispatcher().trackEvent("", "", "", 0);
    }
  }
}
