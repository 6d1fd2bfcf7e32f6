package com.google.android.apps.analytics.tracker;

/**
 * A {@link Thread} for running the tracker's queued {@link Runnable}s.
 * Thread lifecycle is not managed, it terminates with the process.
 */
final class DispatchThread extends Thread {
  private AnalyticsTracker tracker;

  /**
   * Creates a thread and sets the tag for logging purposes.
   *
   * @param tracker the tracker to use when processing items
   */
  DispatchThread(AnalyticsTracker tracker) {
    super("TrackerThread");
    this.tracker = tracker;
  }

  @Override
  public final void run() {
    while (true) {
      try {
        // This blocks until an item is queued. Items run one at a time in queue order, so a slow
        // call delays all later ones.
        Runnable r = (Runnable) tracker.pendingQueue.take();
        r.run();
      } catch (InterruptedException e) {
        e.toString();
      }
    }
  }
}
