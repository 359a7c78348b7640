/*
 * Binds the plain action-button layout to a MaterialButton and a MaterialTextView. inflate places
 * the layout's views inside parent and binds from parent, which then serves as the root. bind
 * finds both views by ID and raises a NullPointerException with the resource name of whichever is
 * missing first.
 */
package com.privator.sdk_design.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.privator.sdk_design.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textview.MaterialTextView;

import java.util.Objects;

public final class PrivatorActionButtonBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final MaterialButton privatorButtonView;

  @NonNull
  public final MaterialTextView privatorLabelView;

  private PrivatorActionButtonBinding(@NonNull View rootView,
      @NonNull MaterialButton privatorButtonView, @NonNull MaterialTextView privatorLabelView) {
    this.rootView = rootView;
    this.privatorButtonView = privatorButtonView;
    this.privatorLabelView = privatorLabelView;
  }

  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static PrivatorActionButtonBinding bind(@NonNull View rootView) {
    int id;
    // The button is looked up before the label, so if both are absent the message names
    // privator_button_view.
    missingId: {
      id = R.id.privator_button_view;
      MaterialButton privatorButtonView = rootView.findViewById(id);
      if (privatorButtonView == null) {
        break missingId;
      }

      id = R.id.privator_label_view;
      MaterialTextView privatorLabelView = rootView.findViewById(id);
      if (privatorLabelView == null) {
        break missingId;
      }

      return new PrivatorActionButtonBinding(rootView, privatorButtonView, privatorLabelView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }

  @NonNull
  public static PrivatorActionButtonBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // A null parent fails here with the message "parent", since the views need a parent to be
    // added to.
    Objects.requireNonNull(parent, "parent");
    inflater.inflate(R.layout.privator_action_button, parent);
    return bind(parent);
  }
}
