/*
 * Wraps a layout whose root is a PrivatorActionButton, with getRoot as the only accessor. inflate
 * builds the view unattached and adds it to parent only on request. bind null-checks and casts the
 * root.
 */
package com.privator.sdk_design.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.privator.sdk_design.R;
import com.privator.sdk_design.buttons.PrivatorActionButton;

public final class PrivatorCallActionItemBinding {
  @NonNull
  private final PrivatorActionButton rootView;

  private PrivatorCallActionItemBinding(@NonNull PrivatorActionButton rootView) {
    this.rootView = rootView;
  }

  @NonNull
  public PrivatorActionButton getRoot() {
    return rootView;
  }

  @NonNull
  public static PrivatorCallActionItemBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no layout parameters from the inflater.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PrivatorCallActionItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.privator_call_action_item, parent, false);
    if (attachToParent) {
      // Calling with attachToParent true and a null parent throws here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PrivatorCallActionItemBinding bind(@NonNull View rootView) {
    // This explicit check makes a null root give a NullPointerException with the message rootView.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The root must be a PrivatorActionButton, else the cast throws.
    return new PrivatorCallActionItemBinding((PrivatorActionButton) rootView);
  }
}
