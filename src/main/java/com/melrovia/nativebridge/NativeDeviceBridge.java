/*
 * Builds a JSON string snapshot of battery and network state, using a Context that attach must
 * store first. readStatus starts with a timestamp and a default network type. It then adds battery
 * fields and network fields in two separate try blocks, so a failure in one still keeps the
 * other's fields. A field that cannot be read is left out rather than given a placeholder value.
 */
package com.melrovia.nativebridge;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.util.Log;

import org.json.JSONObject;

public final class NativeDeviceBridge {
  private static Context context;
  /**
   * Stores the application context instead of the passed one, so the static field does not keep a
   * caller's Activity alive. The field is null until this runs.
   */
  public static void attach(Context value) { context = value.getApplicationContext(); }
  public static String readStatus() {
    JSONObject value = new JSONObject();
    Context app = context;
    try {
      value.put("observedAt", System.currentTimeMillis());
      value.put("networkType", "unknown");
      // Before attach, the result holds only observedAt and networkType "unknown".
      if (app == null) return value.toString();
      try {
        // A null receiver returns the last sticky battery broadcast without registering anything,
        // or null when there is none.
        Intent battery = app.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery != null) {
          int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
          int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
          // Scales the level to 0–100 and rounds it; for example, level 37 of scale 50 gives 74.
          // Missing or out-of-range extras leave batteryPercent out.
          if (scale > 0 && level >= 0 && level <= scale) value.put("batteryPercent", Math.round(level * 100d / scale));
          int status = battery.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
          // A full battery counts as charging, and any other known status sets false.
          if (status >= 0) value.put("charging", status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL);
        }
      } catch (Exception ignored) {}
      try {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null manager, no active network or a disconnected one all end in "offline". Connected
        // types other than wifi, mobile and ethernet keep "unknown".
        NetworkInfo net = cm == null ? null : cm.getActiveNetworkInfo();
        if (net != null && net.isConnected()) {
          if (net.getType() == ConnectivityManager.TYPE_WIFI) {
            value.put("networkType", "wifi");
            WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifi == null ? null : wifi.getConnectionInfo();
            if (info != null) {
              int rssi = info.getRssi();
              // Readings at or below -127 or above 0 are dropped, and valid ones map to a level
              // from 0 to 4.
              if (rssi > -127 && rssi <= 0) value.put("wifiStrength", WifiManager.calculateSignalLevel(rssi, 5));
            }
          } else if (net.getType() == ConnectivityManager.TYPE_MOBILE) {
            value.put("networkType", "cellular");
          } else if (net.getType() == ConnectivityManager.TYPE_ETHERNET) {
            value.put("networkType", "ethernet");
          }
        } else value.put("networkType", "offline");
      } catch (Exception ignored) {}
      // Logs only in debuggable builds, with absent fields shown as -1.
      if ((app.getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0)
        Log.i("MelroviaDevice", "battery=" + value.optInt("batteryPercent", -1)
          + " network=" + value.optString("networkType")
          + " wifi=" + value.optInt("wifiStrength", -1));
    } catch (Exception ignored) {
    }
    // A JSON error in the outer block still returns whatever fields were added before it.
    return value.toString();
  }
}
