/*
 * Wraps the chat empty state item, a FrameLayout with no bound children, so the binding holds only
 * the root; the inflate overloads create that FrameLayout, attach it to a parent if asked, and
 * pass it to bind.
 */
package com.privator.sdk_design.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.privator.sdk_design.R;

import java.util.Objects;

/**
 * A view binding class that handles the layout of the privator_widget_chat_empty_state_item file.
 */
public final class PrivatorWidgetChatEmptyStateItemBinding {
  /**
   * The FrameLayout type comes from the cast in bind.
   */
  @NonNull
  private final FrameLayout rootView;

  private PrivatorWidgetChatEmptyStateItemBinding(@NonNull FrameLayout rootView) {
    this.rootView = rootView;
  }

  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PrivatorWidgetChatEmptyStateItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PrivatorWidgetChatEmptyStateItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attach false so a parent, when given, only supplies layout params;
    // attachToParent true needs a non-null parent for addView.
    View root = inflater.inflate(R.layout.privator_widget_chat_empty_state_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PrivatorWidgetChatEmptyStateItemBinding bind(@NonNull View rootView) {
    // Null fails with message "rootView"; a non-null view that is not a FrameLayout fails with
    // ClassCastException on the next line.
    Objects.requireNonNull(rootView, "rootView");
    return new PrivatorWidgetChatEmptyStateItemBinding((FrameLayout) rootView);
  }
}
