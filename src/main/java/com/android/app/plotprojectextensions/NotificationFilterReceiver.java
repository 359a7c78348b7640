/*
 * Bridges the notification filter hook to the React Native side. Each time the hook runs, the id
 * and message of every notification are copied into NotificationData parcels and broadcast within
 * the app, where PlotNotificationsModule forwards them to JavaScript. The list comes back
 * unchanged, so nothing is filtered out.
 */
package com.android.app.plotprojectextensions;

import android.content.Intent;
import android.os.Bundle;

import com.calravik.retail.android.FilterableNotification;
import com.calravik.retail.android.NotificationFilterBroadcastReceiver;

import java.util.ArrayList;
import java.util.List;

public class NotificationFilterReceiver extends NotificationFilterBroadcastReceiver {

    public static String NOTIFICATIONS_BUNDLE_KEY = "plotNotificationsBundle"; 
    public static String NOTIFICATIONS_KEY  = "plotNotifications";
  
    @Override
    public List<FilterableNotification> filterNotifications(List<FilterableNotification> notifications) {
        android.util.Log.d("plotNotificationsFlow", "filterNotifications - 1");
        Intent intent = new Intent(PlotNotificationsModule.LISTENER_NAME_VALUE);
        // Restricting the intent to this app's own package keeps the broadcast from reaching other
        // apps.
        intent.setPackage(getContext().getPackageName());
        Bundle bundle = new Bundle();
        ArrayList<NotificationData> notificationDataList = new ArrayList<NotificationData>();
        for(FilterableNotification notification: notifications) {
           notificationDataList.add(new NotificationData(notification.getId(), notification.getMessage()));
        }
        android.util.Log.d("plotNotificationsFlow", "filterNotifications - 2");
        // NotificationData must be Parcelable for putParcelableArrayList to accept the list.
        bundle.putParcelableArrayList(NOTIFICATIONS_KEY, notificationDataList);
        intent.putExtra(NOTIFICATIONS_BUNDLE_KEY, bundle);
        getContext().sendBroadcast(intent);
        // Returning the input list as is keeps every notification that was passed in.
        return notifications;
    }
}
