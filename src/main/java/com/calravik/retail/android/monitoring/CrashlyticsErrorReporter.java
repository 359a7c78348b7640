/*
 * Forwards warnings and errors that carry a throwable to Crashlytics through reflection, so
 * nothing breaks when that library is absent; debug messages are dropped.
 */
package com.calravik.retail.android.monitoring;

import android.util.Log;

import com.calravik.retail.android.core2.LogListener;
import com.calravik.retail.android.optional.Option;

import java.lang.reflect.InvocationTargetException;

public class CrashlyticsErrorReporter implements LogListener {

  public int retryCount = 0;

  @Override
  public void logDebug(String tag, String message, Option<Throwable> throwable) {
    // skip
  }

  @Override
  public void logWarn(String tag, String message, Option<Throwable> throwable) {
    reportError(message, throwable);
  }

  @Override
  public void logError(String tag, String message, Option<Throwable> throwable) {
    reportError(message, throwable);
  }

  public final void reportError(String message, Option<Throwable> throwable) {
    try {
      // The counter rises before each send, whether or not the send succeeds, and it is never
      // reset. An instance therefore sends at most five reports, and the sixth call returns here.
      if (throwable.isEmpty() || retryCount >= 5) {
        return;
      }
      retryCount += 1;
      sendToCrashlytics(message, throwable.get());
    } catch (Throwable t) {
      // swallow
      Log.w("PLOT", "Failed to send message to Crashlytics", t);
    }
  }

  public final void sendToCrashlytics(String message, Throwable t) {
    try {
      // Both methods are looked up and invoked as static ones, with a null receiver; a missing
      // class or method ends the send silently.
      Class<?> crashlytics = Class.forName("com.crashlytics.android.Crashlytics");
      crashlytics.getMethod("log", String.class).invoke(null, "Plot error: " + message);
      crashlytics.getMethod("logException", Throwable.class).invoke(null, t);
    } catch (ClassNotFoundException |
        NoSuchMethodException |
        IllegalAccessException |
        InvocationTargetException ignored) {
    }
  }
}
