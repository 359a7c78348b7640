// Stand-in for React Native's NativeModule (stubs/react-native): a Java object that JavaScript reaches by its name.
package com.facebook.react.bridge;

public interface NativeModule {
  String getName();
}
