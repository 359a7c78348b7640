/*
 * Contract for objects that handle an intent with a completion callback and expose their tags.
 */
package com.calravik.retail.android.core;

import android.content.Intent;

import java.util.Collection;

public interface IntentHandler {

    void handle(Intent intent, CallCompletion completion);

    Collection<String> getTags();
}
