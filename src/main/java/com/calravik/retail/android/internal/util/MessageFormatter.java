package com.calravik.retail.android.internal.util;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fills the {{name}} placeholders of a notification message: regionId, regionLabel, or a key of
 * the region's custom fields or of the match payload. Unknown names are left as they are.
 */
public final class MessageFormatter {
    private static final Pattern PLACEHOLDER = Pattern.compile("\\{\\{([^}]+)\\}\\}");

    private MessageFormatter() {
    }

    public static String format(String message, String regionId, String regionLabel,
                                Map<String, String> properties, Map<String, String> payload) {
        if (message == null) {
            return null;
        }
        Matcher matcher = PLACEHOLDER.matcher(message);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            String name = matcher.group(1).trim();
            String value = "regionId".equals(name) ? regionId
                    : "regionLabel".equals(name) ? regionLabel
                    : properties != null && properties.containsKey(name) ? properties.get(name)
                    : payload != null ? payload.get(name) : null;
            matcher.appendReplacement(result, Matcher.quoteReplacement(value != null ? value : matcher.group()));
        }
        matcher.appendTail(result);
        return result.toString();
    }
}
