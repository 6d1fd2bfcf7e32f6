// Stand-in for the Google Analytics v1 tracker (GoogleAnalyticsTracker) that LibraryDispatcher calls; records every call in hits.
package com.google.android.apps.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class l {
  /** What the tracker was given, in call order: "start:", "page:", "event:", "sampleRate:", "anonymizeIp:", "debug:", "dryRun:". */
  public static final List<String> hits = Collections.synchronizedList(new ArrayList<String>());

  private static l instance;

  private l() {}

  /** getInstance */
  public static synchronized l a() {
    if (instance == null) {
      instance = new l();
    }
    return instance;
  }

  /** start(accountId, dispatchPeriod, context) */
  public final void a(String accountId, int dispatchPeriod, Context context) {
    hits.add("start:" + accountId + ":" + dispatchPeriod);
  }

  /** trackPageView */
  public final void a(String path) {
    hits.add("page:" + path);
  }

  /** trackEvent */
  public final void a(String category, String action, String label, int value) {
    hits.add("event:" + category + ":" + action + ":" + label + ":" + value);
  }

  /** setSampleRate */
  public final void a(int sampleRate) {
    hits.add("sampleRate:" + sampleRate);
  }

  /** setAnonymizeIp */
  public final void a(boolean anonymizeIp) {
    hits.add("anonymizeIp:" + anonymizeIp);
  }

  /** setDebug */
  public final void b(boolean debug) {
    hits.add("debug:" + debug);
  }

  /** setDryRun */
  public final void c(boolean dryRun) {
    hits.add("dryRun:" + dryRun);
  }
}
