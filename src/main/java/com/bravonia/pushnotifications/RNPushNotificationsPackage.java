/*
 * Each call to createNativeModules builds a fresh RNPushNotificationsModule for the bridge's
 * context as the only list entry; sharing the module's Java package lets it call that constructor.
 */
package com.bravonia.pushnotifications;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.Collections;
import java.util.List;

/**
 * Registers RNPushNotificationsModule with React Native (its constructor is package-private).
 */
public class RNPushNotificationsPackage implements ReactPackage {
  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    return Collections.<NativeModule>singletonList(new RNPushNotificationsModule(reactContext));
  }
}
