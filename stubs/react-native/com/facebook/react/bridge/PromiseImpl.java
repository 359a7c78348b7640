// Stand-in for React Native's PromiseImpl (stubs/react-native): the promise the bridge hands to a module method for
// JavaScript. It settles once: whatever comes after the first resolve or reject is ignored, as in React Native.
package com.facebook.react.bridge;

public class PromiseImpl implements Promise {
  private boolean settled;
  private boolean rejected;
  private Object value;
  private String code;
  private String message;

  @Override
  public synchronized void resolve(Object value) {
    if (settled) return;
    settled = true;
    this.value = value;
  }

  @Override
  public synchronized void reject(String code, String message) {
    if (settled) return;
    settled = true;
    rejected = true;
    this.code = code;
    this.message = message;
  }

  public synchronized boolean isSettled() {
    return settled;
  }

  public synchronized boolean isRejected() {
    return rejected;
  }

  /** The resolved value (null until resolved). */
  public synchronized Object getValue() {
    return value;
  }

  public synchronized String getCode() {
    return code;
  }

  public synchronized String getMessage() {
    return message;
  }
}
