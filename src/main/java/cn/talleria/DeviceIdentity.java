/*
 * Gathers the device's hardware MAC addresses from three sources: network interfaces with
 * Ethernet- or Wi-Fi-style names, the Wi-Fi manager, and each interface's sysfs address file. The
 * result is reported together with the app's version. Every candidate passes through add(), which
 * normalizes, filters and dedupes it into an insertion-ordered set of at most eight. Failures in
 * any source are swallowed but remembered, so the status can tell an error apart from plain
 * absence.
 */
package cn.talleria;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class DeviceIdentity {
  private static void add(Set<String> out, String mac) {
    if (mac == null) return;
    String clean = mac.trim().toUpperCase(Locale.US);
    if (!clean.matches("[0-9A-F]{2}(:[0-9A-F]{2}){5}")) return;
    // 02:00:00:00:00:00 is the fixed value newer Android versions return instead of the real Wi-Fi
    // MAC.
    if (clean.equals("00:00:00:00:00:00") || clean.equals("02:00:00:00:00:00")) return;
    // Skip multicast addresses.
    if ((Integer.parseInt(clean.substring(0, 2), 16) & 1) != 0) return;
    // The set drops duplicates, and once eight addresses are held, further ones are ignored.
    if (out.size() < 8) out.add(clean);
  }

  private static boolean physicalName(String name) {
    return name != null && name.matches("(?i)(eth|wlan|wifi|en|wl)[a-z0-9_.-]*");
  }

  static JSONObject report(Context context) {
    Set<String> macs = new LinkedHashSet<String>(); boolean error = false;
    Set<String> names = new LinkedHashSet<String>();
    Collections.addAll(names, "eth0", "eth1", "wlan0", "wlan1", "wifi0");
    try {
      for (NetworkInterface nic : Collections.list(NetworkInterface.getNetworkInterfaces())) {
        String name = nic.getName(); if (!physicalName(name)) continue; names.add(name);
        try { byte[] bytes = nic.getHardwareAddress();
          if (bytes == null || bytes.length != 6) continue; StringBuilder sb = new StringBuilder();
          // Each byte is masked to 0–255 so negatives print as two hex digits; for example, -1
          // becomes FF.
          for (byte b : bytes) { if (sb.length() > 0) sb.append(':'); sb.append(String.format(Locale.US, "%02X", b & 0xff)); }
          add(macs, sb.toString());
        } catch (Exception e) { error = true; }
      }
    } catch (Exception e) { error = true; }
    try { WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
      if (wm != null && wm.getConnectionInfo() != null) add(macs, wm.getConnectionInfo().getMacAddress());
    } catch (Exception e) { error = true; }
    // Covers the default names plus any matching interfaces found above. Unreadable files are
    // skipped without marking an error.
    for (String name : names) { try { File f = new File("/sys/class/net/" + name + "/address"); if (!f.canRead()) continue;
      BufferedReader in = new BufferedReader(new FileReader(f)); try { add(macs, in.readLine()); } finally { in.close(); }
    } catch (Exception e) { error = true; } }
    JSONArray array = new JSONArray(); for (String mac : macs) array.put(mac);
    // The status is "error" only when nothing was found, some source threw, and the API level is
    // below 23. Otherwise an empty set reads as unavailable.
    JSONObject result = Api.json("macs", array, "mac_status", macs.isEmpty() ? (error && Build.VERSION.SDK_INT < 23 ? "error" : "unavailable") : "available");
    // If the version lookup fails, the version fields are left out and the MAC status is
    // unaffected.
    try { PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
      result.put("version_code", pi.versionCode); result.put("version_name", pi.versionName);
    } catch (Exception ignored) {}
    return result;
  }
}
