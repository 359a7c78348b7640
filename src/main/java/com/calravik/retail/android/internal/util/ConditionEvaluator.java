package com.calravik.retail.android.internal.util;

import com.calravik.retail.android.device.Clock;
import com.calravik.retail.android.model.SegmentationProperty;
import com.calravik.retail.android.core.model.SegmentationPropertyOperator;
import com.calravik.retail.android.storage.SegmentationHistoryStore;

import java.util.Date;

/**
 * Evaluates segmentation property conditions against values.
 */
public class ConditionEvaluator {

    public final Clock store;

    public final SegmentationHistoryStore settings;

    public ConditionEvaluator(Clock store, SegmentationHistoryStore settings) {
        this.store = store;
        this.settings = settings;
    }

    /**
     * value must be non-null. CONTAINS and NOT_CONTAINS never match numbers. For comparisons,
     * condition.value must be a Double, or the cast throws.
     */
    public static boolean matchesDouble(SegmentationProperty condition, Double value) {
        switch (condition.operator) {
            case EQUALS:
                // equals compares boxed types, so an Integer 2 condition against Double 2.0 is not
                // equal and NOT_EQUALS matches.
                return value.equals(condition.value);
            case NOT_EQUALS:
                return !value.equals(condition.value);
            case CONTAINS:
                return false;
            case NOT_CONTAINS:
                return false;
            case LARGER_THAN:
                return value > (Double) condition.value;
            case LARGER_EQUALS:
                return value >= (Double) condition.value;
            case SMALLER_THAN:
                return value < (Double) condition.value;
            case SMALLER_EQUALS:
                return value <= (Double) condition.value;
            default:
                return false;
        }
    }

    public static boolean matchesInteger(SegmentationProperty condition, Integer value) {
        switch (condition.operator) {
            case EQUALS:
                // As with doubles, a condition value of another boxed type never equals the value.
                return value.equals(condition.value);
            case NOT_EQUALS:
                return !value.equals(condition.value);
            case CONTAINS:
                return false;
            case NOT_CONTAINS:
                return false;
            case LARGER_THAN:
                return value > (Integer) condition.value;
            case LARGER_EQUALS:
                return value >= (Integer) condition.value;
            case SMALLER_THAN:
                return value < (Integer) condition.value;
            case SMALLER_EQUALS:
                return value <= (Integer) condition.value;
            default:
                return false;
        }
    }

    public static boolean matchesDate(SegmentationProperty condition, Date value) {
        switch (condition.operator) {
            case EQUALS:
                return value.equals(condition.value);
            case NOT_EQUALS:
                return !value.equals(condition.value);
            case CONTAINS:
                return false;
            case NOT_CONTAINS:
                return false;
            case LARGER_THAN:
                return value.after((Date) condition.value);
            case LARGER_EQUALS:
                // Date has no inclusive comparison, so equality is checked separately.
                return value.equals(condition.value) || value.after((Date) condition.value);
            case SMALLER_THAN:
                return value.before((Date) condition.value);
            case SMALLER_EQUALS:
                return value.equals(condition.value) || value.before((Date) condition.value);
            default:
                return false;
        }
    }

    /**
     * Parses value by property type. Any parse failure, null value or mismatched condition value
     * type gives false instead of throwing.
     */
    public final boolean matchesString(SegmentationProperty condition, String value) {
        try {
            switch (condition.segmentationPropertyType) {
                case 6: // number
                    return matchesDouble(condition, Double.valueOf(value));
                case 3: // integer
                    return matchesInteger(condition, Integer.valueOf(value));
                case 4: // date, as milliseconds since the epoch
                    // The value is milliseconds since the epoch; e.g. "1000" is one second after
                    // it.
                    return matchesDate(condition, new Date(Long.valueOf(value)));
                case 2: // string
                    switch (condition.operator) {
                        case EQUALS:
                            return value.equals(condition.value);
                        case NOT_EQUALS:
                            return !value.equals(condition.value);
                        case CONTAINS:
                            return value.contains((String) condition.value);
                        case NOT_CONTAINS:
                            return !value.contains((String) condition.value);
                        default:
                            return false;
                    }
                case 5: // boolean
                    // Boolean.valueOf maps anything other than "true", ignoring case, to false, so
                    // malformed input never throws here.
                    Boolean bool = Boolean.valueOf(value);
                    // Only EQUALS is supported for booleans; every other operator gives false.
                    return (condition.operator == SegmentationPropertyOperator.EQUALS)
                            ? bool.equals(condition.value)
                            : false;
                default:
                    return false;
            }
        } catch (Exception e) {
            return false;
        }
    }

}
