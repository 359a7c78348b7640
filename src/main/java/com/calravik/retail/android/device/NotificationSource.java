package com.calravik.retail.android.device;

/**
 * Interface for notification factories
 */
public interface NotificationSource {
}
