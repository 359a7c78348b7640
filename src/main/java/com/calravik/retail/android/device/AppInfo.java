/*
 * Reports facts about the host app and device from the package manager, Build fields and
 * reflection. The getters swallow lookup failures and return a fixed fallback string instead of
 * throwing. The static findReceiverClass resolves the one broadcast receiver class that this
 * package declares for an action.
 */
package com.calravik.retail.android.device;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;

import com.calravik.retail.android.core2.LogConfig;
import com.calravik.retail.android.model.PlotContext;
import com.calravik.retail.android.optional.EmptyOption;
import com.calravik.retail.android.optional.Option;
import com.calravik.retail.android.internal.bootstrap.PlotUtils;
import com.calravik.retail.android.internal.util.PlotLog;

import java.util.List;

public class AppInfo implements LogConfig {
    public final Context context;

    public AppInfo(Context context) {
        this.context = context;
    }

    /**
     * Queries receivers for the package-qualified action and returns the class of the only match;
     * a second match logs a debug warning and yields empty.
     */
    public static Option<Class<?>> findReceiverClass(final String action, final Option<PlotContext> ctx, Context c) {
        final PackageManager packageManager = c.getPackageManager();
        final Intent intent = new Intent(PlotUtils.packageQualifiedAction(c, action));
        // Restricting the intent to this package keeps other apps' receivers out of the query.
        intent.setPackage(c.getPackageName());
        final List<ResolveInfo> activities = packageManager.queryBroadcastReceivers(intent, 0);

        try {
            Class<?> phoneStateReceiverClass = null;
            for (ResolveInfo resolveInfo : activities) {
                // Each match is loaded by name, so a receiver whose class can't be loaded ends the
                // search through the catch below.
                Class<?> foundClass = Class.forName(resolveInfo.activityInfo.name);
                if (phoneStateReceiverClass == null) {
                    phoneStateReceiverClass = foundClass;
                } else {
                    PlotLog.logDebug(c, ctx, "SystemPhoneStateDao", "Warning: Multiple receivers for '%s' registered.", action);
                    return EmptyOption.empty();
                }
            }
            // Reached with a null class when no receiver matched.
            return PlotUtils.optionalOf(phoneStateReceiverClass);
        } catch (ClassNotFoundException e) {
            PlotLog.logError(c, "SystemPhoneStateDao", "ClassNotFoundException", e);
            return EmptyOption.empty();
        }
    }

    public String getAppName() {
        String appName = null;
        String pkgName = context.getPackageName();
        ApplicationInfo ai;

        try {
            // Any failure here leaves appName null, which selects the fallback below.
            ai = context.getPackageManager().getApplicationInfo(pkgName, 0);
            CharSequence label = context.getPackageManager().getApplicationLabel(ai);
            if (label != null) {
                appName = label.toString();
            }
        } catch (Exception ignored) {
        }

        if (appName != null) {
            return appName;
        } else {
            // For package "com.example.shop" with no readable label this returns "unknown:
            // com.example.shop".
            return "unknown: " + pkgName;
        }
    }

    public String getAppVersion() {
        String appVersion = "unknown";

        try {
            PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // versionName is null when the manifest sets none, and the check below turns that into
            // "unknown".
            appVersion = pinfo.versionName;
        } catch (Exception ignored) {
        }
        if (appVersion != null) {
            return appVersion;
        } else {
            return "unknown";
        }
    }

    /**
     * The checks run in a fixed order and each match overwrites the last, so when several
     * frameworks' classes are present the later one wins, e.g. Cordova and Xamarin both found
     * gives "xamarin".
     */
    public String getPlatform() {
        // Default platform
        String platform = "native";

        // Cordova
        try {
            Class.forName("org.apache.cordova.CordovaActivity");
            platform = "cordova";
        } catch (Exception ignored) {
        }

        // Appcelerator
        try {
            Class.forName("org.appcelerator.titanium.TiActivity");
            platform = "appcelerator";
        } catch (Exception ignored) {
        }

        // Xamarin
        try {
            Class.forName("mono.android.Runtime");
            platform = "xamarin";
        } catch (Exception ignored) {
        }

        return platform;
    }

    /**
     * Uses the same overwrite order as getPlatform; with no framework classes found the result
     * stays the empty string.
     */
    public String getPlatformVersion() {
        String pluginVersion = "";

        // Cordova
        try {
            Class<?> webViewClass = Class.forName("org.apache.cordova.CordovaWebView");
            // The field is static, so the object passed to get is ignored.
            pluginVersion = (String) webViewClass.getField("CORDOVA_VERSION").get(webViewClass);
        } catch (Throwable ignored) {
        }

        // Appcelerator
        try {
            Class<?> titaniumModuleClass = Class.forName("ti.modules.titanium.TitaniumModule");
            // Creates a throwaway module instance only to call its version getter.
            pluginVersion = (String) titaniumModuleClass.getMethod("getVersion").invoke(titaniumModuleClass.newInstance());
        } catch (Throwable ignored) {
        }

        // Xamarin
        // Xamarin platform has no version

        try {
            Class.forName("mono.android.Runtime");
            pluginVersion = "unknown mono version";
        } catch (Throwable ignored) {
        }

        return pluginVersion;
    }

    public String getManufacturer() {
        String manufacturer = Build.MANUFACTURER;
        if (manufacturer != null) {
            return manufacturer;
        } else {
            return "unknown";
        }
    }

    /**
     * Strips a leading manufacturer name from the model, so manufacturer "Maker" with model "Maker
     * Tab 8" gives "Tab 8"; the match is case-sensitive.
     */
    public String getModel() {
        String model = Build.MODEL;
        if (model != null) {
            String manufacturer = getManufacturer();
            if (model.startsWith(manufacturer)) {
                model = model.substring(manufacturer.length()).trim();
            }
            return model;
        } else {
            return "unknown";
        }
    }
}
