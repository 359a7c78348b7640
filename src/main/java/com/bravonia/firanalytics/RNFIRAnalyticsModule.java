/*
 * Forwards JavaScript calls to Firebase Analytics from a React Native bridge module, covering
 * events with parameters, the current screen and user properties. The constructor gets the
 * FirebaseAnalytics instance and a main-looper Handler once, and all three methods share them.
 * Screen updates are posted to the main thread and read the current Activity only when the post
 * runs. Events and user properties go straight through on the calling thread.
 */
package com.bravonia.firanalytics;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.ReadableType;
import com.google.firebase.analytics.FirebaseAnalytics;

public class RNFIRAnalyticsModule extends ReactContextBaseJavaModule {

    private ReactApplicationContext thisReactContext;
    /**
     * getName returns this value, which is the name JavaScript uses to reach the module.
     */
    private String name = "RNFIRAnalytics";
    private FirebaseAnalytics mFirebaseAnalytics;
    private Handler handler;

    public RNFIRAnalyticsModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.thisReactContext = reactContext;
        this.mFirebaseAnalytics = FirebaseAnalytics.getInstance(reactContext);
        // Binding to the main looper makes posted runnables run on the UI thread.
        this.handler = new Handler(this.thisReactContext.getMainLooper());
    }

    private Activity getActivity() {
        return this.thisReactContext.getCurrentActivity();
    }

    @Override
    public String getName() {
        return this.name;
    }

    @ReactMethod
    public void logEvent(final String event, final ReadableMap params) {
        Bundle bundle = new Bundle();

        // Numbers are stored as doubles and booleans as strings; other values are read and stored
        // as strings; params must not be null.
        ReadableMapKeySetIterator iterator = params.keySetIterator();
        while (iterator.hasNextKey()) {
            String key = iterator.nextKey();
            ReadableType type = params.getType(key);
            if (type == ReadableType.Number) {
                bundle.putDouble(key, params.getDouble(key));
            } else if (type == ReadableType.Boolean) {
                // For example, true is stored as the string "true".
                bundle.putString(key, String.valueOf(params.getBoolean(key)));
            } else {
                String paramValue = params.getString(key);
                bundle.putString(key, paramValue);
            }
        }

        mFirebaseAnalytics.logEvent(event, bundle);
    }

    @ReactMethod
    public void setCurrentScreen(String screenName, final String screenClassOverride) {

      // Copied into a final local so the anonymous Runnable can capture it.
      final String currentScreenName = screenName;

        // setCurrentScreen has to be called on the main thread
        handler.post(new Runnable() {
          @Override
          public void run() {
            // getActivity runs when the runnable executes, so it uses whichever Activity is
            // current then, not at call time.
            mFirebaseAnalytics.setCurrentScreen(getActivity(), currentScreenName, screenClassOverride );
          }
        });

    }

    @ReactMethod
    public void setUserProperty(String propertyName, String propertyValue) {
        // Both arguments are passed on unchanged.
        mFirebaseAnalytics.setUserProperty(propertyName, propertyValue);
    }
}
