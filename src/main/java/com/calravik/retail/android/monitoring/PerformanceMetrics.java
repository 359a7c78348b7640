/*
 * Wraps Firebase Performance traces and HTTP metrics behind an enabled flag. initialize sets that
 * flag only when the Firebase class can be loaded, and every method checks it and catches any
 * exception, so metric failures never reach callers. HTTP metrics are kept per request in a
 * synchronized map and removed when they are completed or stopped. The match-run trace is created
 * by startMatchTrace, and putTrigger tags that same trace.
 */
package com.calravik.retail.android.monitoring;

import androidx.annotation.NonNull;

import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.HttpMetric;
import com.google.firebase.perf.metrics.Trace;
import com.calravik.retail.android.http.HttpRequest;
import com.calravik.retail.android.http.HttpResponse;
import com.calravik.retail.android.optional.Option;
import com.calravik.retail.android.core.tables.Schedule;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class PerformanceMetrics {
    public enum TraceTrigger {
        SLC("slc"),
        JOB("job"),
        MONITORED_GEOFENCE("geofence"),
        PUSH("push"),
        FORCED("forced"),
        FOREGROUND("foreground");

        public final String value;

        TraceTrigger(@NonNull String value) {
            this.value = value;
        }

        @NonNull
        @Override
        public String toString() {
            return value;
        }
    }


    public Trace fetchTrace;
    public Trace jobTrace;
    public Trace matchRunTrace;
    public Trace syncTrace;

    public Map<HttpRequest, HttpMetric> httpMetrics;
    /**
     * Stays false unless initialize finds the Firebase class.
     */
    public boolean enabled = false;

    /**
     * Returns a no-op instance when initialize is false or Firebase Performance is not available,
     * in which case the object can be used safely but the methods do nothing.
     */
    public PerformanceMetrics(boolean initialize) {
        if (initialize) {
            this.initialize();
        }
    }

    /**
     * Clears the field after stopping, so a stopped trace is not used again.
     */
    public void stopFetchTrace() {
        try {
            if (this.enabled) {
                fetchTrace.stop();
                fetchTrace = null;
            }
        } catch (Exception e) {
            e.getMessage();
        }
    }

    public void stopHttpMetric(@NonNull HttpRequest request, int statusCode, @NonNull Exception e) {
        try {
            if (this.enabled) {
                // Removing the entry before stopping means each metric is stopped at most once,
                // whether through this method or through completeHttpMetric.
                HttpMetric metric = httpMetrics.remove(request);
                if (metric != null) {
                    metric.setHttpResponseCode(statusCode);
                    metric.putAttribute("exception", e.getMessage());
                    metric.stop();
                }
            }
        } catch (Exception ex) {
            ex.getMessage();
        }

    }

    public void completeHttpMetric(@NonNull HttpRequest request, @NonNull Option<? extends HttpResponse<?>> response) {
        try {
            if (this.enabled) {
                HttpMetric metric = httpMetrics.remove(request);
                if (metric != null) {
                    // Without a response, the metric is stopped with no status code set.
                    if (response.isPresent()) {
                        metric.setHttpResponseCode(response.get().statusCode);
                    }

                    metric.stop();
                }
            }
        } catch (Exception e) {
            e.getMessage();
        }

    }

    public void putTrigger(@NonNull TraceTrigger trigger) {
        try {
            if (this.enabled) {
                // Tags whichever trace the latest startMatchTrace created.
                matchRunTrace.putAttribute("trigger", trigger.value);
            }
        } catch (Exception e) {
            e.getMessage();
        }

    }

    public void recordFetchResult(@NonNull Option<Schedule> schedule) {
        try {
            if (this.enabled) {
                if (schedule.isPresent()) {
                    Schedule response = schedule.get();
                    // geohash_count is nameLength, and notification_count sums conditionsLength
                    // over rules 0 to nameLength-1; for example, two rules with 3 and 4 conditions
                    // give 7.
                    fetchTrace.putAttribute("geohash_count", Integer.toString(response.nameLength()));
                    if (response.appId()) {
                        fetchTrace.putAttribute("quicksync", "true");
                    }

                    //Count all
                    int notificationCount = 0;
                    for (int j = 0; j < response.nameLength(); j++) {
                        notificationCount += response.rules(j).conditionsLength();
                    }


                    fetchTrace.putMetric("notification_count", notificationCount);

                } else {
                    // Marks fetches that returned no schedule, so they can be told apart from
                    // schedules with zero notifications.
                    fetchTrace.putAttribute("empty_response_object", "true");
                }
            }
        } catch (Exception e) {
            e.getMessage();
        }
    }

    public final void initialize() {
        try {
            // Only probes for the class; the map is created, and the flag set, only when the probe
            // succeeds.
            Class.forName("com.google.firebase.perf.FirebasePerformance");
            httpMetrics = Collections.synchronizedMap(new HashMap<>());
            this.enabled = true;
        } catch (ClassNotFoundException e) {
            this.enabled = false;
        }
    }

    public void startMatchTrace() {
        try {
            if (this.enabled) {
                // Each call replaces any earlier match trace without stopping it.
                matchRunTrace = FirebasePerformance.getInstance().newTrace("geofence_match_run_trace");
                matchRunTrace.start();
            }
        } catch (Exception e) {
            e.getMessage();
        }
    }
}
