// Stand-in for React Native's ReactContext (stubs/react-native): the Android context the native modules live in. It
// knows the activity in the foreground, and hands modules the JavaScript module they emit device events through;
// the events go to the host (ReactInstanceManager), where the JavaScript side reads them.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.modules.core.DeviceEventManagerModule;

public class ReactContext extends ContextWrapper {
  private ReactInstanceManager host;
  private volatile Activity currentActivity;

  public ReactContext(Context base) {
    super(base);
  }

  public void initializeWithInstance(ReactInstanceManager host) {
    this.host = host;
  }

  public Activity getCurrentActivity() {
    return currentActivity;
  }

  /** Called when a React activity comes to the foreground. */
  public void onHostResume(Activity activity) {
    currentActivity = activity;
  }

  public <T> T getJSModule(Class<T> jsInterface) {
    if (jsInterface != DeviceEventManagerModule.RCTDeviceEventEmitter.class) {
      throw new IllegalArgumentException("No JavaScript module " + jsInterface.getName());
    }
    final ReactInstanceManager host = this.host;
    if (host == null) {
      throw new IllegalStateException("Tried to reach a JavaScript module before the React instance exists");
    }
    DeviceEventManagerModule.RCTDeviceEventEmitter emitter = host::emit;
    return jsInterface.cast(emitter);
  }
}
