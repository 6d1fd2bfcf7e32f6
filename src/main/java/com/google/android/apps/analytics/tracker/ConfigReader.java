package com.google.android.apps.analytics.tracker;

/**
 * A configuration source from which to read properties.
 */
interface ConfigReader {
  int getInt(String key, int defaultValue);
  /**
   * Callers treat a null result as an unset key, and start() leaves tracking disabled when
   * ga_api_key reads null.
   */
  String getString(String key);
  boolean getBool(String key);
}
