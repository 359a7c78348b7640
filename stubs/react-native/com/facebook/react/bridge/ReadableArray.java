// Stand-in for React Native's ReadableArray (stubs/react-native): a JavaScript array as a module receives it.
package com.facebook.react.bridge;

public interface ReadableArray {
  int size();

  ReadableMap getMap(int index);
}
