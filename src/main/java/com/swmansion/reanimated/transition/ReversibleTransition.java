package com.swmansion.reanimated.transition;

import android.view.ViewGroup;

import androidx.transition.e0;
import androidx.transition.v;
import androidx.transition.y;

public class ReversibleTransition extends v {
  @Override
  public long c(ViewGroup sceneRoot, y values, e0 startValues, e0 endValues) {
    long duration = super.c(sceneRoot, values, startValues, endValues);
    // A nonzero result is negated when endValues is null or e(startValues) is 0, so 300 becomes
    // -300.
    if (duration != 0 && (endValues == null || e(startValues) == 0)) {
      return -duration;
    }
    return duration;
  }
}
