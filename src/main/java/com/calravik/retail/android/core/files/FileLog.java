/*
 * Appends each log call as a line of timestamp, level and message to one file per day, named from
 * a fixed prefix and suffix; the tag is not written. When a write finds today's file missing, it
 * deletes that series' files from 7 to 36 days back and creates the new file. Writes made on the
 * main thread are handed to a background task that repeats the same append. The warned flag is
 * shared by creation and write failures, so at most one failure reaches logcat.
 */
package com.calravik.retail.android.core.files;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;
import android.util.Log;

import com.calravik.retail.android.device.Clock;
import com.calravik.retail.android.core2.LogListener;
import com.calravik.retail.android.optional.Option;
import com.calravik.retail.android.internal.bootstrap.PlotUtils;
import com.calravik.retail.android.internal.util.AsyncTaskExecutor;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

/**
 * Writes log lines to daily log files.
 */
public final class FileLog implements LogListener {
    /**
     * Checked for null in the constructor and in log; timestamps come from new Date(), not from
     * this field.
     */
    public final Clock sink;

    public final String filePrefix;
    public final String fileSuffix;
    public boolean warned = false;
    public final DateFormat timestampFormat;

    public FileLog(Clock sink, Context context, String filePrefix, String fileSuffix) {
        if (sink == null || filePrefix == null) {
            throw new IllegalArgumentException();
        }
        this.sink = sink;
        this.filePrefix = filePrefix;
        this.fileSuffix = fileSuffix;
        this.timestampFormat = PlotUtils.createDefaultDateFormat();
    }

    /**
     * Joins prefix, underscore, the date as yyyy-MM-dd, and suffix; prefix logs/plot and suffix
     * .log give logs/plot_yyyy-MM-dd.log. LogExporter finds files through this same method, so
     * names stay in step.
     */
    public static File fileFor(String prefix, String suffix, Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        return new File(prefix + '_' + format.format(date) + suffix);
    }

    @Override
    public void logWarn(String tag, String msg, Option<Throwable> t) {
        log("WARN", msg, t);
    }

    @Override
    public void logDebug(String tag, String msg, Option<Throwable> t) {
        log("DEBUG", msg, t);
    }

    @Override
    public void logError(String tag, String msg, Option<Throwable> t) {
        log("ERROR", msg, t);
    }

    public final void appendLine(final File file, final String line, final Option<Throwable> throwable) throws IOException {
        // On the main thread the method re-enters itself from a background task, where this check
        // fails and the else branch writes; failures there go to logcat and never reach the
        // caller.
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            AsyncTaskExecutor.executeTask(new AsyncTask() {
                @Override
                public Object doInBackground(Object[] params) {
                    try {
                        appendLine(file, line, throwable);
                    } catch (Exception err) {
                        Log.e("PLOT/FileLog", "Failed to log message", err);
                    }

                    return null;
                }
            }, new Void[0]);
        } else {
            // Append mode adds to the day's file instead of truncating it.
            BufferedWriter writer = new BufferedWriter(new FileWriter(file, true));
            try {
                writer.append(line);
                writer.newLine();

                if (!throwable.isEmpty()) {
                    Throwable t = throwable.get();
                    // A network exception adds only a tab and its message; any other throwable
                    // writes its full stack trace.
                    if (PlotUtils.isNetworkException(t)) {
                        writer.write("\t" + t.getMessage());
                    } else {
                        t.printStackTrace(new PrintWriter(writer));
                    }

                    writer.newLine();
                }
            } finally {
                // Closing in finally flushes and releases the file even when a write throws.
                writer.close();
            }
        }
    }

    public final void log(String level, String msg, Option<Throwable> t) {
        Objects.requireNonNull(sink);
        Date currentDate = new Date();
        String timestamp = timestampFormat.format(currentDate);
        String line = timestamp + " " + level + " " + msg;

        File file = fileFor(filePrefix, fileSuffix, currentDate);

        if (!file.exists()) {
            // Remove log files from 7 to 36 days ago
            for (int i = 7; i < 37; i++) {
                // i runs from 7 through 36, so 30 dates are checked, each i times 86,400,000 ms
                // before now; files from 1 to 6 days back are kept.
                Date oldDate = new Date(currentDate.getTime() - 86400000L * i);
                File oldFile = fileFor(filePrefix, fileSuffix, oldDate);

                if (oldFile.exists()) {
                    oldFile.delete();
                }
            }

            try {
                file.createNewFile();
            } catch (IOException e) {
                // The message is dropped, and only the first failure of either kind is reported.
                if (!warned) {
                    warned = true;
                    Log.v("PLOT/FileLog", "Error creating log file", e);
                }

                return;
            }
        }

        try {
            appendLine(file, line, t);
        } catch (IOException e) {
            if (!warned) {
                warned = true;
                Log.v("PLOT/FileLog", "Error writing to log file", e);
            }

        }
    }

}
