/*
 * Holds typed references to the five views of the progress layout: an error button, a circular
 * progress indicator and three text views for progress text, subtitle and title. inflate adds the
 * layout's views straight into a caller-supplied parent and then runs bind on that parent, so the
 * parent becomes the binding's root. bind resolves each view by id in a fixed order. It either
 * builds the binding or throws at the first lookup that fails.
 */
package com.privator.sdk_design.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.privator.sdk_design.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.google.android.material.textview.MaterialTextView;

import java.util.Objects;

/**
 * A view binding class that handles the layout of the privator_progress_view_layout file.
 */
public final class PrivatorProgressViewLayoutBinding {
  /**
   * The view the lookups ran against; for a binding made by inflate this is the caller's parent.
   */
  @NonNull
  private final View rootView;

  @NonNull
  public final MaterialButton privatorWhiteboardProgressErrorImage;

  @NonNull
  public final CircularProgressIndicator privatorWhiteboardProgressProgressBar;

  @NonNull
  public final MaterialTextView privatorWhiteboardProgressProgressText;

  @NonNull
  public final MaterialTextView privatorWhiteboardProgressSubtitle;

  @NonNull
  public final MaterialTextView privatorWhiteboardProgressTitle;

  /**
   * Private, so instances only come from bind, which has already checked every argument for null.
   */
  private PrivatorProgressViewLayoutBinding(@NonNull View rootView,
      @NonNull MaterialButton privatorWhiteboardProgressErrorImage,
      @NonNull CircularProgressIndicator privatorWhiteboardProgressProgressBar,
      @NonNull MaterialTextView privatorWhiteboardProgressProgressText,
      @NonNull MaterialTextView privatorWhiteboardProgressSubtitle,
      @NonNull MaterialTextView privatorWhiteboardProgressTitle) {
    this.rootView = rootView;
    this.privatorWhiteboardProgressErrorImage = privatorWhiteboardProgressErrorImage;
    this.privatorWhiteboardProgressProgressBar = privatorWhiteboardProgressProgressBar;
    this.privatorWhiteboardProgressProgressText = privatorWhiteboardProgressProgressText;
    this.privatorWhiteboardProgressSubtitle = privatorWhiteboardProgressSubtitle;
    this.privatorWhiteboardProgressTitle = privatorWhiteboardProgressTitle;
  }

  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static PrivatorProgressViewLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // Rejects a null parent up front with a NullPointerException whose message is "parent", since
    // the layout has nowhere else to attach.
    Objects.requireNonNull(parent, "parent");
    // This two-argument inflate attaches the inflated views to parent; the returned view is
    // ignored because bind searches parent instead.
    inflater.inflate(R.layout.privator_progress_view_layout, parent);
    return bind(parent);
  }

  @NonNull
  public static PrivatorProgressViewLayoutBinding bind(@NonNull View rootView) {
    int id;
    // The labeled block lets any failed lookup jump past the constructor while id still holds the
    // id that failed; for example, if only the subtitle is absent, the first three lookups
    // succeed, id ends at privator_whiteboard_progress_subtitle and the message names that
    // resource.
    missingId: {
      id = R.id.privator_whiteboard_progress_error_image;
      MaterialButton privatorWhiteboardProgressErrorImage = rootView.findViewById(id);
      if (privatorWhiteboardProgressErrorImage == null) {
        break missingId;
      }

      id = R.id.privator_whiteboard_progress_progressBar;
      CircularProgressIndicator privatorWhiteboardProgressProgressBar = rootView.findViewById(id);
      if (privatorWhiteboardProgressProgressBar == null) {
        break missingId;
      }

      id = R.id.privator_whiteboard_progress_progressText;
      MaterialTextView privatorWhiteboardProgressProgressText = rootView.findViewById(id);
      if (privatorWhiteboardProgressProgressText == null) {
        break missingId;
      }

      id = R.id.privator_whiteboard_progress_subtitle;
      MaterialTextView privatorWhiteboardProgressSubtitle = rootView.findViewById(id);
      if (privatorWhiteboardProgressSubtitle == null) {
        break missingId;
      }

      id = R.id.privator_whiteboard_progress_title;
      MaterialTextView privatorWhiteboardProgressTitle = rootView.findViewById(id);
      if (privatorWhiteboardProgressTitle == null) {
        break missingId;
      }

      return new PrivatorProgressViewLayoutBinding((View) rootView,
          privatorWhiteboardProgressErrorImage, privatorWhiteboardProgressProgressBar,
          privatorWhiteboardProgressProgressText, privatorWhiteboardProgressSubtitle,
          privatorWhiteboardProgressTitle);
    }
    // getResourceName turns the numeric id into its full resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
