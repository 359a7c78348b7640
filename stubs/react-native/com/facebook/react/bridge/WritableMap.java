// Stand-in for React Native's WritableMap (stubs/react-native): a JavaScript object a module builds for JavaScript.
package com.facebook.react.bridge;

public interface WritableMap extends ReadableMap {
  void putString(String key, String value);

  void putBoolean(String key, boolean value);

  void putNull(String key);

  void putMap(String key, ReadableMap value);
}
