/*
 * Reads integer, string and boolean settings from the context's package resources. Each getter
 * looks a key up by name and resource type, and a zero id means the key is absent, so the default,
 * null or false is returned.
 */
package com.google.android.apps.analytics.tracker;

import android.content.Context;
import android.util.Log;

/**
 * Configuration provider that reads values from a Context's Resources.
 */
public final class ResourceConfigReader implements ConfigReader {
  private final Context context;

  /**
   * Instantiates a config source that reads values from a Context's Resources.
   *
   * @param context the app context
   */
  public ResourceConfigReader(Context context) {
    if (context == null) {
      throw new NullPointerException("Context cannot be null");
    }
    this.context = context;
  }

  /**
   * getIdentifier yields 0 when no resource of that name and type exists in the package.
   */
  private int getResourceId(String key, String defaultType) {
    return context == null ? 0 : context.getResources().getIdentifier(key,
        defaultType, context.getPackageName());
  }

  @Override
  public final int getInt(String key, int defaultInt) {
    int result = defaultInt;
    int id = getResourceId(key, "integer");

    if (id != 0) {
      try {
        result = Integer.parseInt(context.getString(id));
      } catch (NumberFormatException e) {
        // A malformed value such as "abc" keeps defaultInt.
        Log.w("EZTracker", "NumberFormatException parsing " + context.getString(id));
      }
    }
    return result;
  }

  @Override
  public final String getString(String key) {
    int id = getResourceId(key, "string");
    return id == 0 ? null : context.getString(id);
  }

  @Override
  public final boolean getBool(String key) {
    int id = getResourceId(key, "bool");
    // Only "true" in any letter case gives true.
    return id == 0 ? false : "true".equalsIgnoreCase(context.getString(id));
  }
}
