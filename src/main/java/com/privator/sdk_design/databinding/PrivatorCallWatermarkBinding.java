/*
 * Binds the call watermark layout, exposing its label text and its logo image. inflate adds the
 * views into parent and binds from parent, so getRoot returns parent. bind finds the label first
 * and the logo second, and throws a NullPointerException with the missing view's resource name.
 */
package com.privator.sdk_design.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.privator.sdk_design.R;
import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.textview.MaterialTextView;

import java.util.Objects;

public final class PrivatorCallWatermarkBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final MaterialTextView privatorLabelView;

  @NonNull
  public final ShapeableImageView privatorLogoView;

  private PrivatorCallWatermarkBinding(@NonNull View rootView,
      @NonNull MaterialTextView privatorLabelView, @NonNull ShapeableImageView privatorLogoView) {
    this.rootView = rootView;
    this.privatorLabelView = privatorLabelView;
    this.privatorLogoView = privatorLogoView;
  }

  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static PrivatorCallWatermarkBinding bind(@NonNull View rootView) {
    int id;
    // Each break leaves id at the lookup that failed, so only the first missing view is named even
    // when both are absent.
    missingId: {
      id = R.id.privator_label_view;
      MaterialTextView privatorLabelView = rootView.findViewById(id);
      if (privatorLabelView == null) {
        break missingId;
      }

      id = R.id.privator_logo_view;
      ShapeableImageView privatorLogoView = rootView.findViewById(id);
      if (privatorLogoView == null) {
        break missingId;
      }

      return new PrivatorCallWatermarkBinding(rootView, privatorLabelView, privatorLogoView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }

  @NonNull
  public static PrivatorCallWatermarkBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    Objects.requireNonNull(parent, "parent");
    // The two-argument overload attaches the inflated views to parent and returns parent, so bind
    // must search from parent.
    inflater.inflate(R.layout.privator_call_watermark, parent);
    return bind(parent);
  }
}
