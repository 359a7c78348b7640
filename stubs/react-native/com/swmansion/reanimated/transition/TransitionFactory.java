// Stand-in for react-native-reanimated's TransitionFactory (1.x; stubs/react-native): makes the androidx Transition
// that a JavaScript transition description asks for. "type" is "in" or "out" (the views appearing or disappearing
// fade), "change" (the views move and resize) or "group" (its "transitions", together); "propagation" ("left",
// "right", "top" or "bottom") starts the views in turn from that side.
package com.swmansion.reanimated.transition;

import android.view.Gravity;

import androidx.transition.ChangeBounds;
import androidx.transition.Fade;
import androidx.transition.Transition;
import androidx.transition.TransitionSet;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;

class TransitionFactory {
  static Transition createTransition(ReadableMap params) {
    String type = params.getString("type");
    Transition transition;
    if ("group".equals(type)) {
      TransitionSet set = new TransitionSet();
      ReadableArray transitions = params.getArray("transitions");
      for (int i = 0; i < transitions.size(); i++) {
        set.addTransition(createTransition(transitions.getMap(i)));
      }
      transition = set;
    } else if ("in".equals(type)) {
      transition = new Fade(Fade.IN);
    } else if ("out".equals(type)) {
      transition = new Fade(Fade.OUT);
    } else if ("change".equals(type)) {
      transition = new ChangeBounds();
    } else {
      throw new IllegalArgumentException("Unknown transition type " + type);
    }
    if (params.hasKey("propagation")) {
      ReversibleTransition propagation = new ReversibleTransition();
      propagation.setSide(side(params.getString("propagation")));
      transition.setPropagation(propagation);
    }
    return transition;
  }

  private static int side(String name) {
    switch (name) {
      case "left": return Gravity.LEFT;
      case "right": return Gravity.RIGHT;
      case "top": return Gravity.TOP;
      case "bottom": return Gravity.BOTTOM;
      default: throw new IllegalArgumentException("Unknown propagation " + name);
    }
  }
}
