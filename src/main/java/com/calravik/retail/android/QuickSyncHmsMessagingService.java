/*
 * Bridges HMS push callbacks to the SDK: data messages carrying a plot_v2 key, and token
 * refreshes, become explicit intents for PlotBroadcastHandler that are handed to
 * PlotUtils.handleBroadcastIntent. The static helpers let another HmsMessageService subclass
 * forward the same events.
 */
package com.calravik.retail.android;

import android.content.Context;
import android.content.Intent;

import com.huawei.hms.push.HmsMessageService;
import com.huawei.hms.push.RemoteMessage;
import com.calravik.retail.android.internal.bootstrap.PlotUtils;
import com.calravik.retail.android.internal.util.PlotLog;
import com.calravik.retail.android.optional.EmptyOption;

import java.util.HashMap;
import java.util.Map;

/**
 * Forwards Plot push messages received through HMS to Plot.
 */
public class QuickSyncHmsMessagingService extends HmsMessageService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        handleMessageReceived(this, remoteMessage);
    }

    @Override
    public void onNewToken(String s) {
        // The new token goes only to the debug log; the refresh intent below does not carry it.
        PlotLog.logDebug(this, EmptyOption.empty(), "HmsMessaging", "HMS push token: " + s);
        handleTokenRefresh(this);
    }

    /**
     * Calling this method from {@link HmsMessageService#onMessageReceived(RemoteMessage)}
     * forwards Plot messages to Plot.
     */
    public static void handleMessageReceived(final Context ctx, RemoteMessage remoteMessage) {
        String from = remoteMessage.getFrom();
        Map<String, String> data = remoteMessage.getDataOfMap();
        // A message with no data map is treated as not meant for the SDK.
        boolean isPlotMessage = (data != null && data.containsKey("plot_v2"));

        if(isPlotMessage) {
            Intent intent = new Intent("plot.internal.push_service", null, ctx, PlotBroadcastHandler.class);
            // The map is copied into a HashMap because an intent extra needs a Serializable value,
            // which the Map interface does not guarantee.
            intent.putExtra("data", new HashMap<String, String>(data));

            PlotUtils.handleBroadcastIntent("HmsMessaging", ctx, intent);
        }
        else {
            final String logMessage =
                    "Non-topic HMS message received from: " + from;
        }
    }

    /**
     * Calling this method from {@link HmsMessageService#onNewToken(String)}
     * notifies Plot of the refreshed push token.
     */
    public static void handleTokenRefresh(final Context ctx) {
        Intent intent = new Intent("plot.internal.push_refresh", null, ctx, PlotBroadcastHandler.class);
        // Unlike handleMessageReceived, this passes the application context rather than the
        // context it was given.
        PlotUtils.handleBroadcastIntent("SyncInstanceId", ctx.getApplicationContext(), intent);
    }

}
