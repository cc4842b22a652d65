package com.brimedor.radarstop.cpp;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.Settings;

import com.brimedor.radarstop.Conf;
import com.brimedor.radarstop.device.WrappFactory;
import com.brimedor.radarstop.device.WrappFunc;
import com.brimedor.radarstop.gps.Pooler;
import com.brimedor.radarstop.util.Utils;

import java.lang.ref.WeakReference;
import java.security.MessageDigest;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * system callback ifc.
 **/
public class Callback {
  /* cached instances of host objects */
  private static WeakReference<Activity> act;
  /**
   * The weak references do not keep the activity or pooler alive. Once they are collected, get()
   * returns null and most methods below throw NullPointerException.
   */
  private static WeakReference<Pooler> gps;
  /**
   * Picked by device model in WrappFactory each time the targets are set.
   */
  private static WrappFunc wf;

  /* set reference target objects */
  public static void setCallbackTargets(Activity activity, Pooler pooler) {
    act = new WeakReference<Activity>(activity);
    gps = new WeakReference<Pooler>(pooler);
    wf = WrappFactory.Create();
  }

  /* return whether or not the callback operations have been initialized */
  public static boolean initialized() {
    // True once the targets have been set, even if the activity has since been collected.
    return (act != null);
  }

  /* return the status of the system's network connectivity:
     0 = none, 1 = mobile, 2 = wifi */
  public static int GetNetworkStatus() {
    /* check for network connectivity */
    ConnectivityManager cm = (ConnectivityManager)act.get().getSystemService(Context.CONNECTIVITY_SERVICE);
    // Null when no network is active, which gives 0.
    NetworkInfo ani = cm.getActiveNetworkInfo();
    // With background data turned off this reports no connectivity, even if a link is up.
    if (ani != null && cm.getBackgroundDataSetting()) {
      /* check to see what type of connection is present */
      int ntype = ani.getType();
      // Other connection types fall through to 0.
      if (ntype == ConnectivityManager.TYPE_WIFI)
        return ani.isConnected() ? 2 : 0;
      else if (ntype == ConnectivityManager.TYPE_MOBILE)
        return ani.isConnected() ? 1 : 0;
    }
    return 0;
  }

  /* return the unique id of the device */
  public static String GetIMEI() {
    // May be null, for example when the cached id no longer matches the device.
    return wf.getDeviceUniqueID(act.get());
  }

  /* return the first 8 bytes of the MD5 sum of the device's unique id, in hex */
  public static String GetProcessedIMEI() {
    String uid = wf.getDeviceUniqueID(act.get());
    // Returned if hashing fails, including for a null uid, because that NullPointerException is
    // caught below.
    String res = "unknown";
    try {
      MessageDigest digest = MessageDigest.getInstance ("MD5");
      digest.update (uid.getBytes());
      byte[] hash = digest.digest();
      StringBuffer hexString = new StringBuffer();
      // Uses only the first 8 of the 16 MD5 bytes, giving 16 upper-case hex chars.
      for (int i = 0 ; i < 8 ; ++i) {
        hexString.append(String.format("%02X", hash[i]));
      }
      res = hexString.toString();
    } catch (Exception e) {}
    return res;
  }

  /* return the path of the app data directory */
  public static String GetAppDataPath() {
    // String.valueOf turns a null directory into the text "null" instead of throwing.
    return String.valueOf(wf.getStorageDirectory()) + Conf.getAppDataPath(act.get());
  }

  /* return the product name */
  public static String GetAppProduct() {
    return Conf.getAppProduct(act.get());
  }

  /* return the application's version string */
  public static String GetAppVersion() {
    return Conf.getAppVersion(act.get());
  }

  /* return the system's time zone in minutes offset from GMT */
  public static int GetTimeZone() {
    Calendar now = Calendar.getInstance();
    TimeZone tz = now.getTimeZone();
    // Uses the offset at the current instant, so daylight saving is included: UTC+2 gives 120,
    // UTC-3:30 gives -210.
    return (tz.getOffset(now.getTimeInMillis()) / (60 * 1000));
  }

  /* return the language preference */
  public static String GetLanguage() {
    return Locale.getDefault().getLanguage();
  }

  /* return the available runtime memory */
  public static long GetFreeMemory() {
    return Utils.GetFreeMemory();
  }

  /* return the available storage space on the given device */
  public static long GetFreeStorage() {
    return Utils.GetFreeStorage(wf.getStorageDirectory());
  }

  /* start the positioning logic */
  public static boolean GpsOpen() {
    // These throw NullPointerException if the pooler was collected or the targets were never set.
    return gps.get().Open();
  }

  /* stop the positioning logic */
  public static void GpsClose() {
    gps.get().Close();
  }

  /* enable satellite data collection */
  public static void GpsEnableSatelliteData(boolean enable) {
    gps.get().EnableSatelliteData(enable);
  }

  /* return a configuration value given its key */
  public static String LoadSetting(String section, String key) {
    try {
      // A collected activity makes get() return null; the catch maps that to an empty value.
      SharedPreferences settings = act.get().getSharedPreferences(section, Activity.MODE_PRIVATE);
      return settings.getString(key, "");
    } catch (NullPointerException ex) {
      /* context error, return empty string */
      return "";
    }
  }

  /* set a configuration value given its key */
  public static void StoreSetting(String section, String key, String value) {
    try {
      SharedPreferences settings = act.get().getSharedPreferences(section, Activity.MODE_PRIVATE);
      // commit() writes synchronously and blocks the calling thread until it is done.
      settings.edit().putString(key, value).commit();
    } catch (NullPointerException ex) {
      /* context error */
    }
  }

  /* start the network settings activity view */
  public static void LaunchNetworkSettings() {
    startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
  }

  /* start the location settings activity view */
  public static void LaunchLocationSettings() {
    startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
  }

  /* launch a phone call using the dialer with a preset phone number */
  public static void LaunchPhoneCall(String number) {
    Intent dial = new Intent(Intent.ACTION_DIAL);
    dial.setData(Uri.parse("tel:" + number));
    startActivity(dial);
  }

  /* open a url in the default browser */
  public static void LaunchUrl(String url) {
    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
  }

  /* launch an activity with the given intent */
  private static void startActivity(Intent it) {
    try {
      // A missing target app and a collected activity are both silently ignored.
      act.get().startActivity(it);
    } catch (ActivityNotFoundException ex) {
      /* couldn't find activity, ignore for now */
    } catch (NullPointerException ex) {
      /* context error, ignore for now */
    }
  }

  /* exit the application */
  public static void RequestExit() {
    // finish() only queues the close. System.exit(0) ends the process right after it, so later
    // lifecycle callbacks may never run.
    act.get().finish();
    /* now run the finalizers and destruct resources */
    System.runFinalization();
    /* finally exit the process space */
    System.exit(0);
  }

  /* return the activity instance */
  public static Object GetActivity() {
    return act.get();
  }
}
