/*
 * Forwards each log call to Android logcat at the matching level, with the tag formed by prefixing
 * the domain with "Acme/".
 */
package com.calravik.retail.android.device;

import android.util.Log;

import com.calravik.retail.android.core2.LogListener;
import com.calravik.retail.android.optional.Option;

public final class AndroidLogger implements LogListener {
    @Override
    public void logWarn(String domain, String message, Option<Throwable> exception) {
        // An empty exception becomes null, which the Log methods accept, and then no stack trace
        // is printed.
        Log.w("Acme/" + domain, message, exception.orElse(null));
    }

    @Override
    public void logDebug(String domain, String message, Option<Throwable> exception) {
        Log.d("Acme/" + domain, message, exception.orElse(null));
    }

    @Override
    public void logError(String domain, String message, Option<Throwable> exception) {
        Log.e("Acme/" + domain, message, exception.orElse(null));
    }
}
