// Stand-in for React Native's UIBlock (stubs/react-native): work a module queues to run on the UI thread with the
// native views.
package com.facebook.react.uimanager;

public interface UIBlock {
  void execute(NativeViewHierarchyManager nativeViewHierarchyManager);
}
