/*
 * Hands React Native a single new PlotNotificationsModule, bound to the bridge's context, each
 * time createNativeModules is called; sharing the module's Java package is what lets it reach that
 * constructor.
 */
package com.android.app.plotprojectextensions;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.Collections;
import java.util.List;

/**
 * Registers PlotNotificationsModule with React Native (its constructor is package-private).
 */
public class PlotProjectReactPackage implements ReactPackage {
  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    return Collections.<NativeModule>singletonList(new PlotNotificationsModule(reactContext));
  }
}
