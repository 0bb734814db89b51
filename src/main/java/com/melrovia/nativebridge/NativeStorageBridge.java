/*
 * Exposes one private SharedPreferences file as a string key-value store with key and size checks,
 * and records whether the app is debuggable. attach must run before any get, set or remove,
 * because check throws while preferences is null. Writes use commit, so they are synchronous and
 * report a failed write as an exception.
 */
package com.melrovia.nativebridge;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public final class NativeStorageBridge {
  private static SharedPreferences preferences;
  /**
   * Stays false until attach, so debugLanHost returns an empty string before then.
   */
  private static boolean debug;

  public static void attach(Context context) {
    debug = (context.getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    preferences = context.getApplicationContext()
        .getSharedPreferences("melrovia-client", Context.MODE_PRIVATE);
  }

  public static String debugLanHost() {
    return debug ? PublicConfig.DEBUG_LAN_HOST : "";
  }

  public static String randomHex() {
    // Gives 32 lowercase hex characters: the 36-character UUID string minus its four dashes.
    return UUID.randomUUID().toString().replace("-", "");
  }

  /**
   * Keys must start with "melrovia" and be at most 200 chars.
   */
  private static void check(String key) {
    // One exception covers both an unattached store and a bad key.
    if (preferences == null || key == null || key.length() > 200 || !key.startsWith("melrovia"))
      throw new IllegalArgumentException("STORAGE_KEY_INVALID");
  }

  public static String getItem(String key) {
    check(key);
    // Returns null for a key that was never set or was removed.
    return preferences.getString(key, null);
  }

  public static void setItem(String key, String value) {
    check(key);
    // Null is rejected rather than stored, so removeItem is the only way to clear a key. The limit
    // counts UTF-16 chars.
    if (value == null || value.length() > 16384)
      throw new IllegalArgumentException("STORAGE_SIZE_LIMIT");
    if (!preferences.edit().putString(key, value).commit())
      throw new IllegalStateException("STORAGE_COMMIT_FAILED");
  }

  public static void removeItem(String key) {
    check(key);
    if (!preferences.edit().remove(key).commit())
      throw new IllegalStateException("STORAGE_COMMIT_FAILED");
  }
}
