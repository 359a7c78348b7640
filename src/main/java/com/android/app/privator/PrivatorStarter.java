/*
 * Connects the chat/call SDK client to a user and remembers that user in the package-named
 * preferences file. The user is the given id, or the stored one when the id is null. If a module
 * already exists for the same stored user, the promise resolves at once. Otherwise any existing
 * client is cleared, disposed and stopped, and then connect runs init, startListening, registers a
 * logging module observer and writes the preference.
 */
package com.android.app.privator;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.privator.android_sdk.call.CallModule;
import com.privator.android_sdk.chat.ChatModule;
import com.privator.android_sdk.client.PrivatorSDKClient;
import com.privator.android_sdk.client.PrivatorSDKClientOptions;
import com.privator.android_sdk.module.PrivatorModule;
import com.privator.android_sdk.module.PrivatorModuleObserver;
import com.privator.android_sdk.module.PrivatorModuleStatus;
import com.facebook.react.bridge.Promise;

public class PrivatorStarter {

    /**
     * Preferences key for the last connected user; RNPrivatorSDKModule reads it too.
     */
    static String userKey = "user";

    public static void connect(Context thisReactContext, String userId, Promise promise) {
        SharedPreferences sharedPreferences = thisReactContext.getSharedPreferences(thisReactContext.getPackageName(), Context.MODE_PRIVATE);

        String userPreference = sharedPreferences.getString(userKey, null);

        String user;

        // Example: a null userId with "u1" stored picks "u1"; userId "u2" picks "u2" whatever is
        // stored; when both are null, connect returns and the promise is never settled.
        if (userId == null && userPreference != null) {
            user = userPreference;
        } else if (userId != null) {
            user = userId;
        } else return;

        // A non-null call or chat module is taken to mean the client was already initialized; only
        // in that case is the stored user compared and the old session torn down.
        if (PrivatorSDKClient.getInstance().getCallModule() != null || PrivatorSDKClient.getInstance().getChatModule() != null) {
            if (user.equals(userPreference)) {
                promise.resolve(null);
                return;
            }
            PrivatorSDKClient.getInstance().clearUserCache();
            PrivatorSDKClient.getInstance().dispose();
            PrivatorSDKClient.getInstance().stopListening();
        }

        PrivatorSDKClientOptions clientOptions = new PrivatorSDKClientOptions.Builder()
          .build();

        PrivatorSDKClient.getInstance().init(user, clientOptions);
        PrivatorSDKClient.getInstance().startListening();

        // Each connect that reaches this point registers one more observer; its callbacks only
        // log, so nothing here waits for a module to become ready.
        PrivatorSDKClient.getInstance().addModuleObserver(new PrivatorModuleObserver() {
            @Override
            public void onModuleReady(PrivatorModule privatorModule) {
                if (privatorModule instanceof ChatModule) {
                    Log.d("PRIVATOR1", "chat module ready! It is now possible to start a call.");
                } else if (privatorModule instanceof CallModule) {
                    Log.d("PRIVATOR1", "call module ready! It is now possible to start a chat.");
                }
            }
            @Override
            public void onModuleFailed(PrivatorModule privatorModule, Throwable throwable) {
                Log.d("PRIVATOR1", "module " + privatorModule.getName() + " failed with error " + throwable.getMessage());
            }

            @Override
            public void onModuleStatusChanged(PrivatorModule privatorModule, PrivatorModuleStatus privatorModuleStatus) {
                Log.d("PRIVATOR1", "module " + privatorModule.getName() + " status change: " + privatorModuleStatus);
            }

            @Override
            public void onModulePaused(PrivatorModule privatorModule) {
                Log.d("PRIVATOR1", "module " + privatorModule.getName() + " paused.");
            }
        });

        // Stores the id in use, which later calls compare against.
        sharedPreferences.edit().putString(userKey, user).apply();

        // The promise resolves once init and listening have been requested, before any module
        // reports ready.
        if (promise != null) promise.resolve(null);
    }
}
