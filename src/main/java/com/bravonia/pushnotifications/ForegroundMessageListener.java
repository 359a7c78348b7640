package com.bravonia.pushnotifications;

import com.google.firebase.messaging.RemoteMessage;

/**
 * Runs before the React dispatch and is not affected by skipForegroundDispatch.
 */
public interface ForegroundMessageListener {
  /** Called for each message the messaging service receives. */
  void onMessage(RemoteMessage remoteMessage);
}
