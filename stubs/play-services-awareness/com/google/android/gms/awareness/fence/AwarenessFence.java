/* Stand-in for Google Play services Awareness (not served): called members only, answering as on a device without Play services. */
package com.google.android.gms.awareness.fence;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** A fence, or a set of fences of which any one fires. */
public class AwarenessFence {
    public final List<AwarenessFence> anyOf;

    AwarenessFence(List<AwarenessFence> anyOf) {
        this.anyOf = anyOf;
    }

    public static AwarenessFence or(Collection<AwarenessFence> fences) {
        return new AwarenessFence(new ArrayList<>(fences));
    }
}
