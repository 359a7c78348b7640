/*
 * Pairs an activity launcher with the context it works in.
 */
package com.calravik.retail.android.launch;

import android.content.Context;

public class LaunchContext {
    public final ActivityLauncher launcher;
    public final Context context;

    public LaunchContext(ActivityLauncher launcher, Context context) {
        this.launcher = launcher;
        this.context = context;
    }
}
