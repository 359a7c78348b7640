package com.swmansion.reanimated.transition;

import android.view.ViewGroup;

import androidx.transition.SidePropagation;
import androidx.transition.Transition;
import androidx.transition.TransitionValues;

public class ReversibleTransition extends SidePropagation {
  @Override
  public long getStartDelay(ViewGroup sceneRoot, Transition values, TransitionValues startValues, TransitionValues endValues) {
    long duration = super.getStartDelay(sceneRoot, values, startValues, endValues);
    // A nonzero result is negated when endValues is null or getViewVisibility(startValues) is 0, so 300 becomes
    // -300.
    if (duration != 0 && (endValues == null || getViewVisibility(startValues) == 0)) {
      return -duration;
    }
    return duration;
  }
}
