/*
 * Callbacks the push service invokes on the React module for token results and data messages.
 */
package com.bravonia.pushnotifications;

import com.google.firebase.messaging.RemoteMessage;

interface ReactPushListener {
  void onFailureReceiveToken();
  void onSuccessReceiveToken(String token);
  void onReceiveForegroundNotification(com.google.firebase.messaging.RemoteMessage message);
}
