/*
 * Wraps the timestamp item layout, made of one MaterialTextView; privatorChatTimestamp and getRoot
 * both return that view. inflate builds it unattached and adds it to parent only when asked.
 */
package com.privator.sdk_design.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.privator.sdk_design.R;
import com.google.android.material.textview.MaterialTextView;

public final class PrivatorChatTimestampMessageItemBinding {
  @NonNull
  private final MaterialTextView rootView;

  /**
   * This is the root view itself, cast rather than found by ID, so it cannot be reported missing.
   */
  @NonNull
  public final MaterialTextView privatorChatTimestamp;

  private PrivatorChatTimestampMessageItemBinding(@NonNull MaterialTextView rootView,
      @NonNull MaterialTextView privatorChatTimestamp) {
    this.rootView = rootView;
    this.privatorChatTimestamp = privatorChatTimestamp;
  }

  @NonNull
  public MaterialTextView getRoot() {
    return rootView;
  }

  @NonNull
  public static PrivatorChatTimestampMessageItemBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no layout parameters from one.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PrivatorChatTimestampMessageItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.privator_chat_timestamp_message_item, parent, false);
    if (attachToParent) {
      // A null parent with attachToParent true throws here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PrivatorChatTimestampMessageItemBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    MaterialTextView privatorChatTimestamp = (MaterialTextView) rootView;

    // The root is cast again, so both fields hold the same object.
    return new PrivatorChatTimestampMessageItemBinding((MaterialTextView) rootView,
        privatorChatTimestamp);
  }
}
