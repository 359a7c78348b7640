package com.calravik.retail.android.model;

import com.calravik.retail.android.TriggerType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An external region trigger sent by the app: the regions' properties, enter or exit, and the
 * app's custom data.
 */
public final class TriggerData implements Serializable {
    public final List<Map<String, String>> propertyList;
    public final TriggerType triggerType;
    public final Map<String, String> properties;
    public final boolean enabled;

    public TriggerData(Collection<Map<String, String>> propertyList, TriggerType triggerType,
                       Map<String, String> properties, boolean enabled) {
        this.propertyList = new ArrayList<>(propertyList);
        this.triggerType = triggerType;
        this.properties = properties == null ? new HashMap<String, String>() : new HashMap<>(properties);
        this.enabled = enabled;
    }
}
