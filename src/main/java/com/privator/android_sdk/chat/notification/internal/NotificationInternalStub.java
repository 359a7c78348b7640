/*
 * An empty public class: it declares no fields, constructors or methods.
 */
package com.privator.android_sdk.chat.notification.internal;

public class NotificationInternalStub {
}
