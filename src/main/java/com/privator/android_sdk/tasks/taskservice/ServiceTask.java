/*
 * Base for a unit of work: subclasses implement execute, and start sends an explicit intent to
 * TaskService whose action is the concrete subclass's name. isEnabled defaults to true, and the
 * intent hooks do nothing unless overridden.
 */
package com.privator.android_sdk.tasks.taskservice;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;

public abstract class ServiceTask {

    public Boolean isEnabled() {
        return true;
    }

    public abstract Bundle execute(Context context) throws InterruptedException;

    public void onIntentReceived(@NonNull Intent intent) { }

    /**
     * Override  to configure intent before starting it with {@link Context#startService(Intent)}.
     */
    public void configureIntent(@NonNull Intent intent) { }

    public void start(Context context) {
        Intent intent = new Intent(context, TaskService.class);
        intent.setAction(getClass().getName());
        // Called after setAction, so an override sees, and may change, the action.
        configureIntent(intent);
        context.startService(intent);
    }
}
