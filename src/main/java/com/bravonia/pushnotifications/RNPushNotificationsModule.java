/*
 * Bridges the push service to JavaScript as the module "RNPushNotifications". Building the module
 * installs it as the shared service's ReactPushListener, so no token or foreground message reaches
 * JavaScript before construction. Calls from JavaScript return nothing directly; results arrive as
 * device events: "ReceiveToken", "ReceiveInitialNotification" and "ReceiveNotification". Both
 * payload builders split keys into a top-level map and a nested "data" map.
 */
package com.bravonia.pushnotifications;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;

public class RNPushNotificationsModule extends ReactContextBaseJavaModule implements ReactPushListener {

  private static final String NOTIFICATION_EVENT = "ReceiveNotification";
  private static final String APPSTATE = "appState";
  private static final String APPSTATE_FOREGROUND = "active";
  private String MODULE_NAME = "RNPushNotifications";

  private Promise tokenPromise = null;
  private ReactApplicationContext thisReactContext;
  private PushMessagingService rnPushMessaging;

  RNPushNotificationsModule(ReactApplicationContext reactContext) {
    super(reactContext);
    thisReactContext = reactContext;
    rnPushMessaging = PushMessagingService.getInstance();
    // This assignment is what lets requestToken and dispatchForegroundMessage reach JavaScript.
    rnPushMessaging.listener = this;
  }

  @Override
  public String getName() {
    return MODULE_NAME;
  }

  /**
   * Keys containing "google", "gcm.", "collapse_key" or "from" go top-level and all others go
   * under "data"; e.g. {"from":"x","gcm.message_id":"1","title":"Hi"} gives {from, gcm.message_id,
   * data:{title}}. Matching is by substring, so "fromUser" also goes top-level.
   */
  private WritableMap parseNotification(HashMap<String, String> localNotification) {
   WritableMap notificationBeginning = Arguments.createMap();
   WritableMap notificationData = Arguments.createMap();
 
   for (Map.Entry<String, String> entry : localNotification.entrySet()) {
     String key = entry.getKey();
     String value = entry.getValue();
 
     if (key.contains("google") || key.contains("gcm.") || key.contains("collapse_key") || key.contains("from")) {
     notificationBeginning.putString(key, value);
     } else {
     notificationData.putString(key, value);
     }
   }
   notificationBeginning.putMap("data", notificationData);
   return notificationBeginning;
 }
 

  private void sendEvent(String eventName, WritableMap params) {
    thisReactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, params);
  }

  @ReactMethod
  public void getInitialNotification(){
    // The notification is sent once and then cleared, so a second call emits null.
    HashMap<String, String> localNotification = rnPushMessaging.getInitialNotification();
    if(localNotification != null){
      sendEvent("ReceiveInitialNotification", parseNotification(localNotification));
      rnPushMessaging.clearInitialNotification();
    } else {
      sendEvent("ReceiveInitialNotification", null);
    }
  }

  @ReactMethod
  public void getToken() {
    // The answer comes later as a "ReceiveToken" event from onSuccessReceiveToken or
    // onFailureReceiveToken.
    rnPushMessaging.requestToken();
  }

  @Override
  public void onFailureReceiveToken() {
    WritableMap eventData = Arguments.createMap();
    // Failure sends token null with error true; success sends the reverse, so JavaScript can
    // branch on either field.
    eventData.putNull("token");
    eventData.putBoolean("error", true);
    sendEvent("ReceiveToken", eventData);
  }

  @Override
  public void onReceiveForegroundNotification(RemoteMessage message) {
    WritableMap messageBeginning = Arguments.createMap();
    WritableMap messageData = Arguments.createMap();
  
    // Uses the same key split as parseNotification, but reads only the message's data map.
    for (String key : message.getData().keySet()) {
      if(key.contains("google") || key.contains("gcm.") || key.contains("collapse_key") || key.contains("from")){
        messageBeginning.putString(key, message.getData().get(key));
      }else{
        messageData.putString(key, message.getData().get(key));
      }
    }
    
    messageBeginning.putMap("data", messageData);
    // Foreground messages are tagged "active", while a stored launch notification carries
    // "background".
    messageBeginning.putString(APPSTATE, APPSTATE_FOREGROUND);

    sendEvent(NOTIFICATION_EVENT, messageBeginning);
  }

  @Override
  public void onSuccessReceiveToken(String token) {
    WritableMap eventData = Arguments.createMap();
    eventData.putString("token", token);
    eventData.putNull("error");
    sendEvent("ReceiveToken", eventData);
  }
}
