/*
 * Starts an activity from a context, choosing a launcher by platform version. On API 16 and above,
 * the back-stack launcher is used; below it, a direct launch in a new task. The back-stack
 * setting, read from the settings store and false when absent, decides whether the app's own
 * launch intent is placed beneath the target.
 */
package com.calravik.retail.android.launch;

import android.annotation.TargetApi;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.calravik.retail.android.core2.LogSource;
import com.calravik.retail.android.storage.SettingsStore;

public class ActivityLauncher {
    public final Context context;
    public final LogSource settings;

    public ActivityLauncher(Context context, LogSource settings) {
        this.context = context;
        this.settings = settings;
    }

    public void launchActivity(Intent intent) {
        Launcher launcher = Build.VERSION.SDK_INT >= 16 ? new BackStackLauncher() : new DirectLauncher();

        boolean addMainActivityToBackStack = false;

        // An absent setting leaves the flag false. The setting is read twice, once to test and
        // once to fetch.
        if (!((SettingsStore) settings).getBooleanSetting("PLOT_ADD_MAIN_ACTIVITY_TO_BACK_STACK").isEmpty()) {
            addMainActivityToBackStack = (Boolean) ((SettingsStore) settings).getBooleanSetting("PLOT_ADD_MAIN_ACTIVITY_TO_BACK_STACK").get();
        }

        launcher.launch(intent, addMainActivityToBackStack);
    }

    public interface Launcher {
        void launch(Intent intent, boolean addMainActivityToBackStack);
    }

    public class DirectLauncher implements Launcher {
        @Override
        public void launch(Intent appIntent, boolean addMainActivityToBackStack) {
            // Starting an activity from a non-activity context requires FLAG_ACTIVITY_NEW_TASK.
            // This launcher ignores the back-stack flag.
            appIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(appIntent);
        }
    }

    public class BackStackLauncher implements Launcher {
        @Override
        @TargetApi(16)
        public void launch(Intent appIntent, boolean addMainActivityToBackStack) {
            if (addMainActivityToBackStack) {
                TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);

                // The launch intent is null when the package has no launcher activity. In that
                // case only the target is started through the builder.
                Intent parentIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                if (parentIntent != null) {
                    stackBuilder.addNextIntent(parentIntent);
                }
                // Added last so it sits on top, with the main activity behind it for back
                // navigation.
                stackBuilder.addNextIntent(appIntent);
                stackBuilder.startActivities();
            } else {
                appIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(appIntent);
            }
        }
    }
}
