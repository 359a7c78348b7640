/*
 * Wraps a layout whose root is a single MaterialTextView. getRoot and privatorDataView both give
 * that same view, and inflate builds it detached and adds it to parent only on request.
 */
package com.privator.sdk_design.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.privator.sdk_design.R;
import com.google.android.material.textview.MaterialTextView;

public final class PrivatorChatMessageTextDataBinding {
  @NonNull
  private final MaterialTextView rootView;

  /**
   * This is the same object as the root; no ID lookup is made for it.
   */
  @NonNull
  public final MaterialTextView privatorDataView;

  private PrivatorChatMessageTextDataBinding(@NonNull MaterialTextView rootView,
      @NonNull MaterialTextView privatorDataView) {
    this.rootView = rootView;
    this.privatorDataView = privatorDataView;
  }

  @NonNull
  public MaterialTextView getRoot() {
    return rootView;
  }

  @NonNull
  public static PrivatorChatMessageTextDataBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PrivatorChatMessageTextDataBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false returns the text view itself rather than parent.
    View root = inflater.inflate(R.layout.privator_chat_message_text_data, parent, false);
    if (attachToParent) {
      // A null parent with attachToParent true throws here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PrivatorChatMessageTextDataBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The cast throws ClassCastException if the root is not a MaterialTextView.
    MaterialTextView privatorDataView = (MaterialTextView) rootView;

    return new PrivatorChatMessageTextDataBinding((MaterialTextView) rootView, privatorDataView);
  }
}
