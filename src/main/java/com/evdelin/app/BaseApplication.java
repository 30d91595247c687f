/*
 * Abstract application base that keeps a static handle to the single application object. It
 * provides install and session ids, assertion helpers gated on the build type, and network checks
 * that depend on a preference. It also builds a plain-text diagnostic report from a header, thread
 * counts, status entries, recent logs and network interfaces. Subclasses supply the version name,
 * display name and activity names. The static accessors return null or fail until onCreate has
 * stored the instance.
 */
package com.evdelin.app;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;

import com.evdelin.http.NetworkUtils2;
import com.evdelin.util.BoundedHistory;
import com.evdelin.util2.AndroidUtils;
import com.evdelin.util2.Logger2;
import com.evdelin.util2.NotificationHelper;
import com.evdelin.util2.PurchaseManager;

import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public abstract class BaseApplication extends Application {

  /**
   * Public and mutable static, so any code may set it.
   */
  public static ComponentName launcherComponent;

  protected static String appVersion = "1";
  protected static int versionCode = 1;
  protected static String appName = "App Name";

  private static Context appContext;

  /**
   * A true value suppresses the throws in the assert helpers.
   */
  private static boolean assertsEnabled;

  private String instanceId;
  private String sessionId;

  /**
   * Capacity argument 15; the report prints whatever snapshot() returns from it.
   */
  private static BoundedHistory<String> recentLogs = new BoundedHistory<String>(15);

  // Named status entries included in the report
  public static final ConcurrentHashMap<String, String> statusMap = new ConcurrentHashMap<String, String>();

  @Override
  public void onCreate() {
    super.onCreate();

    // Seeding these keys makes the status line appear in every report; statusMap is static, so a
    // second onCreate just overwrites them.
    statusMap.put("WifiLock-Upnp", "released.");
    statusMap.put("WifiLock-Playback", "released.");
    statusMap.put("WakeLock-Playback", "released.");

    // A second application object would replace the stored one, so that case goes through
    // assertFail first.
    if (appContext != null) {
      assertFail();
    }
    appContext = this;
  }

  public static Context getAppContext() {
    return appContext;
  }

  public static BaseApplication getInstance() {
    // appContext is only ever set to a BaseApplication, so the cast holds; before onCreate this
    // returns null.
    return (BaseApplication) appContext;
  }

  public static String currentInstanceId() {
    return getInstance().getInstanceId();
  }

  /**
   * Identifies this installation; generated once and kept in the default shared preferences.
   *
   * @return unique id for this installation.
   */
  public String getInstanceId() {
    if (this.instanceId == null) {
      final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
      this.instanceId = sharedPrefs.getString("ContentApplication.INSTANCE_ID", null);
      if (this.instanceId == null) {
        this.instanceId = UUID.randomUUID().toString();

        // apply() writes in the background while the field already caches the id, so later calls
        // skip the preference read.
        sharedPrefs.edit().putString("ContentApplication.INSTANCE_ID", this.instanceId).apply();
      }
    }
    return this.instanceId;
  }

  /**
   * Identifies the current session.
   *
   * @return random id generated once per application object.
   */
  public String getSessionId() {
    if (sessionId == null) {
      sessionId = UUID.randomUUID().toString();
    }
    return sessionId;
  }

  // True when the Wi-Fi check is disabled, otherwise the network state
  public static boolean isUpnpEnabled(Context context) {
    if (!PreferenceHelper.isWifiCheckEnabled(context)) {
      return true;
    }

    return NetworkUtils2.isNetworkAvailable(context);
  }

  /**
   * Unlike isUpnpEnabled, this also accepts a connection still being set up.
   */
  public static boolean isPlaybackEnabled(Context context) {
    if (!PreferenceHelper.isWifiCheckEnabled(context)) {
      return true;
    }

    return NetworkUtils2.isConnectedOrConnecting(context);
  }

  /**
   * Throws in debug builds unless asserts are suppressed; otherwise returns null.
   */
  public static <T> T assertFail() {
    // isDebugBuild returns false here, so every assert helper just returns null.
    if (BaseApplication.isDebugBuild()) {
      if (!assertsEnabled)
        throw new Error("Assertion failed");
    }

    // The generic return type lets a caller write "return assertFail();" in a method of any
    // reference type.
    return null;
  }

  /**
   * Logs and throws in debug builds unless asserts are suppressed; otherwise returns null.
   */
  public static <T> T assertFailWith(Exception e) {
    if (BaseApplication.isDebugBuild()) {
      if (!assertsEnabled) {
        Logger2.errorWithThrowable("Assertion Failed", e, new Object[0]);
        throw new Error("Assertion failed", e);
      }
    }
    return null;
  }

  /** Throws in debug builds when the condition is false, unless asserts are suppressed. */
  public static <T> T assertCondition(boolean condition) {
    if (!condition) {
      if (BaseApplication.isDebugBuild()) {
        if (!assertsEnabled)
          throw new IllegalStateException("Assertion failed");
      }
    }
    return null;
  }

  protected Class getMainActivityClass() {
    return null;
  }

  public static Class getMainActivityClassOf(Application application) {
    // Throws ClassCastException if the application is not a BaseApplication.
    return ((BaseApplication) application).getMainActivityClass();
  }

  protected String getAnalyticsId() {
    return null;
  }

  public static String getAnalyticsIdOf(Application application) {
    return ((BaseApplication) application).getAnalyticsId();
  }

  public static int getVersionCode() {
    return versionCode;
  }

  public abstract String getVersionName();

  public static String getAppName() {
    return appName;
  }

  public abstract String getDisplayName();

  public static String getPackageNameStatic() {
    return getInstance().getPackageName();
  }

  public abstract String getActivityName(Activity activity);

  public static String getReportTag(AppCompatActivity activity) {
    final Application application = activity.getApplication();
    if (!(application instanceof BaseApplication)) {
      // When the assert does not throw, the caller gets a fixed error string.
      assertFail();

      return "INTERNAL ERROR 97135";
    }

    final BaseApplication app = (BaseApplication) application;
    return app.buildReport(activity);
  }

  public StringBuilder buildReportHeader(AppCompatActivity activity) {
    final Locale locale = Locale.getDefault();
    // A null locale is shown as "NULL" instead of failing.
    final String language = locale == null ? "NULL" : locale.getLanguage();
    // With the default fields the first line reads "<date>:en:App Name v1 : p=…", followed by the
    // ids line, a blank line and the device info.
    final StringBuilder reportBuilder = new StringBuilder(
        new Date().toString() + ":" + language + ":" + getAppName() + " v" + BaseApplication.getVersionCode()
            + " : p=" + PurchaseManager.isFeatureUnlocked() + ", fp=" + PurchaseManager.ready
            + ", " + getInstance().getPackageName()
            + "\n" +
            "IID=" + getInstanceId() +
            ", SID=" + getSessionId() + "\n\n" +
            AndroidUtils.getDeviceInfo(activity)
    );

    return reportBuilder;
  }

  public String buildReport(AppCompatActivity activity) {
    final StringBuilder reportBuilder = buildReportHeader(activity);

    // getAllStackTraces is a snapshot of live threads; e.g. 40 threads with 2 BLOCKED print
    // "Threads: c=40, blocked=2".
    final Set<Thread> threads = Thread.getAllStackTraces().keySet();

    int blocked = 0;
    for (Thread thread : threads) {
      if (thread.getState() == Thread.State.BLOCKED)
        blocked++;
    }

    reportBuilder.append("Threads: c=").append(threads.size()).append(", blocked=").append(blocked).append("\n");
    final Set<Map.Entry<String, String>> entrySet = statusMap.entrySet();
    if (entrySet.size() > 0) {
      String prefix = "";
      for (Map.Entry<String, String> entry : entrySet) {
        reportBuilder.append(prefix).append(entry.getKey()).append("=").append(entry.getValue());
        // The empty prefix before the first entry gives "a=x, b=y" with no leading comma; order
        // follows the map's iteration, not insertion.
        prefix = ", ";
      }
      reportBuilder.append("\n");
    }

    reportBuilder.append("\nLog:\n");
    final List<String> dupSnapshot = getRecentLogs().snapshot();
    if (dupSnapshot.size() > 0) {
      for (String logItem : dupSnapshot) {
        reportBuilder.append("  ").append(logItem).append("\n");
      }
    } else {
      // An empty history still writes a line, so the Log section is never blank.
      reportBuilder.append("  No logged errors").append("\n");
    }

    reportBuilder.append("\n").append("\nAll Network Interfaces:\n")
        .append(NetworkUtils2.describeNetworkInterfacesBrief());

    final String report = reportBuilder.toString();
    return report;
  }

  public static BoundedHistory<String> getRecentLogs() {
    return recentLogs;
  }

  /**
   * @return drawable resource id for the notification icon; subclasses override this.
   */
  public int getNotificationIcon() {
    // In builds where asserts do not throw, callers get the system warning icon.
    assertFail();
    return android.R.drawable.stat_sys_warning;
  }

  public static void showMessage(String message) {
    NotificationHelper.getInstance(getAppContext())
        .onAction(getAppContext(), message);
  }

  public static void showMessageWithCode(String message, int resId) {
    NotificationHelper.getInstance(getAppContext())
        .showNotification(BaseApplication.getInstance(), message, resId);
  }

  public static void showMessageResource(int resId) {
    // The resource is resolved to text against the application context before it is shown.
    NotificationHelper.getInstance(getAppContext())
        .onAction(getAppContext(), getAppContext().getString(resId));
  }

  public static void reportError(Application thisApplication, String label) {
  }

  public static void reportErrorWithCode(Application thisApplication, String label1, int label2, String label3) {
  }

  public static void reportErrorDetailed(Application thisApplication, String label1, int label2, String label3, int label4, String label5) {
  }

  public static void reportEvent(Application thisApplication, String category, String action) {
  }

  public static void reportEventDetailed(Application thisApplication, String category, String action, String label) {
  }

  public static void reportEventFull(Application thisApplication, String category, String action,
      String label, int valueNum1, String valueNum1Label, int valueNum2, String valueNum2Label) {
  }

  public static boolean isDebugBuild() {
    return false;
  }

  public static boolean isTestBuild() {
    return false;
  }

}
