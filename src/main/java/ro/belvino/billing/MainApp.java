/*
 * Application subclass that starts crash reporting and, on API 15 and up, the Facebook SDK and its
 * app-event logging when the process starts. It also lazily creates and caches the default shared
 * preferences and a Google Analytics tracker, which activities fetch through the application
 * object.
 */
package ro.belvino.billing;

import io.fabric.sdk.android.Fabric;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import com.google.android.gms.analytics.GoogleAnalytics;

public class MainApp
  extends Application {
  private SharedPreferences preferences = null;
  private com.google.android.gms.analytics.Tracker tracker = null;
  
  /**
   * Created on first call and reused after that; this method is not synchronized, unlike
   * getTracker.
   */
  public final SharedPreferences getPreferences() {
    if (preferences == null) {
      preferences = PreferenceManager.getDefaultSharedPreferences(this);
    }
    return preferences;
  }
  
  @Override
  public void onCreate() {
    super.onCreate();
    Fabric.with(this, new com.crashlytics.android.Crashlytics());
    // Facebook initialization and app activation run only on API level 15 (ICE_CREAM_SANDWICH_MR1)
    // or higher; older devices skip both calls.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
      com.facebook.FacebookSdk.sdkInitialize(this);
      com.facebook.appevents.AppEventsLogger.activateApp(this);
    }
  }
  
  /**
   * Synchronized so concurrent callers create at most one tracker; if GoogleAnalytics.getInstance
   * returns null, the tracker stays null and creation is retried on the next call.
   */
  final synchronized com.google.android.gms.analytics.Tracker getTracker() {
    if (tracker == null) {
      GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
      if (analytics != null)
        tracker = analytics.newTracker();
    }
    return tracker;
  }
}
