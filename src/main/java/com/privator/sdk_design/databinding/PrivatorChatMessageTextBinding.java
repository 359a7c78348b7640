/*
 * Wraps a layout whose root is a PrivatorChatTextMessageLayout, with no child references. inflate
 * builds the view detached, attaches it to parent only if asked, and binds the returned root.
 */
package com.privator.sdk_design.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.privator.sdk_design.R;
import com.privator.sdk_design.chat.layout.PrivatorChatTextMessageLayout;

public final class PrivatorChatMessageTextBinding {
  @NonNull
  private final PrivatorChatTextMessageLayout rootView;

  private PrivatorChatMessageTextBinding(@NonNull PrivatorChatTextMessageLayout rootView) {
    this.rootView = rootView;
  }

  @NonNull
  public PrivatorChatTextMessageLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PrivatorChatMessageTextBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent and no attach, the root gets no layout parameters from a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PrivatorChatMessageTextBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false returns the layout root itself; parent, when given, only supplies layout
    // parameters.
    View root = inflater.inflate(R.layout.privator_chat_message_text, parent, false);
    if (attachToParent) {
      // When attachToParent is true, parent must be non-null.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PrivatorChatMessageTextBinding bind(@NonNull View rootView) {
    // This explicit check makes a null root give a NullPointerException with the message rootView.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The root must be a PrivatorChatTextMessageLayout or the cast throws.
    return new PrivatorChatMessageTextBinding((PrivatorChatTextMessageLayout) rootView);
  }
}
