/*
 * Carries one warning or error. When cancel runs, it writes it as an "error" event into the event
 * table behind the logger's store, with level, message, domain and optional exception text.
 * PlotLogger enqueues it on the database thread.
 */
package com.calravik.retail.android.storage;

import android.util.Log;

import com.calravik.retail.android.Event;
import com.calravik.retail.android.context.Cancellable;
import com.calravik.retail.android.optional.Option;
import com.calravik.retail.android.internal.bootstrap.PlotUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class EventLogTask implements Cancellable {
    public final PlotLogger logger;

    public final String level;
    public final String message;
    public final String domain;
    public final Option<Throwable> exception;

    public EventLogTask(PlotLogger logger, String level, String message, String domain, Option<Throwable> exception){
        this.logger = logger;
        this.level = level;
        this.message = message;
        this.domain = domain;
        this.exception = exception;
    }

    @Override
    public void cancel() {
        try {
            final Map<String, String> event = new HashMap<>(4);
            event.put("level", level);
            event.put("message", message);
            event.put("domain", domain);
            // Network exceptions keep only their message; others store toString followed by the
            // full stack trace.
            if (!exception.isEmpty()) {
                final Throwable e = exception.get();
                if (!PlotUtils.isNetworkException(e)) {
                    final StringWriter sw = new StringWriter();
                    sw.write(e.toString());
                    sw.write("\n");
                    e.printStackTrace(new PrintWriter(sw));
                    sw.flush();
                    sw.close();
                    event.put("exception", sw.toString());
                } else {
                    event.put("exception", e.getMessage());
                }
            }
            ((EventTable) logger.store).insert(new Event("error", new Date(), event));
        } catch (Exception e) {
            // Any failure, including a store that is not an EventTable, is only written to logcat,
            // so this never throws back to the runner.
            Log.e("ACME", "Failed to log event in DB (2)", e);
        }
    }
}
