package com.calravik.retail.android.internal.util;

/**
 * Marker interface with no members; its nested implementation adds nothing either.
 */
public interface Placeholder {

    /**
     * Default implementation of {@link Placeholder}.
     */
    final class PlotUtilsImpl implements Placeholder {
    }

}
