package com.google.android.apps.analytics.tracker;

/**
 * Applies stored configuration values to the {@link Dispatcher}. Run on the
 * dispatch thread.
 */
final class ApplyConfigRunnable implements Runnable {
  private AnalyticsTracker tracker;

  /**
   * Creates a runner to apply config.
   * @param tracker the tracker with config values
   */
  ApplyConfigRunnable(AnalyticsTracker tracker) {
    this.tracker = tracker;
  }

  @Override
  public final void run() {
    // The tracker fields are read when this runs, not when it is queued, so it sees whatever
    // values start() set.
    tracker.dispatcher.setDebug(tracker.debug);
    tracker.dispatcher.setDryRun(tracker.dryRun);
    tracker.dispatcher.setSampleRate(tracker.sampleRate);
    tracker.dispatcher.setAnonymizeIp(tracker.anonymizeIp);
  }
}
