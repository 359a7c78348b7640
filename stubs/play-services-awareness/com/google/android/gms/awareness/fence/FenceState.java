/* Stand-in for Google Play services Awareness (not served): called members only, answering as on a device without Play services. */
package com.google.android.gms.awareness.fence;

import android.content.Intent;

/** A fence's state read from an intent; without Play services it is always unknown. */
public class FenceState {
    public static final int UNKNOWN = 0;
    public static final int FALSE = 1;
    public static final int TRUE = 2;

    public static FenceState extract(Intent intent) {
        return new FenceState();
    }

    public int getCurrentState() {
        return UNKNOWN;
    }
}
