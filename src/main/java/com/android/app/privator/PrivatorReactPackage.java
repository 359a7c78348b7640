/*
 * Hands React Native a new RNPrivatorSDKModule, bound to the bridge's context, in an immutable
 * one-element list each time createNativeModules is called.
 */
package com.android.app.privator;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.Collections;
import java.util.List;

/**
 * Registers RNPrivatorSDKModule with React Native.
 */
public class PrivatorReactPackage implements ReactPackage {
  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    return Collections.<NativeModule>singletonList(new RNPrivatorSDKModule(reactContext));
  }
}
