/*
 * Keeps a saved set of addon class names and wires each one up as a receiver registered at
 * runtime. register and unregister edit the name set in shared preferences. registerSavedAddons
 * later reads that set, builds one instance per name by reflection and registers it for the init,
 * enable and disable actions. onReceive then maps the package-qualified action of each incoming
 * broadcast to the matching hook, which subclasses override. Only names present when
 * registerSavedAddons runs get a receiver.
 */
package com.calravik.retail.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;

import com.calravik.retail.android.internal.bootstrap.PlotUtils;
import com.calravik.retail.android.internal.util.PlotLog;
import com.calravik.retail.android.optional.EmptyOption;

import java.util.HashSet;
import java.util.Set;

/**
 * Allows extending Plot with custom implementations.
 * Add broadcast receivers which extend this class.
 */
public abstract class PlotAddon extends BroadcastReceiver {

    private static final String PLOT_ADDON_REGISTRY_KEY = "plot.addon.registry";

    private static final String PLOT_ADDON_PREFERENCES_KEY = "plot.addon.preferences";

    private static final String PLOT_ADDON_INIT = "plot_addon_init";

    /**
     * Used for broadcasting the addon init-step.
     */
    static final String PLOT_ADDON_INIT_INTENT = "plot.addon.init";

    /**
     * Used for broadcasting the addon enable-step.
     */
    static final String PLOT_ADDON_ENABLE_INTENT = "plot.addon.enable";

    /**
     * Used for broadcasting the addon disable-step.
     */
    static final String PLOT_ADDON_DISABLE_INTENT = "plot.addon.disable";

    /**
     * Called when the addon init broadcast is received.
     * @param configuration contains the applied configuration
     * @hide
     */
    @SuppressWarnings("UnusedParameters")
    public void onInit(Context context, PlotConfiguration configuration) { }

    /**
     * Called when the addon enable broadcast is received.
     */
    public void onEnabled(Context context) { }


    /**
     * Called when the addon disable broadcast is received.
     */
    public void onDisabled(Context context) { }

    /**
     * Adds the addon to the saved registry.
     * @hide
     */

    public static final void register(Class<? extends PlotAddon> addon, Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PLOT_ADDON_PREFERENCES_KEY, 0);
        // The set returned by getStringSet must not be modified, so it is copied before adding;
        // adding a name that is already present leaves the set unchanged.
        Set<String> registry = new HashSet<String>(prefs.getStringSet(PLOT_ADDON_REGISTRY_KEY, new HashSet<String>()));
        registry.add(addon.getName());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putStringSet(PLOT_ADDON_REGISTRY_KEY, registry);
        // commit writes synchronously on the calling thread, and its success flag is not checked.
        editor.commit();
    }


    /** @hide */
    public static final void unregister(Class<? extends PlotAddon> receiverClass, Context context) {
        PlotLog.logDebug(context, EmptyOption.empty(), "PlotAddon", "Unregistering addon: ", receiverClass.getCanonicalName());
        SharedPreferences prefs = context.getSharedPreferences(PLOT_ADDON_PREFERENCES_KEY, 0);
        Set<String> registry = new HashSet<String>(prefs.getStringSet(PLOT_ADDON_REGISTRY_KEY, new HashSet<String>()));
        // Removing a name that is not registered changes nothing, but the set is still written
        // back.
        registry.remove(receiverClass.getName());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putStringSet(PLOT_ADDON_REGISTRY_KEY, registry);
        editor.commit();
    }

    /** @hide */
    public static final void registerSavedAddons(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PLOT_ADDON_PREFERENCES_KEY, 0);
        // The stored set is only read here, so it is iterated without a copy.
        Set<String> registry = prefs.getStringSet(PLOT_ADDON_REGISTRY_KEY, new HashSet<String>());

        for (String entry: registry) {
            PlotLog.logDebug(context, EmptyOption.empty(), "PlotAddon", "Registering addon: %s", entry);

            try {
                // Each entry must name a loadable class with an accessible no-argument
                // constructor. Otherwise the matching exception below is logged at debug level and
                // the loop moves on to the next entry.
                Class<?> factory = Class.forName(entry);
                BroadcastReceiver receiverInstance = (BroadcastReceiver) factory.newInstance();
                // One instance is registered for all three actions, so a single object receives an
                // addon's init, enable and disable broadcasts.
                registerAddonAction(receiverInstance, PLOT_ADDON_INIT_INTENT, context);
                registerAddonAction(receiverInstance, PLOT_ADDON_ENABLE_INTENT, context);
                registerAddonAction(receiverInstance, PLOT_ADDON_DISABLE_INTENT, context);
            } catch (ClassNotFoundException e) {
                PlotLog.logDebug(context, EmptyOption.empty(), "PlotAddon", "Error registering broadcast receiver", e.getLocalizedMessage());
            } catch (IllegalAccessException e) {
                PlotLog.logDebug(context, EmptyOption.empty(), "PlotAddon", "Error registering broadcast receiver", e.getLocalizedMessage());
            } catch (InstantiationException e) {
                PlotLog.logDebug(context, EmptyOption.empty(), "PlotAddon", "Error registering broadcast receiver", e.getLocalizedMessage());
            } catch (ClassCastException e) {
                // Raised when the named class is not a BroadcastReceiver.
                PlotLog.logDebug(context, EmptyOption.empty(), "PlotAddon", "Error registering broadcast receiver", e.getLocalizedMessage());
            }
        }
    }

    public static final void registerAddonAction(BroadcastReceiver receiver, String action, Context context) {
        // The filter matches the package-qualified action, the same form that onReceive compares
        // against.
        IntentFilter init = new IntentFilter(PlotUtils.packageQualifiedAction(context, action));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From API 33 a receiver can be flagged as not exported, so broadcasts from other apps
            // are not delivered to it.
            context.registerReceiver(receiver, init, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, init);
        }
    }

    /** @hide */
    public final void onReceive(Context context, Intent intent) {
        // Broadcasts whose action matches none of the three qualified actions fall through and are
        // ignored.
        if (PlotUtils.packageQualifiedAction(context, PLOT_ADDON_INIT_INTENT).equals(intent.getAction())) {

            // An init broadcast without the configuration extra never reaches onInit.
            if (intent.hasExtra(PLOT_ADDON_INIT)) {
                PlotConfiguration config = (PlotConfiguration) intent.getSerializableExtra(PLOT_ADDON_INIT);

                onInit(context, config);
            }
        } else if (PlotUtils.packageQualifiedAction(context, PLOT_ADDON_ENABLE_INTENT).equals(intent.getAction())) {
            onEnabled(context);
        } else if (PlotUtils.packageQualifiedAction(context, PLOT_ADDON_DISABLE_INTENT).equals(intent.getAction())) {
            onDisabled(context);
        }
    }

}
