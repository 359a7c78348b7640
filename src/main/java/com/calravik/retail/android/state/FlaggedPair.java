/*
 * Pairs a boolean flag with two optional strings and compares them by value: equals needs the same
 * class and an equal flag, first and second, with null matching only null, and hashCode mixes the
 * same three parts so equal pairs hash alike.
 */
package com.calravik.retail.android.state;

import com.calravik.retail.android.optional.Option;

public class FlaggedPair{
    public final boolean enabled;
    public final Option<String> first, second;

    public FlaggedPair(boolean enabled, Option<String> first, Option<String> second) {
        this.enabled = enabled;
        this.first = first;
        this.second = second;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // The exact getClass check means an instance of a subclass never equals a FlaggedPair.
        if (o == null || FlaggedPair.class != o.getClass()) {
            return false;
        }

        FlaggedPair that = (FlaggedPair) o;

        return enabled == that.enabled
                && (second != null ? second.equals(that.second) : that.second == null)
                && (first != null ? first.equals(that.first) : that.first == null);
    }

    @Override
    public int hashCode() {
        // Starts from 1 or 0 for the flag, then folds in each field as 31 * result + hash; enabled
        // with both options null gives 31 * (31 * 1 + 0) + 0 = 961.
        int result = enabled ? 1 : 0;
        result = 31 * result + (first != null ? first.hashCode() : 0);
        result = 31 * result + (second != null ? second.hashCode() : 0);
        return result;
    }
}
