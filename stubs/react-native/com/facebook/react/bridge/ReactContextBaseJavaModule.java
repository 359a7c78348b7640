// Stand-in for React Native's ReactContextBaseJavaModule (stubs/react-native): the base of the app's native modules.
package com.facebook.react.bridge;

import java.util.Map;

public abstract class ReactContextBaseJavaModule implements NativeModule {
  public ReactContextBaseJavaModule() {
  }

  public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {
  }

  /** Values JavaScript reads as properties of the module; none by default. */
  public Map<String, Object> getConstants() {
    return null;
  }

  /** Called as the host lets the module go; nothing to release by default. */
  public void invalidate() {
  }
}
