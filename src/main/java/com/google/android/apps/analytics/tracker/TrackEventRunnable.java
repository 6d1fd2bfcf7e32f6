package com.google.android.apps.analytics.tracker;

/**
 * Runnable to communicate with the dispatcher and record event information. Runs in the dispatch
 * thread.
 */
final class TrackEventRunnable implements Runnable {
  private final String category;
  private AnalyticsTracker tracker;
  private final String action;
  private final String label;
  private final int value;

  /**
   * Creates a runner to send stored event information to the dispatcher.
   *
   * @param tracker the tracker with event info.
   * @param category category of the event.
   * @param action action of the event.
   * @param label label of the event.
   * @param value value of the event.
   */
  TrackEventRunnable(AnalyticsTracker tracker, String category, String action,
      String label, int value) {
    this.tracker = tracker;
    this.category = category;
    this.action = action;
    this.label = label;
    this.value = value;
  }

  @Override
  public final void run() {
    try {
      // Runnables are queued only while enabled, and enabled is never cleared, so getDispatcher()
      // returns a dispatcher here.
      tracker.getDispatcher().trackEvent(category, action, label, value);
    } catch (Exception e) {
      // Any failure is only printed so the dispatch thread keeps running.
      e.printStackTrace();
    }
  }
}
