/*
 * Describes one segmentation condition: a key, a typed value, a comparison operator, and an
 * optional interval and occurrence count. create builds an instance from raw stored values: it
 * picks the operator by its databaseValue and parses the string value according to a type code
 * from 1 to 6. qualifiedKey prefixes the key according to that same type code. equals and hashCode
 * cover every field.
 */
package com.calravik.retail.android.model;

import com.calravik.retail.android.internal.bootstrap.PlotUtils;
import com.calravik.retail.android.optional.Option;
import java.util.Date;

public final class SegmentationProperty {
    /**
     * Indexed by type code minus one, so the order must match the type cases in create; for
     * example, type 3 maps to "i_".
     */
    public static String[] PREFIXES = new String[]{"c_", "s_", "i_", "d_", "b_", "f_"};

    public final String key;
    /**
     * Built through create, this holds a String, Integer, Date, Boolean or Double depending on the
     * type code; the public constructor accepts any object.
     */
    public final Object value;
    public final SegmentationOperator operator;
    public final Option<Integer> intervalSeconds;
    public final int segmentationPropertyType;
    public final Option<Integer> occurrences;

    public SegmentationProperty(final String key, final Object value, final SegmentationOperator operator, final Option<Integer> intervalSeconds, final int segmentationPropertyType, Option<Integer> occurrences) {
        this.key = key;
        this.value = value;
        this.operator = operator;
        this.intervalSeconds = intervalSeconds;
        this.segmentationPropertyType = segmentationPropertyType;
        this.occurrences = occurrences;
    }

    /**
     * Create an instance of a Segmentation Property, parsing the value according to its type.
     */
    public static SegmentationProperty create(final String key,
                                              final String value,
                                              final int segmentationOperator,
                                              final int segmentationPropertyType,
                                              final Option<Integer> intervalSeconds,
                                              final Option<Integer> occurrences) {

        // Searches the operator constants in order; an unknown operator code falls through to the
        // exception after the loop. The type code is checked only once an operator matches, so an
        // unknown operator is reported even when the type code is also invalid.
        for (final SegmentationOperator operator : SegmentationOperator.values()) {
            if (operator.databaseValue == segmentationOperator) {
                switch (segmentationPropertyType) {
                    // Types 1 and 2 both keep the raw string unchanged.
                    case 1:
                        return new SegmentationProperty(key, value, operator, intervalSeconds, segmentationPropertyType, occurrences);
                    case 2:
                        return new SegmentationProperty(key, value, operator, intervalSeconds, segmentationPropertyType, occurrences);
                    case 3:
                        // Integer.valueOf throws NumberFormatException on non-integer text such as
                        // "3.5".
                        return new SegmentationProperty(key, Integer.valueOf(value), operator, intervalSeconds, segmentationPropertyType, occurrences);
                    case 4:
                        // The text is read as epoch milliseconds, so "0" gives the epoch instant;
                        // non-numeric text throws NumberFormatException.
                        return new SegmentationProperty(key, new Date(Long.valueOf(value)), operator, intervalSeconds, segmentationPropertyType, occurrences);
                    case 5:
                        // Boolean.valueOf never throws: only "true", in any letter case, yields
                        // true, and anything else, null included, yields false.
                        return new SegmentationProperty(key, Boolean.valueOf(value), operator, intervalSeconds, segmentationPropertyType, occurrences);
                    case 6:
                        // Double.valueOf throws NumberFormatException on unparsable text and
                        // NullPointerException on null.
                        return new SegmentationProperty(key, Double.valueOf(value), operator, intervalSeconds, segmentationPropertyType, occurrences);
                    default:
                        throw new IllegalArgumentException("segmentation type " + segmentationPropertyType + " is not supported");
                }
            }
        }
        throw new IllegalArgumentException("segmentation operator is not supported: " + segmentationOperator);
    }

    /**
     * Type 3 with key age gives "i_age"; a type outside 1 to 6, which only the public constructor
     * allows, throws ArrayIndexOutOfBoundsException.
     */
    public String qualifiedKey() {
        return PREFIXES[this.segmentationPropertyType - 1] + this.key;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final SegmentationProperty that = (SegmentationProperty) o;

        if (segmentationPropertyType != that.segmentationPropertyType) return false;
        // Only value is null-checked; a null key, intervalSeconds or occurrences would throw
        // NullPointerException here and in hashCode.
        if (!key.equals(that.key)) return false;
        if (value != null ? !value.equals(that.value) : that.value != null) return false;
        if (operator != that.operator) return false;
        if (!intervalSeconds.equals(that.intervalSeconds)) return false;
        return occurrences.equals(that.occurrences);
    }

    @Override
    public int hashCode() {
        int result = key.hashCode();
        result = 31 * result + (value != null ? value.hashCode() : 0);
        result = 31 * result + operator.hashCode();
        result = 31 * result + intervalSeconds.hashCode();
        result = 31 * result + segmentationPropertyType;
        result = 31 * result + occurrences.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "SegmentationProperty{" +
                "key='" + key + '\'' +
                ", value=" + value +
                ", operator=" + operator +
                ", intervalSeconds=" + PlotUtils.optionalToString(intervalSeconds) +
                ", segmentationPropertyType=" + segmentationPropertyType +
                ", occurrences=" + PlotUtils.optionalToString(occurrences) +
                '}';
    }
}
