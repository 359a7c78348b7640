package com.calravik.retail.android.internal.util;

import com.calravik.retail.android.core2.LogListener;
import com.calravik.retail.android.model.PlotContext;
import com.calravik.retail.android.model.SynchronizedBuffer;
import com.calravik.retail.android.optional.EmptyOption;
import com.calravik.retail.android.optional.Option;
import com.calravik.retail.android.internal.bootstrap.PlotUtils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class PlotLog {

    public static LogListener debugSink;

    /**
     * Every log method calls it. While it is unset, the warning and error calls throw inside the try
     * and end in the fallback Log.e; the debug call skips it.
     */
    public static LogListener remoteSink;

    public static boolean debugEnabled;

    // Returns the app's label, or its package name if there is no label, followed by "/Plot".
    public static String getAppTag(Context context) {
        String packageName = context.getPackageName();

        // Any lookup failure falls back to the package name, e.g. "com.example.app/Plot".
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(packageName, 0);
            CharSequence name = context.getPackageManager().getApplicationLabel(ai);

            return (name != null) ? name.toString() + "/Plot" : packageName + "/Plot";
        } catch (Exception e) {
            return packageName + "/Plot";
        }
    }

    /**
     * Log debugging output from a component.
     *
     * @param context     Android context.
     * @param plotContext Current plot context option.
     * @param component   Tag.
     * @param format      Log message.
     * @param args        Formatting arguments.
     */
    public static void logDebug(Context context, Option<PlotContext> plotContext, String component, String format, Object... args) {
        // Messages are formatted only when debug is on, so the arguments cost nothing otherwise.
        if (debugEnabled) {
            try {
                // Locale.US keeps number formatting stable across device locales, e.g. 1.5 rather
                // than 1,5.
                String message = String.format(Locale.US, format, args);
                Log.d(getAppTag(context), message);

                if (remoteSink != null) {
                    remoteSink.logDebug(component, message, EmptyOption.empty());
                }

                // The line also goes into the context's log buffer, under the buffer's lock, only
                // when a context is present.
                if (plotContext != null && plotContext.isPresent()) {
                    SimpleDateFormat f = PlotUtils.createDefaultDateFormat();
                    PlotContext c = plotContext.get();
                    String timestamp = f.format(new Date());
                    SynchronizedBuffer buffer = c.logContext;
                    synchronized (buffer.lock) {
                        buffer.buffer.append(timestamp).append(": ").append(message).append("\n");
                    }
                }
            } catch (Throwable err) {
                // Catching Throwable keeps logging failures from reaching the caller.
                Log.e("PLOT", "Error logging developer debug message: " + format, err);
            }
        }
    }

    /**
     * Log summary error info from the Plot SDK.
     *
     * @param context   Android context.
     * @param component Tag.
     * @param format    Log message.
     * @param error     Exception.
     */
    public static void logError(Context context, String component, String format, Throwable error) {
        try {
            // format is logged as given, not formatted, since this method takes no arguments.
            Log.e(getAppTag(context), format, error);

            remoteSink.logError(component, format, PlotUtils.optionalOf(error));
        } catch (Throwable err) {
            Log.e("PLOT", "Error logging developer debug message: " + format, err);
        }
    }

    /**
     * Log warning from the Plot SDK.
     *
     * @param context   Android context.
     * @param component Tag.
     * @param format    Log message.
     * @param args      Formatting arguments.
     */
    public static void logWarning(Context context, String component, String format, Object... args) {
        try {
            String message = String.format(Locale.US, format, args);
            Log.w(getAppTag(context), message);

            remoteSink.logWarn(component, message, EmptyOption.empty());
        } catch (Throwable err) {
            Log.e("PLOT", "Error logging developer debug message: " + format, err);
        }
    }

    /**
     * Set debug log sink based on a listener.
     *
     * @param logSink The log sink to use.
     */
    public static void setDebugSink(LogListener logSink) {
        PlotLog.debugSink = logSink;
    }

    /**
     * Enable or disable debug log.
     *
     * @param enabled Enable or disable debug log.
     */
    public static void setDebugEnabled(boolean enabled) {
        PlotLog.debugEnabled = enabled;
    }

    /**
     * Set remote log sink based on a listener.
     *
     * @param logSink The log sink to use.
     */
    public static void setRemoteSink(LogListener logSink) {
        PlotLog.remoteSink = logSink;
    }
}
