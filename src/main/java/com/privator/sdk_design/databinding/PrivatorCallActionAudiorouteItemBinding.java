/*
 * Wraps a layout whose root view is a PrivatorAudioRouteActionButton and holds no other
 * references. inflate inflates the layout detached, then adds the root to parent only when
 * attachToParent is true. bind checks for null and casts the root.
 */
package com.privator.sdk_design.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.privator.sdk_design.R;
import com.privator.sdk_design.call.buttons.PrivatorAudioRouteActionButton;

public final class PrivatorCallActionAudiorouteItemBinding {
  @NonNull
  private final PrivatorAudioRouteActionButton rootView;

  private PrivatorCallActionAudiorouteItemBinding(@NonNull PrivatorAudioRouteActionButton rootView) {
    this.rootView = rootView;
  }

  @NonNull
  public PrivatorAudioRouteActionButton getRoot() {
    return rootView;
  }

  @NonNull
  public static PrivatorCallActionAudiorouteItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PrivatorCallActionAudiorouteItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false returns the inflated root instead of parent; a non-null parent still supplies
    // layout parameters.
    View root = inflater.inflate(R.layout.privator_call_action_audioroute_item, parent, false);
    if (attachToParent) {
      // When attachToParent is true, parent must be non-null.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PrivatorCallActionAudiorouteItemBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A root of any other class throws ClassCastException.
    return new PrivatorCallActionAudiorouteItemBinding((PrivatorAudioRouteActionButton) rootView);
  }
}
