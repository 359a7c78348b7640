// Stand-in for React Native's Arguments (stubs/react-native): makes the maps modules hand to JavaScript.
package com.facebook.react.bridge;

public class Arguments {
  public static WritableMap createMap() {
    return new JavaOnlyMap();
  }
}
