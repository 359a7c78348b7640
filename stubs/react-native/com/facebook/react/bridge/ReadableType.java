// Stand-in for React Native's ReadableType (stubs/react-native): the JavaScript type of a value in a ReadableMap.
package com.facebook.react.bridge;

public enum ReadableType {
  Null,
  Boolean,
  Number,
  String,
  Map,
  Array,
}
