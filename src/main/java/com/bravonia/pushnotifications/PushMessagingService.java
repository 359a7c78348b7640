/*
 * Relays Firebase Cloud Messaging events to whatever listeners the React side has installed on one
 * shared static instance. Incoming messages go first to the optional foregroundListener, then,
 * unless skipped, to dispatchForegroundMessage, which passes data-bearing messages to the
 * ReactPushListener. Token requests are asynchronous, and the outcome comes back through that same
 * listener. A launch intent's extras can be kept in a static map until the module reads and clears
 * it.
 */
package com.bravonia.pushnotifications;

import android.content.Intent;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;

public class PushMessagingService extends FirebaseMessagingService {
  /**
   * Created lazily by getInstance; the module and onMessageReceived both read their listeners and
   * flags from this object.
   */
  private static PushMessagingService instance;
  public ReactPushListener listener;
  public ForegroundMessageListener foregroundListener;
  /**
   * Static, so it outlives any one instance; storeInitialNotification fills it and the module
   * reads then clears it.
   */
  private static HashMap<String, String> initialNotification;
  public Boolean skipForegroundDispatch = false;

  public static PushMessagingService getInstance() {
    if (instance != null) {
      return instance;
    }
    instance = new PushMessagingService();
    return instance;
  }

  public HashMap<String, String> getInitialNotification(){
    return initialNotification;
  }

  public void requestToken() {
    FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
      @Override
      public void onComplete(Task<InstanceIdResult> task) {
        // A failed task or null result reports failure; listener is used unguarded, so the module
        // must have registered before requestToken runs.
        if(!task.isSuccessful() || task.getResult() == null){
          listener.onFailureReceiveToken(); 
        } else {
          String token = task.getResult().getToken();
          listener.onSuccessReceiveToken(token);
        }
      }
    });
  }

  public void clearInitialNotification(){
    initialNotification = null;
  }

  public void dispatchForegroundMessage(RemoteMessage message){
    // Messages whose data map is empty (notification-only payloads) never reach the React
    // listener.
    int hasData = message.getData().size();
    // The listener is only set once the React module exists
    if(hasData > 0 && listener != null){
      listener.onReceiveForegroundNotification(message);
    }
  }

  public void storeInitialNotification(Intent intent) {
    // Only intents carrying a "title" extra are recorded; each value is read with getStringExtra,
    // so extras that are not strings are stored as null.
    if (intent.hasExtra("title")) {
      initialNotification = new HashMap<String, String>();
      if (intent.getExtras() != null) {
        for (String key : intent.getExtras().keySet()) {
          initialNotification.put(key, intent.getStringExtra(key));
        }
      }
      // Put after the extras, so it replaces any "appState" extra the intent carried.
      initialNotification.put("appState", "background");
    }
  }

  @Override
  public void onMessageReceived(RemoteMessage message) {
    // Listeners live on the shared instance, not necessarily on this service object.
    PushMessagingService instance = PushMessagingService.getInstance();
    ForegroundMessageListener listener = instance.foregroundListener;

    if (listener != null) {
      listener.onMessage(message);
    }
  
    // Setting skipForegroundDispatch leaves delivery to foregroundListener alone.
    if (!instance.skipForegroundDispatch) {
      instance.dispatchForegroundMessage(message);
    }

  }

  @Override
  public void onNewToken(String s) {
    super.onNewToken(s);
  }


}
