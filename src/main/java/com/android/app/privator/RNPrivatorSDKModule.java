/*
 * Exposes the chat/call SDK to JavaScript as the native module "RNPrivatorSDK" with two methods.
 * startClient connects a user through PrivatorStarter and keeps userId as this module's record of
 * the last user it started. openChat builds and launches the SDK chat activity for a given key on
 * the main thread.
 */
package com.android.app.privator;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;

import com.privator.android_sdk.client.PrivatorSDKClient;
import com.privator.android_sdk.client.PrivatorSDKClientState;
import com.privator.android_sdk.intent.PrivatorIntent;
import com.privator.android_sdk.intent.call.CallCapabilities;
import com.privator.android_sdk.intent.call.CallOptions;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class RNPrivatorSDKModule extends ReactContextBaseJavaModule {
    private String moduleName = "RNPrivatorSDK";
    private SharedPreferences sharedPreferences;

    /**
     * Bound to the main looper, so openChat builds and starts the activity on the UI thread rather
     * than on the thread React methods are invoked on.
     */
    private Handler mainHandler;

    private String userId;

    ReactApplicationContext thisReactContext;

    /**
     * userId is read here from the package-named preferences file and follows each user that
     * startClient connects.
     */
    public RNPrivatorSDKModule(ReactApplicationContext context) {
        super(context);
        thisReactContext = context;
        sharedPreferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        userId = sharedPreferences.getString(PrivatorStarter.userKey, null);
        mainHandler = new Handler(this.thisReactContext.getMainLooper());
    }

  private void startPrivator(String user, Promise promise) {
    // userId is set before connect runs, so it changes even when connect returns early without
    // connecting.
    userId = user;
    PrivatorStarter.connect(thisReactContext, user, promise);
  }

    @Override
    public String getName() {
        return moduleName;
    }

    @ReactMethod
    public void openChat(String userKey) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                CallCapabilities callCapabilities = new CallCapabilities().withWhiteboard().withFileSharing().withChat().withScreenSharing();

                CallOptions callOptions = new CallOptions()
                        .withBackCameraAsDefault()
                        .withProximitySensorDisabled();

                // The key passed in from JavaScript becomes the chat target of the intent.
                PrivatorIntent intent = new PrivatorIntent.Builder()
                        .startWithChat(thisReactContext)
                        .with(userKey)
                        .build();

                // With a current activity, the chat opens in that activity's task; starting it
                // from the application context instead needs FLAG_ACTIVITY_NEW_TASK, which Android
                // requires for non-activity contexts.
                Activity activity = thisReactContext.getCurrentActivity();
                if (activity != null) {
                    activity.startActivity(intent);
                } else {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    thisReactContext.startActivity(intent);
                }
            }
        });
    }

    @ReactMethod
    public void startClient(String user, Promise promise) {
        // When the client is already running for the user it last connected, the promise
        // resolves without reconnecting. A different user makes the client stop listening before
        // connect.
        if (PrivatorSDKClient.getInstance().getState() == PrivatorSDKClientState.RUNNING) {
            if (user.equals(userId)) {
                promise.resolve(null);
                return;
            } else {
                // connect then compares the user against the stored preference and, if modules
                // exist, clears and disposes the previous session before init.
                PrivatorSDKClient.getInstance().stopListening();
            }
        }

        startPrivator(user, promise);
    }
}
