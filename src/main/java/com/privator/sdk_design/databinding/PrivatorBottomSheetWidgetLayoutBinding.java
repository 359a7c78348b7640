/*
 * Binds the bottom sheet widget layout: a PrivatorLineButton, a RecyclerView and a title text
 * view. inflate adds the layout's views into parent and binds from parent, so parent is the root.
 * bind resolves the three IDs in a fixed order (line, recycler view, then title) and throws a
 * NullPointerException naming the first one that is absent.
 */
package com.privator.sdk_design.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.privator.sdk_design.R;
import com.privator.sdk_design.call.buttons.PrivatorLineButton;
import com.google.android.material.textview.MaterialTextView;

import java.util.Objects;

public final class PrivatorBottomSheetWidgetLayoutBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final PrivatorLineButton privatorLine;

  @NonNull
  public final RecyclerView privatorRecyclerView;

  @NonNull
  public final MaterialTextView privatorTitle;

  private PrivatorBottomSheetWidgetLayoutBinding(@NonNull View rootView,
      @NonNull PrivatorLineButton privatorLine, @NonNull RecyclerView privatorRecyclerView,
      @NonNull MaterialTextView privatorTitle) {
    this.rootView = rootView;
    this.privatorLine = privatorLine;
    this.privatorRecyclerView = privatorRecyclerView;
    this.privatorTitle = privatorTitle;
  }

  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static PrivatorBottomSheetWidgetLayoutBinding bind(@NonNull View rootView) {
    int id;
    // The label lets each failed lookup jump straight past the return. For example, if the
    // recycler view and the title are both missing, id is privator_recycler_view when the break
    // happens, and only that name is reported.
    missingId: {
      id = R.id.privator_line;
      PrivatorLineButton privatorLine = rootView.findViewById(id);
      if (privatorLine == null) {
        break missingId;
      }

      id = R.id.privator_recycler_view;
      RecyclerView privatorRecyclerView = rootView.findViewById(id);
      if (privatorRecyclerView == null) {
        break missingId;
      }

      id = R.id.privator_title;
      MaterialTextView privatorTitle = rootView.findViewById(id);
      if (privatorTitle == null) {
        break missingId;
      }

      return new PrivatorBottomSheetWidgetLayoutBinding(rootView, privatorLine, privatorRecyclerView,
          privatorTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }

  @NonNull
  public static PrivatorBottomSheetWidgetLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    Objects.requireNonNull(parent, "parent");
    // This overload attaches the views to parent and returns parent, so the layout's own root is
    // never returned separately.
    inflater.inflate(R.layout.privator_bottom_sheet_widget_layout, parent);
    return bind(parent);
  }
}
