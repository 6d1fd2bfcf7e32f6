package com.google.android.apps.analytics.tracker;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Class for interfacing with Google Analytics, wraps a {@link Dispatcher}.
 * <p>
 * Basic usage:
 * <code><pre>
 *   private AnalyticsTracker tracker = AnalyticsTracker.getInstance();
 *   tracker.start(this);
 *   tracker.trackPageView("/SomePageYouHit");
 *   tracker.trackEvent("SomeCategory", "SomeAction", "SomeLabel", SomeValue);
 * </pre></code>
 * All public methods in this class return immediately. Processing is performed in a
 * separate thread.
 * <p>
 * Configuration values are read from the application's Context resources. The following
 * values are read:<br>
 * <p>
 * Integers:<br>
 * <ul>
 * <li>ga_sampleRate: default 100.</li>
 * <li>ga_dispatchPeriod: default 20.</li>
 * </ul>
 * <p>Bools:<br>
 * <ul>
 * <li>ga_anonymizeIp: default false.</li>
 * <li>ga_debug: default false.</li>
 * <li>ga_dryRun: default false.</li>
 * <li>ga_auto_activity_tracking: track a page view for each started activity, default
 *   false.</li></ul>
 * <p>Strings:<br>
 * <ul>
 * <li>ga_api_key: A Google Analytics api key. Tracking is disabled without it.</li>
 * </ul>
 *
 */
public final class AnalyticsTracker {
  /**
   * The singleton instance.
   */
  private static AnalyticsTracker instance;
  String apiKey;

  boolean debug;
  boolean dryRun;
  boolean anonymizeIp;
  Context context;
  ConfigReader configSource;

  private DispatchThread dispatchThread;
  private boolean enabled = false;

  /**
   * When an api key is found, start() replaces this with ga_dispatchPeriod, which defaults to 20.
   */
  int dispatchPeriod = 60;
  int sampleRate = 100;
  boolean autoActivityTracking = false;


  private int activityCount = 0;
  private boolean newSession = true;

  /**
   * Map used to get human readable page names for class names.
   */
  Map pageNames = new HashMap();

  /**
   * The dispatcher used to send GA requests.
   */
  Dispatcher dispatcher = null;

  /**
   * Queue of runnables that send data to the dispatcher. All dispatcher access should be
   * performed in instances of Runnable that are pushed onto the queue. The items in the queue
   * will be executed in order on a dedicated thread.
   *
   */
  final LinkedBlockingQueue pendingQueue = new LinkedBlockingQueue();

  /**
   * Private constructor to enforce singleton behavior.
   */
  private AnalyticsTracker() {}

  /**
   * Gets the AnalyticsTracker instance.
   *
   * @return an AnalyticsTracker instance
   */
  public static AnalyticsTracker getInstance() {
    if (instance == null) {
      instance = new AnalyticsTracker();
    }
    return instance;
  }

  private Object lock = new Object();

  /**
   * If tracking is enabled and the dispatch thread is running, adds a Runnable to the queue.
   *
   * @param r Runnable to process
   */
  private void enqueue(Runnable r) {
    // Before start() finds an api key, calls are dropped rather than queued, so nothing tracked
    // earlier is sent later.
    if (enabled) {
      synchronized (lock) {
        pendingQueue.add(r);
      }
    }
  }

  /**
   * Gets the dispatcher used by the AnalyticsTracker. Lazily initializes the instance.
   *
   * @return a Dispatcher instance
   */
  final Dispatcher getDispatcher() {
    // The config runnable goes to the back of the queue, so it runs after every item already
    // pending, not before the call that created the dispatcher.
    if (dispatcher == null && enabled) {
      dispatcher = new LibraryDispatcher();
      enqueue(new ApplyConfigRunnable(this));
    }

    return dispatcher;
  }

  /**
   * Notifies the AnalyticsTracker that an activity is started. If automatic activity
   * tracking is on, also tracks a page view for it.
   * @param activity the Activity that has been started.
   */
  public final void activityStarted(Activity activity) {
    // This counts started minus stopped activities, and activityStopped ends the session when it
    // returns to zero.
    activityCount += 1;
    // The flag is consumed here, so only the first activity after a session end starts a new
    // session. For example, A starts (new), B starts (not new), both stop, then C starts (new).
    boolean isNewSession = this.newSession;
    this.newSession = false;
    enqueue(new ActivityTrackRunnable(this, isNewSession, activity));
  }

  /**
   * Starts tracking for the current session. Uses local resources to read
   * configuration values. If the api key is unset, disables dispatching.
   *
   * Only the first call with a non-null context has an effect.
   *
   * @param context an application context
   */
  public final void start(Context context) {

    if (context == null) {
      Log.e("EZTracker", "Context cannot be null");
      return;
    }
    // Later calls are ignored once a context is stored, even if the first call found no api key
    // and left tracking disabled.
    if (this.context == null) {
      // The application context is kept rather than the given one, so the tracker does not hold on
      // to an Activity.
      this.context = context.getApplicationContext();
      configSource = new ResourceConfigReader(this.context);
      apiKey = configSource.getString("ga_api_key");
      if (apiKey != null) {
        enabled = true;
        debug = configSource.getBool("ga_debug");
        dryRun = configSource.getBool("ga_dryRun");
        sampleRate = configSource.getInt("ga_sampleRate", 100);
        dispatchPeriod = configSource.getInt("ga_dispatchPeriod", 20);
        autoActivityTracking = configSource.getBool("ga_auto_activity_tracking");
        anonymizeIp = configSource.getBool("ga_anonymizeIp");
        if (dispatchThread == null) {
          dispatchThread = new DispatchThread(this);
          dispatchThread.start();
        }
      }
    }
  }

  /**
   * Tracks a page view. Enqueues the request and returns immediately. If the tracker is not
   * enabled, discards the request.
   *
   * @param path the path being tracked.
   */
  public final void trackPageView(String path) {
    enqueue(new TrackPageRunnable(this, path));
  }

  /**
   * Tracks an event. Enqueues the request and returns immediately. If the tracker is not
   * enabled, discards the request.
   *
   * @param category the Event category.
   * @param action the Event action
   * @param label the Event label.
   * @param value the Event numerical value.
   */
  public final void trackEvent(String category, String action, String label, int value) {
    enqueue(new TrackEventRunnable(this, category, action, label, value));
  }

  /**
   * Clears the mark that a new session is pending, so the next started activity does not
   * start one.
   */
  public final void clearNewSession() {
    // This does not change activityCount, so a later stop that reaches zero sets the flag again.
    this.newSession = false;
  }

  /**
   * Notifies the AnalyticsTracker that an activity is stopped. When no activities remain,
   * the session ends and the next started activity starts a new one.
   */
  public final void activityStopped() {
    this.activityCount -= 1;
    // Recomputed on every stop, this is true only when no activities remain.
    this.newSession = this.activityCount == 0;
    enqueue(new SessionEndRunnable(this, this.newSession));
  }
}
