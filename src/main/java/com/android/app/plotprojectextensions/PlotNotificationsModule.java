/*
 * Exposes a React Native module named PlotNotifications. It relays notification batches broadcast
 * by NotificationFilterReceiver to JavaScript as GATHER_NOTIFICATIONS events, and it lets scripts
 * turn Plot on or off and query its state. A receiver is registered in the constructor and
 * unregistered in invalidate, so it lives exactly as long as the module. Each broadcast becomes
 * one map from notification id to message, emitted through the device event emitter, and every
 * path through the receiver emits an event, including failures.
 */
package com.android.app.plotprojectextensions;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.calravik.retail.android.Plot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PlotNotificationsModule extends ReactContextBaseJavaModule {

    private ReactApplicationContext reactApplicationContext;

    /**
     * Serves as both the broadcast action and the JavaScript event name, and is published to
     * scripts through getConstants under listenerName.
     */
    public static String LISTENER_NAME_VALUE = "GATHER_NOTIFICATIONS";
    private String LISTENER_NAME = "listenerName";

    PlotNotificationsModule(ReactApplicationContext context) {
        super(context);
        reactApplicationContext = context;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From API 33 a receiver flag is required; not exported means only broadcasts sent
            // from within this app are delivered.
            reactApplicationContext.registerReceiver(notificationGatheredReceiver, new IntentFilter(LISTENER_NAME_VALUE), Context.RECEIVER_NOT_EXPORTED);
        } else {
            reactApplicationContext.registerReceiver(notificationGatheredReceiver, new IntentFilter(LISTENER_NAME_VALUE));
        }
    }

    @Override
    public String getName() {
        return "PlotNotifications";
    }

    @Override
    public void invalidate() {
        // Pairs with the registration in the constructor, so the receiver is removed before the
        // module is torn down.
        reactApplicationContext.unregisterReceiver(notificationGatheredReceiver);
        super.invalidate();
    }

    private void sendEvent(ReactContext reactContext, String eventName, WritableMap params) {
        reactContext
        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
        .emit(eventName, params);
    }

    private BroadcastReceiver notificationGatheredReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            android.util.Log.d("plotNotificationsFlow", "notificationGatheredReceiver - 1");
            WritableMap notificationsMap = Arguments.createMap();
            try{
                Bundle bundle = intent.getBundleExtra(NotificationFilterReceiver.NOTIFICATIONS_BUNDLE_KEY);
                // If the bundle extra is missing, this call throws and the catch block below
                // reports the exception message instead.
                ArrayList<NotificationData> notifications = bundle.getParcelableArrayList(NotificationFilterReceiver.NOTIFICATIONS_KEY);
                // An absent or empty list still emits an event carrying an empty map, so listeners
                // get one reply per broadcast.
                if(notifications == null || notifications.size() == 0) {
                    sendEvent(reactApplicationContext, LISTENER_NAME_VALUE, notificationsMap);
                    return;
                }
                android.util.Log.d("plotNotificationsFlow", "notificationGatheredReceiver - 2");
                for(NotificationData notification: notifications) {
                    // Ids become map keys, so a repeated id keeps only its last message; for
                    // example, ids a, a with messages x, y give {a: y}.
                    notificationsMap.putString(notification.getId(), notification.getMessage());
                }
                sendEvent(reactApplicationContext, LISTENER_NAME_VALUE, notificationsMap);
            } catch(Exception e) {
                // The failure is sent as an entry keyed "Exception: ", alongside any entries added
                // before the throw.
                notificationsMap.putString("Exception: ", e.getMessage());
               sendEvent(reactApplicationContext, LISTENER_NAME_VALUE, notificationsMap);
            }
        }
    };

    @Override
    public Map<String, Object> getConstants() {
        final Map<String, Object> constants = new HashMap<>();
        // Scripts read this constant to learn which event name to subscribe to.
        constants.put(LISTENER_NAME, LISTENER_NAME_VALUE);
        return constants;
    }
    
    @ReactMethod
    public void disable(){
        Plot.disable();
    }

    @ReactMethod
    public void enable(){
        // Plot.enable is called only when Plot reports being disabled, so repeated calls from
        // JavaScript do nothing extra.
        if(!Plot.isEnabled()){
            Plot.enable();
        }
    }

    @ReactMethod
    public void isEnabled(Promise promise){
        // Resolves the promise with Plot's current enabled flag as a boolean.
        promise.resolve(Plot.isEnabled());
    }
}
