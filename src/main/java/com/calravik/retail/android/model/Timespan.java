/*
 * Pairs an optional start date with an optional end date. The Options themselves must be non-null,
 * but either may be empty. Equality and hashing follow both dates.
 */
package com.calravik.retail.android.model;

import com.calravik.retail.android.internal.bootstrap.PlotUtils;
import com.calravik.retail.android.optional.Option;
import java.util.Date;

public final class Timespan {
    public final Option<Date> startDate;
    public final Option<Date> endDate;

    public Timespan (Option<Date> startDate, Option<Date> endDate) {
        // Passing null instead of an empty Option fails immediately, which lets equals, hashCode
        // and toString use both fields without null checks.
        if(endDate == null || startDate == null) throw new NullPointerException();

        this.startDate = startDate;
        this.endDate = endDate;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final Timespan timespan = (Timespan) o;

        if (!endDate.equals(timespan.endDate)) return false;
        return startDate.equals(timespan.startDate);
    }

    @Override
    public int hashCode() {
        int result = startDate.hashCode();
        result = 31 * result + endDate.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "Timespan{" +
                "startDate=" + PlotUtils.optionalToString(startDate) +
                ", endDate=" + PlotUtils.optionalToString(endDate) +
                '}';
    }
}
