/*
 * Binds the audio-route list item, a ConstraintLayout root with an icon, a LinearLayout and title
 * and subtitle text views. inflate inflates the layout detached, adds the root to parent only when
 * asked, then binds from the new root. bind resolves the icon, subtitle, LinearLayout and title by
 * ID in that order, failing with a NullPointerException that names the first missing ID.
 */
package com.privator.sdk_design.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.privator.sdk_design.R;
import com.privator.sdk_design.bottom_sheet.view.AudioRouteIconView;
import com.privator.sdk_design.bottom_sheet.view.AudioRouteTextView;

public final class PrivatorCallAudiorouteItemBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AudioRouteIconView privatorAudioItemIcon;

  /**
   * This is the same object as rootView, taken from the root itself instead of being looked up by
   * ID.
   */
  @NonNull
  public final ConstraintLayout privatorAudioItemRoot;

  @NonNull
  public final AudioRouteTextView privatorAudioItemSubtitle;

  @NonNull
  public final LinearLayout privatorAudioItemTexts;

  @NonNull
  public final AudioRouteTextView privatorAudioItemTitle;

  private PrivatorCallAudiorouteItemBinding(@NonNull ConstraintLayout rootView,
      @NonNull AudioRouteIconView privatorAudioItemIcon,
      @NonNull ConstraintLayout privatorAudioItemRoot,
      @NonNull AudioRouteTextView privatorAudioItemSubtitle,
      @NonNull LinearLayout privatorAudioItemTexts,
      @NonNull AudioRouteTextView privatorAudioItemTitle) {
    this.rootView = rootView;
    this.privatorAudioItemIcon = privatorAudioItemIcon;
    this.privatorAudioItemRoot = privatorAudioItemRoot;
    this.privatorAudioItemSubtitle = privatorAudioItemSubtitle;
    this.privatorAudioItemTexts = privatorAudioItemTexts;
    this.privatorAudioItemTitle = privatorAudioItemTitle;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PrivatorCallAudiorouteItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PrivatorCallAudiorouteItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false makes inflate return the item root rather than parent, which is what bind
    // expects.
    View root = inflater.inflate(R.layout.privator_call_audioroute_item, parent, false);
    if (attachToParent) {
      // When attachToParent is true, parent must be non-null.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PrivatorCallAudiorouteItemBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.privator_audio_item_icon;
      AudioRouteIconView privatorAudioItemIcon = rootView.findViewById(id);
      if (privatorAudioItemIcon == null) {
        break missingId;
      }

      // The root is cast, not searched for, so it can never be reported missing; a root that is
      // not a ConstraintLayout throws ClassCastException here.
      ConstraintLayout privatorAudioItemRoot = (ConstraintLayout) rootView;

      id = R.id.privator_audio_item_subtitle;
      AudioRouteTextView privatorAudioItemSubtitle = rootView.findViewById(id);
      if (privatorAudioItemSubtitle == null) {
        break missingId;
      }

      id = R.id.privator_audio_item_texts;
      LinearLayout privatorAudioItemTexts = rootView.findViewById(id);
      if (privatorAudioItemTexts == null) {
        break missingId;
      }

      id = R.id.privator_audio_item_title;
      AudioRouteTextView privatorAudioItemTitle = rootView.findViewById(id);
      if (privatorAudioItemTitle == null) {
        break missingId;
      }

      // rootView is cast a second time, so the first constructor argument and
      // privatorAudioItemRoot are the same view.
      return new PrivatorCallAudiorouteItemBinding((ConstraintLayout) rootView,
          privatorAudioItemIcon, privatorAudioItemRoot, privatorAudioItemSubtitle,
          privatorAudioItemTexts, privatorAudioItemTitle);
    }
    // id still holds the ID whose lookup failed. For example, it is privator_audio_item_texts if
    // the icon and subtitle were found but the LinearLayout was not.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
