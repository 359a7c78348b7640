// Stand-in for the Facebook SDK's FacebookSdk (stubs/facebook): the real facebook-core, once initialised, sends app
// events, install reports and settings requests to Facebook's servers, which can't be had here. This keeps the
// app's two settings, automatic app event logging and advertiser id collection, off until the app turns them on,
// and sends nothing.
package com.facebook;

public final class FacebookSdk {
  private static boolean autoLogAppEventsEnabled;
  private static boolean advertiserIDCollectionEnabled;

  private FacebookSdk() {
  }

  public static void setAutoLogAppEventsEnabled(boolean flag) {
    autoLogAppEventsEnabled = flag;
  }

  public static boolean getAutoLogAppEventsEnabled() {
    return autoLogAppEventsEnabled;
  }

  public static void setAdvertiserIDCollectionEnabled(boolean flag) {
    advertiserIDCollectionEnabled = flag;
  }

  public static boolean getAdvertiserIDCollectionEnabled() {
    return advertiserIDCollectionEnabled;
  }
}
