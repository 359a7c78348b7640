/*
 * Holds the SDK's settings. It is built either from a public token alone, with every other field
 * at its default, or from a JSON object in which each absent key keeps the field's default. The
 * fields are public and can be changed as well as read through the getters. clone gives a copy
 * whose activity list is separate from the original's.
 */
package com.calravik.retail.android;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The SDK's configuration, read from the app's plotconfig.json asset. Keys that the file leaves
 * out keep the defaults below.
 */
public class PlotConfiguration implements Serializable, Cloneable {
    public String publicToken;
    /**
     * Field initializers run before either constructor body, so these defaults stand whenever a
     * key is absent or the token-only constructor is used.
     */
    public boolean enableOnFirstRun = true;
    public boolean debug;
    public boolean addMainActivityToBackStack = true;
    public boolean enableCombinedMonitoring;
    /**
     * Defaults to the enum's only value, waitingForNetwork.
     */
    public String showOnGoingNotification = StickyNotificationValue.WAITING_FOR_NETWORK.getValue();
    public String onGoingNotificationText = "";
    public boolean enableTransitionRecognition;
    public ArrayList<String> transitionRecognitionActivities = new ArrayList<>();
    public boolean privateMode;
    public boolean emulatorTesting;
    public boolean usingFallback;

    /**
     * Plot.prepare calls this with a null token when no asset configuration loads, leaving every
     * other setting at its default.
     */
    public PlotConfiguration(String publicToken) {
        this.publicToken = publicToken;
    }

    public PlotConfiguration(JSONObject json) {
        // An absent key yields null rather than an empty token.
        publicToken = json.optString("publicToken", null);
        // Each field is passed as its own fallback, so for example enableOnFirstRun stays true
        // when the file omits it.
        enableOnFirstRun = json.optBoolean("enableOnFirstRun", enableOnFirstRun);
        debug = json.optBoolean("debug", debug);
        addMainActivityToBackStack = json.optBoolean("addMainActivityToBackStack", addMainActivityToBackStack);
        enableCombinedMonitoring = json.optBoolean("enableCombinedMonitoring", enableCombinedMonitoring);
        showOnGoingNotification = json.optString("showOnGoingNotification", showOnGoingNotification);
        onGoingNotificationText = json.optString("onGoingNotificationText", onGoingNotificationText);
        enableTransitionRecognition = json.optBoolean("enableTransitionRecognition", enableTransitionRecognition);
        // A missing or non-array value gives null, the loop does not run, and the list stays
        // empty.
        JSONArray activities = json.optJSONArray("transitionRecognitionActivities");
        for (int i = 0; activities != null && i < activities.length(); i++) {
            // Elements are read with optString, so a non-string element does not throw but is
            // stored as whatever optString gives for it.
            transitionRecognitionActivities.add(activities.optString(i));
        }
        privateMode = json.optBoolean("privateMode", privateMode);
        emulatorTesting = json.optBoolean("emulatorTesting", emulatorTesting);
        usingFallback = json.optBoolean("usingFallback", usingFallback);
    }

    public String getPublicToken() {
        return publicToken;
    }

    public boolean getEnableOnFirstRun() {
        return enableOnFirstRun;
    }

    public boolean isDebug() {
        return debug;
    }

    public boolean isAddMainActivityToBackStack() {
        return addMainActivityToBackStack;
    }

    public boolean isEnableCombinedMonitoring() {
        return enableCombinedMonitoring;
    }

    public String getShowOnGoingNotification() {
        return showOnGoingNotification;
    }

    public String getOnGoingNotificationText() {
        return onGoingNotificationText;
    }

    public boolean isEnableTransitionRecognition() {
        return enableTransitionRecognition;
    }

    public ArrayList<String> getTransitionRecognitionActivities() {
        return transitionRecognitionActivities;
    }

    public boolean isPrivateMode() {
        return privateMode;
    }

    public boolean isEmulatorTesting() {
        return emulatorTesting;
    }

    public boolean usingFallback() {
        return usingFallback;
    }

    /** A copy, or null when it cannot be made. */
    @Override
    public PlotConfiguration clone() {
        try {
            // super.clone copies fields shallowly; strings are immutable and can be shared, but
            // the list is not.
            PlotConfiguration copy = (PlotConfiguration) super.clone();
            // Without this copy, adding an activity to the clone's list would also change the
            // original's.
            copy.transitionRecognitionActivities = new ArrayList<>(transitionRecognitionActivities);
            return copy;
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }
}
