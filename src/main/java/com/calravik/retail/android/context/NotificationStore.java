/*
 * Contract for storing and reading notification contexts: lookups by trigger type and class,
 * saving and deleting an optional context, and either turning an Intent into a context or handling
 * the Intent together with matched ones.
 */
package com.calravik.retail.android.context;

import android.content.Intent;

import com.calravik.retail.android.model.PlotContext;
import com.calravik.retail.android.model.TriggerType2;
import com.calravik.retail.android.optional.Option;

public interface NotificationStore {

    Option<PlotContext> getNotifications(TriggerType2 triggerType, String debugInfo, Class<?> contextClass);

    Option<PlotContext> getNotificationsByType(TriggerType2 triggerType, Class<?> contextClass);

    void saveNotifications(Option<PlotContext> notifications);

    void deleteNotifications(Option<PlotContext> notificationsToDelete);

    void handleIntent(Intent intent, Option<PlotContext> matchedNotifications);

    Option<PlotContext> parseIntent(Intent intent);

}
