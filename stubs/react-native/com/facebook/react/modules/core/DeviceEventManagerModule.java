// Stand-in for React Native's DeviceEventManagerModule (stubs/react-native): only its JavaScript module
// RCTDeviceEventEmitter, through which native modules send events that JavaScript listeners subscribe to by name.
package com.facebook.react.modules.core;

public class DeviceEventManagerModule {
  public interface RCTDeviceEventEmitter {
    void emit(String eventName, Object data);
  }
}
