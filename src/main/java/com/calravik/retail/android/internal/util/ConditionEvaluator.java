/*
 * Decides whether a segmentation condition holds for a value by applying the condition's operator.
 * matchesString is the entry point for text values. It parses the text by the condition's type
 * code into a Double, Integer, Date, String or Boolean, and hands numbers and dates to the static
 * typed matchers. Any parse or cast failure inside it becomes false rather than an exception.
 */
package com.calravik.retail.android.internal.util;

import com.calravik.retail.android.device.Clock;
import com.calravik.retail.android.model.SegmentationProperty;
import com.calravik.retail.android.model.SegmentationOperator;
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
     * value must be non-null. CONTAINS_SEGMENTATION_OPERATOR and N_CONTAINS_SEGMENTATION_OPERATOR never match numbers. For comparisons,
     * condition.value must be a Double, or the cast throws.
     */
    public static boolean matchesDouble(SegmentationProperty condition, Double value) {
        switch (condition.operator) {
            case EQ_SEGMENTATION_OPERATOR:
                // equals compares boxed types, so an Integer 2 condition against Double 2.0 is not
                // equal and NE_SEGMENTATION_OPERATOR matches.
                return value.equals(condition.value);
            case NE_SEGMENTATION_OPERATOR:
                return !value.equals(condition.value);
            case CONTAINS_SEGMENTATION_OPERATOR:
                return false;
            case N_CONTAINS_SEGMENTATION_OPERATOR:
                return false;
            case GT_SEGMENTATION_OPERATOR:
                // Unboxing compares by value, so value 5.0 against 3.0 gives true. A null
                // condition.value throws on unboxing.
                return value > (Double) condition.value;
            case GE_SEGMENTATION_OPERATOR:
                return value >= (Double) condition.value;
            case LT_SEGMENTATION_OPERATOR:
                return value < (Double) condition.value;
            case LE_SEGMENTATION_OPERATOR:
                return value <= (Double) condition.value;
            default:
                return false;
        }
    }

    /**
     * Follows the same rules as matchesDouble for Integer values. An Integer against a Long
     * condition of equal value is not EQ, because equals also checks the class.
     */
    public static boolean matchesInteger(SegmentationProperty condition, Integer value) {
        switch (condition.operator) {
            case EQ_SEGMENTATION_OPERATOR:
                return value.equals(condition.value);
            case NE_SEGMENTATION_OPERATOR:
                return !value.equals(condition.value);
            case CONTAINS_SEGMENTATION_OPERATOR:
                return false;
            case N_CONTAINS_SEGMENTATION_OPERATOR:
                return false;
            case GT_SEGMENTATION_OPERATOR:
                return value > (Integer) condition.value;
            case GE_SEGMENTATION_OPERATOR:
                return value >= (Integer) condition.value;
            case LT_SEGMENTATION_OPERATOR:
                return value < (Integer) condition.value;
            case LE_SEGMENTATION_OPERATOR:
                return value <= (Integer) condition.value;
            default:
                return false;
        }
    }

    /**
     * Date has no at-or-after test, so GE and LE pair equals with after or before. With value and
     * condition both at 1000 ms, GE and LE give true while GT and LT give false.
     */
    public static boolean matchesDate(SegmentationProperty condition, Date value) {
        switch (condition.operator) {
            case EQ_SEGMENTATION_OPERATOR:
                return value.equals(condition.value);
            case NE_SEGMENTATION_OPERATOR:
                return !value.equals(condition.value);
            case CONTAINS_SEGMENTATION_OPERATOR:
                return false;
            case N_CONTAINS_SEGMENTATION_OPERATOR:
                return false;
            case GT_SEGMENTATION_OPERATOR:
                return value.after((Date) condition.value);
            case GE_SEGMENTATION_OPERATOR:
                return value.equals(condition.value) || value.after((Date) condition.value);
            case LT_SEGMENTATION_OPERATOR:
                return value.before((Date) condition.value);
            case LE_SEGMENTATION_OPERATOR:
                return value.equals(condition.value) || value.before((Date) condition.value);
            default:
                return false;
        }
    }

    /**
     * Text that does not parse as the type's number makes valueOf throw, and the catch below turns
     * that into false. So "12.5" with type 3 gives false, and "2147483648" also fails as an int.
     */
    public final boolean matchesString(SegmentationProperty condition, String value) {
        try {
            switch (condition.segmentationPropertyType) {
                case 6: // number
                    return matchesDouble(condition, Double.valueOf(value));
                case 3: // integer
                    return matchesInteger(condition, Integer.valueOf(value));
                case 4: // date, as milliseconds since the epoch
                    // The text must be whole milliseconds: "1000" becomes one second after the
                    // epoch, while "1.5" fails and gives false.
                    return matchesDate(condition, new Date(Long.valueOf(value)));
                case 2: // string
                    switch (condition.operator) {
                        case EQ_SEGMENTATION_OPERATOR:
                            return value.equals(condition.value);
                        case NE_SEGMENTATION_OPERATOR:
                            return !value.equals(condition.value);
                        case CONTAINS_SEGMENTATION_OPERATOR:
                            // A substring test: "summer sale" contains "sale". A condition value
                            // that is not a String fails the cast and ends in false.
                            return value.contains((String) condition.value);
                        case N_CONTAINS_SEGMENTATION_OPERATOR:
                            return !value.contains((String) condition.value);
                        default:
                            return false;
                    }
                case 5: // boolean
                    // Boolean.valueOf never throws. Only "true" in any letter case gives true, so
                    // "yes" or "1" compare as false.
                    Boolean bool = Boolean.valueOf(value);
                    // Only EQ_SEGMENTATION_OPERATOR is supported for booleans; every other operator gives false.
                    return (condition.operator == SegmentationOperator.EQ_SEGMENTATION_OPERATOR)
                            ? bool.equals(condition.value)
                            : false;
                default:
                    return false;
            }
        } catch (Exception e) {
            // The catch treats NumberFormatException, ClassCastException and NullPointerException
            // alike, so callers cannot tell a bad value from a non-match.
            return false;
        }
    }

}
