/*
 * Binds the call info widget: recording, subtitle and title text views plus a
 * PrivatorCallWatermarkLayout. inflate adds the layout's views to the supplied parent and binds
 * that parent, so getRoot returns the caller's own view. bind resolves the four views by id in
 * order and throws NullPointerException naming the first missing one.
 */
package com.privator.sdk_design.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.privator.sdk_design.R;
import com.privator.sdk_design.call.layout.PrivatorCallWatermarkLayout;
import com.google.android.material.textview.MaterialTextView;

import java.util.Objects;

/**
 * A view binding class that handles the layout of the privator_widget_call_info file.
 */
public final class PrivatorWidgetCallInfoBinding {
  /**
   * The view passed to bind; the fields below were found by searching it and its descendants.
   */
  @NonNull
  private final View rootView;

  @NonNull
  public final MaterialTextView privatorRecording;

  @NonNull
  public final MaterialTextView privatorSubtitle;

  @NonNull
  public final MaterialTextView privatorTitle;

  @NonNull
  public final PrivatorCallWatermarkLayout privatorWatermark;

  private PrivatorWidgetCallInfoBinding(@NonNull View rootView,
      @NonNull MaterialTextView privatorRecording, @NonNull MaterialTextView privatorSubtitle,
      @NonNull MaterialTextView privatorTitle,
      @NonNull PrivatorCallWatermarkLayout privatorWatermark) {
    this.rootView = rootView;
    this.privatorRecording = privatorRecording;
    this.privatorSubtitle = privatorSubtitle;
    this.privatorTitle = privatorTitle;
    this.privatorWatermark = privatorWatermark;
  }

  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static PrivatorWidgetCallInfoBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // Required because the layout is attached to parent and parent is then searched; null fails
    // with message "parent".
    Objects.requireNonNull(parent, "parent");
    inflater.inflate(R.layout.privator_widget_call_info, parent);
    return bind(parent);
  }

  @NonNull
  public static PrivatorWidgetCallInfoBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // If only the title is missing, id ends at privator_title and the watermark lookup is
      // skipped, so the error names the title.
      id = R.id.privator_recording;
      MaterialTextView privatorRecording = rootView.findViewById(id);
      if (privatorRecording == null) {
        break missingId;
      }

      id = R.id.privator_subtitle;
      MaterialTextView privatorSubtitle = rootView.findViewById(id);
      if (privatorSubtitle == null) {
        break missingId;
      }

      id = R.id.privator_title;
      MaterialTextView privatorTitle = rootView.findViewById(id);
      if (privatorTitle == null) {
        break missingId;
      }

      // A view with this id that is not a PrivatorCallWatermarkLayout makes the assignment throw
      // ClassCastException.
      id = R.id.privator_watermark;
      PrivatorCallWatermarkLayout privatorWatermark = rootView.findViewById(id);
      if (privatorWatermark == null) {
        break missingId;
      }

      return new PrivatorWidgetCallInfoBinding((View) rootView, privatorRecording, privatorSubtitle,
          privatorTitle, privatorWatermark);
    }
    // id still holds the failing lookup, since every break follows an assignment to id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
