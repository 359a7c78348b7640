package com.calravik.retail.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.calravik.retail.android.internal.bootstrap.IntegrationChecker;
import com.calravik.retail.android.internal.bootstrap.PlotApi;
import com.calravik.retail.android.internal.bootstrap.PlotRuntime;
import com.calravik.retail.android.internal.bootstrap.PlotUtils;
import com.calravik.retail.android.internal.bootstrap.QueuedPlotApi;
import com.calravik.retail.android.internal.util.PermissionHelper;
import com.calravik.retail.android.optional.EmptyOption;
import com.calravik.retail.android.optional.SomeOption;

/**
 * The SDK's public entry point. Calls made before init are queued and run once the SDK is ready.
 */
public final class Plot {
    public static QueuedPlotApi api = new QueuedPlotApi();

    /** Receives one asynchronous result. */
    public interface PlotCallback<T> {
        void apply(T value);
    }

    private Plot() {
    }

    /**
     * Reads plotconfig.json, checks the manifest, asks for the location permissions the app does
     * not have yet and starts the SDK.
     */
    public static void init(Activity activity) {
        Context context = activity.getApplicationContext();
        PlotConfiguration configuration = PlotUtils.loadPlotConfiguration(context);
        if (configuration == null) {
            Log.e("PLOT", "Plot is not started: plotconfig.json is missing or invalid");
            return;
        }
        new IntegrationChecker(context, true).verifyIntegration();
        PermissionHelper permissions = new PermissionHelper(context);
        if (!permissions.hasFineLocationPermission()) {
            permissions.requestLocationPermissions(activity, configuration.isEnableTransitionRecognition());
        }
        start(context, configuration);
    }

    /** Starts the SDK with the asset configuration when no init has, e.g. in a receiver. */
    public static void prepare(Context context) {
        if (api.target == null) {
            PlotConfiguration configuration = PlotUtils.loadPlotConfiguration(context);
            start(context, configuration != null ? configuration : new PlotConfiguration((String) null));
        }
    }

    private static synchronized void start(Context context, PlotConfiguration configuration) {
        if (api.target == null) {
            api.setTarget(PlotRuntime.getBasicInterface(context.getApplicationContext()).create(configuration));
        }
    }

    public static void enable() {
        api.enable();
    }

    public static void disable() {
        api.disable();
    }

    public static boolean isEnabled() {
        return api.isReady();
    }

    public static String getVersion() {
        return "3.13.0";
    }

    public static void requestContextualPage(RequestContextualPageCallback callback) {
        api.requestContextualPage(callback);
    }

    /** Runs the task once the SDK is ready, at once when it already is. */
    public static void executeWhenReady(final Runnable task) {
        api.enqueue(new QueuedPlotApi.PendingCall() {
            @Override
            public void execute(PlotApi target) {
                task.run();
            }
        });
    }

    /** Applies a configuration handed in by the app's config hook receiver. */
    public static void applyConfiguration(Context context, PlotConfiguration configuration,
                                          boolean forceUpdateLocation, boolean startPlot) {
        prepare(context);
        api.configure(configuration.getPublicToken(), EmptyOption.<Integer>empty(), EmptyOption.<Integer>empty(),
                null, null, null, null, forceUpdateLocation, startPlot, configuration.isEmulatorTesting(),
                new SomeOption<>(configuration.isEnableCombinedMonitoring()), EmptyOption.<Boolean>empty());
    }
}
