// Stand-in for React Native's ReactPackage (stubs/react-native): a library's list of native modules, which the
// host creates once per React context. View managers are left out: no package of this app has any.
package com.facebook.react;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.List;

public interface ReactPackage {
  List<NativeModule> createNativeModules(ReactApplicationContext reactContext);
}
