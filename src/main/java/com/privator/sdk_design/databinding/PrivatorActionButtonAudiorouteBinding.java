/*
 * Binds the audio-route action layout, exposing its AudioRouteButton and its label by type.
 * inflate adds the layout's views into parent and then binds against parent, so parent becomes the
 * root that getRoot returns. bind looks up each required ID in turn and throws a
 * NullPointerException naming the first one it cannot find.
 */
package com.privator.sdk_design.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.privator.sdk_design.R;
import com.privator.sdk_design.buttons.AudioRouteButton;
import com.google.android.material.textview.MaterialTextView;

import java.util.Objects;

public final class PrivatorActionButtonAudiorouteBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final AudioRouteButton privatorButtonView;

  @NonNull
  public final MaterialTextView privatorLabelView;

  private PrivatorActionButtonAudiorouteBinding(@NonNull View rootView,
      @NonNull AudioRouteButton privatorButtonView, @NonNull MaterialTextView privatorLabelView) {
    this.rootView = rootView;
    this.privatorButtonView = privatorButtonView;
    this.privatorLabelView = privatorLabelView;
  }

  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static PrivatorActionButtonAudiorouteBinding bind(@NonNull View rootView) {
    int id;
    // Breaking out of this block skips the constructor, and id still holds the ID of the view that
    // was not found, which the message below uses.
    missingId: {
      id = R.id.privator_button_view;
      AudioRouteButton privatorButtonView_ = rootView.findViewById(id);
      if (privatorButtonView_ == null) {
        break missingId;
      }

      id = R.id.privator_label_view;
      MaterialTextView privatorLabelView = rootView.findViewById(id);
      if (privatorLabelView == null) {
        break missingId;
      }

      return new PrivatorActionButtonAudiorouteBinding(rootView, privatorButtonView_, privatorLabelView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }

  @NonNull
  public static PrivatorActionButtonAudiorouteBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    Objects.requireNonNull(parent, "parent");
    // With a non-null root this inflate overload attaches the views and returns parent, which is
    // why bind searches parent.
    inflater.inflate(R.layout.privator_action_button_audioroute, parent);
    return bind(parent);
  }
}
