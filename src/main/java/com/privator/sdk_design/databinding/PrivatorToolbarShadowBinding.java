/*
 * Wraps the toolbar shadow layout, which exposes no child views, so the binding holds only its
 * root; both inflate methods build the view and pass its root to bind, which wraps it.
 */
package com.privator.sdk_design.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.privator.sdk_design.R;

import java.util.Objects;

/**
 * A view binding class that handles the layout of the privator_toolbar_shadow file.
 */
public final class PrivatorToolbarShadowBinding {
  @NonNull
  private final View rootView;

  private PrivatorToolbarShadowBinding(@NonNull View rootView) {
    this.rootView = rootView;
  }

  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static PrivatorToolbarShadowBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout params from a parent and stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PrivatorToolbarShadowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attach false lets the inflater take layout params from parent, while
    // attachment is left to the addView below; attachToParent true with a null parent throws
    // NullPointerException there.
    View root = inflater.inflate(R.layout.privator_toolbar_shadow, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PrivatorToolbarShadowBinding bind(@NonNull View rootView) {
    // Null is the only check, since no child views are needed.
    Objects.requireNonNull(rootView, "rootView");
    return new PrivatorToolbarShadowBinding(rootView);
  }
}
