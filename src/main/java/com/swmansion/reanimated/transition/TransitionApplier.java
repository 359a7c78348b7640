/*
 * Starts Android view transitions on a React-managed view group. applyTransitions queues a UI
 * block at the front of the UI manager's pending operations, so the transitions are started before
 * the view updates that follow. The block resolves the tag and then begins one delayed transition
 * per entry in the map's "transitions" array.
 */
package com.swmansion.reanimated.transition;

import android.view.View;
import android.view.ViewGroup;

import androidx.transition.TransitionManager;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.IllegalViewOperationException;
import com.facebook.react.uimanager.NativeViewHierarchyManager;
import com.facebook.react.uimanager.UIBlock;
import com.facebook.react.uimanager.UIManagerModule;

public class TransitionApplier {

  private final UIManagerModule uiManager;

  public TransitionApplier(UIManagerModule uiManager) {
    this.uiManager = uiManager;
  }

  public void applyTransitions(final int viewTag, final ReadableMap transitionsMap) {
    this.uiManager.prependUIBlock(new UIBlock() {
      @Override
      public void execute(NativeViewHierarchyManager nativeViewHierarchyManager) {
        try {
          View view = nativeViewHierarchyManager.resolveView(viewTag);
          // Views that are not groups are ignored.
          if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            ReadableArray transitions = transitionsMap.getArray("transitions");
            int transitionsLength = transitions.size();
            for (int i = 0; i < transitionsLength; i++) {
              // Each entry starts its own delayed transition on the same group, built by
              // TransitionFactory from that entry's map.
              TransitionManager.beginDelayedTransition(viewGroup,
                TransitionFactory.createTransition(transitions.getMap(i)));
            }
          }
        } catch (IllegalViewOperationException e) {
        }
      }
    });
  }
}
