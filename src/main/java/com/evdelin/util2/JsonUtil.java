/*
 * Reads string and integer fields from a JSONObject without throwing. Each reader returns the
 * caller's default when the object is null, the key is absent, or the value can't be read as the
 * wanted type. Read failures are logged only in debug builds.
 */
package com.evdelin.util2;

import com.evdelin.app.BaseApplication;

import org.json.JSONObject;

public class JsonUtil {

  public static String getStringOrDefault(JSONObject object, String key, String defaultValue) {
    String result = safeGetString(object, key, defaultValue);
    // A null from safeGetString is replaced by defaultValue, so a non-null default never turns
    // into null here.
    return result != null ? result :defaultValue;
  }

  public static String safeGetString(JSONObject json, String key, String defaultValue) {
    if (json == null) {
      return defaultValue;
    }
    if (!json.has(key)) {
      return defaultValue;
    }
    try {
      String value = json.getString(key);
      return value;
    }
    catch (Exception e) {
      if (BaseApplication.isDebugBuild()) {
        Logger2.error("JsonUtil.safeGetString: key=" + key + ", e=" + e.toString());
      }
    }
    return defaultValue;
  }

  public static int safeGetInt(JSONObject json, String key, int defaultValue) {
    if (json == null) {
      return defaultValue;
    }
    if (!json.has(key)) {
      return defaultValue;
    }
    try {
      // Values that org.json can't turn into an int throw here and fall through to defaultValue.
      return json.getInt(key);
    }
    catch (Exception e) {
      if (BaseApplication.isDebugBuild()) {
        Logger2.error("JsonUtil.safeGetInt: key=" + key + ", e=" + e.toString());
      }
    }
    return defaultValue;
  }
}
