/*
 * Hands React Native a new BiometricModule, bound to the bridge's context, each time
 * createNativeModules is called.
 */
package com.android.app.biometric;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.Collections;
import java.util.List;

/**
 * Registers BiometricModule with React Native.
 */
public class BiometricReactPackage implements ReactPackage {
  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    // The explicit type argument makes this a List<NativeModule>, as the interface requires.
    return Collections.<NativeModule>singletonList(new BiometricModule(reactContext));
  }
}
