// Stand-in for the Google Analytics v1 tracker that LibraryDispatcher calls; records every call in hits.
package com.google.android.apps.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleAnalyticsTracker {
  /** What the tracker was given, in call order: "start:", "page:", "event:", "sampleRate:", "anonymizeIp:", "debug:", "dryRun:". */
  public static final List<String> hits = Collections.synchronizedList(new ArrayList<String>());

  private static GoogleAnalyticsTracker instance;

  private GoogleAnalyticsTracker() {}

  public static synchronized GoogleAnalyticsTracker getInstance() {
    if (instance == null) {
      instance = new GoogleAnalyticsTracker();
    }
    return instance;
  }

  /**
   * Only records the call; the real tracker starts a session that queues hits and dispatches them
   * every dispatchPeriod seconds.
   */
  public final void start(String accountId, int dispatchPeriod, Context context) {
    hits.add("start:" + accountId + ":" + dispatchPeriod);
  }

  public final void trackPageView(String path) {
    hits.add("page:" + path);
  }

  public final void trackEvent(String category, String action, String label, int value) {
    hits.add("event:" + category + ":" + action + ":" + label + ":" + value);
  }

  public final void setSampleRate(int sampleRate) {
    hits.add("sampleRate:" + sampleRate);
  }

  public final void setAnonymizeIp(boolean anonymizeIp) {
    hits.add("anonymizeIp:" + anonymizeIp);
  }

  public final void setDebug(boolean debug) {
    hits.add("debug:" + debug);
  }

  public final void setDryRun(boolean dryRun) {
    hits.add("dryRun:" + dryRun);
  }
}
