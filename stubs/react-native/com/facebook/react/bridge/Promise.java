// Stand-in for React Native's Promise (stubs/react-native): the JavaScript promise a module method settles.
package com.facebook.react.bridge;

public interface Promise {
  void resolve(Object value);

  void reject(String code, String message);
}
