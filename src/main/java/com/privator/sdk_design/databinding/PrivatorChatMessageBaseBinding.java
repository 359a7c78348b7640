/*
 * Binds the base chat message layout: a ViewStub for the message data, a MaterialCardView, a
 * status image and a timestamp text view. inflate adds the layout's views into parent and binds
 * from parent, so parent is the root. bind resolves the four IDs in order and throws a
 * NullPointerException naming the first one absent.
 */
package com.privator.sdk_design.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;

import androidx.annotation.NonNull;

import com.privator.sdk_design.R;
import com.privator.sdk_design.chat.imageviews.PrivatorChatMessageStatusImageView;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textview.MaterialTextView;

import java.util.Objects;

public final class PrivatorChatMessageBaseBinding {
  @NonNull
  private final View rootView;

  /**
   * This points at the stub itself; after ViewStub.inflate the stub leaves the hierarchy, and this
   * field still refers to it, not to the inflated content.
   */
  @NonNull
  public final ViewStub privatorDataView;

  @NonNull
  public final MaterialCardView privatorDataViewContainer;

  @NonNull
  public final PrivatorChatMessageStatusImageView privatorStatusView;

  @NonNull
  public final MaterialTextView privatorTimestampView;

  private PrivatorChatMessageBaseBinding(@NonNull View rootView, @NonNull ViewStub privatorDataView,
      @NonNull MaterialCardView privatorDataViewContainer,
      @NonNull PrivatorChatMessageStatusImageView privatorStatusView,
      @NonNull MaterialTextView privatorTimestampView) {
    this.rootView = rootView;
    this.privatorDataView = privatorDataView;
    this.privatorDataViewContainer = privatorDataViewContainer;
    this.privatorStatusView = privatorStatusView;
    this.privatorTimestampView = privatorTimestampView;
  }

  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static PrivatorChatMessageBaseBinding bind(@NonNull View rootView) {
    int id;
    // bind needs the stub still in place. Once the stub is inflated it is no longer in the tree,
    // so a later bind finds privator_data_view only if the inflated view carries that ID.
    missingId: {
      id = R.id.privator_data_view;
      ViewStub privatorDataView = rootView.findViewById(id);
      if (privatorDataView == null) {
        break missingId;
      }

      id = R.id.privator_data_view_container;
      MaterialCardView privatorDataViewContainer = rootView.findViewById(id);
      if (privatorDataViewContainer == null) {
        break missingId;
      }

      id = R.id.privator_status_view;
      PrivatorChatMessageStatusImageView privatorStatusView = rootView.findViewById(id);
      if (privatorStatusView == null) {
        break missingId;
      }

      id = R.id.privator_timestamp_view;
      MaterialTextView privatorTimestampView = rootView.findViewById(id);
      if (privatorTimestampView == null) {
        break missingId;
      }

      return new PrivatorChatMessageBaseBinding(rootView, privatorDataView, privatorDataViewContainer,
          privatorStatusView, privatorTimestampView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }

  @NonNull
  public static PrivatorChatMessageBaseBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // A null parent is rejected up front with the message "parent".
    Objects.requireNonNull(parent, "parent");
    // This call attaches to parent and returns parent, which is why parent is the view that gets
    // bound.
    inflater.inflate(R.layout.privator_chat_message_base, parent);
    return bind(parent);
  }
}
