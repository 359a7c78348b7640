/*
 * Wraps the given set in an unmodifiable view, so later changes to the original still show
 * through.
 */
package com.calravik.retail.android.core2;

import java.util.Collections;
import java.util.Set;

public final class NameSet {

    public final Set<String> names;

    public NameSet(Set<String> names) {
        this.names = Collections.unmodifiableSet(names);
    }

}
