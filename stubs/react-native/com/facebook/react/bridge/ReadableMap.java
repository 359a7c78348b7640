// Stand-in for React Native's ReadableMap (stubs/react-native): a JavaScript object as a module receives it.
package com.facebook.react.bridge;

public interface ReadableMap {
  boolean hasKey(String name);

  ReadableType getType(String name);

  boolean getBoolean(String name);

  double getDouble(String name);

  String getString(String name);

  ReadableArray getArray(String name);

  ReadableMapKeySetIterator keySetIterator();
}
