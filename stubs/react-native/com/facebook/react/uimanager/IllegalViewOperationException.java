// Stand-in for React Native's IllegalViewOperationException (stubs/react-native): a view operation on a tag that
// names no view.
package com.facebook.react.uimanager;

public class IllegalViewOperationException extends RuntimeException {
  public IllegalViewOperationException(String message) {
    super(message);
  }
}
