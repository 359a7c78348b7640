/*
 * Each call to createNativeModules builds a fresh RNFIRAnalyticsModule for the bridge's context
 * and returns it as the only entry of an immutable list.
 */
package com.bravonia.firanalytics;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.Collections;
import java.util.List;

/**
 * Registers RNFIRAnalyticsModule with React Native.
 */
public class RNFIRAnalyticsPackage implements ReactPackage {
  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    return Collections.<NativeModule>singletonList(new RNFIRAnalyticsModule(reactContext));
  }
}
