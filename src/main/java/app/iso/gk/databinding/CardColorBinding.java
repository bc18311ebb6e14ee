/*
 * Binds the color card layout, whose RelativeLayout root holds two required image views. inflate
 * builds the layout and passes its root to bind, which looks up both ids and returns the binding
 * only when both are present; otherwise it throws an exception naming whichever is missing.
 */
package app.iso.gk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.iso.gk.R;

public final class CardColorBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView imgColor;

  @NonNull
  public final ImageView imgColorUsed;

  private CardColorBinding(@NonNull RelativeLayout rootView, @NonNull ImageView imgColor,
      @NonNull ImageView imgColorUsed) {
    this.rootView = rootView;
    this.imgColor = imgColor;
    this.imgColorUsed = imgColorUsed;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CardColorBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CardColorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attach stays false here so that root is the card itself rather than parent. Attaching
    // happens on the next lines and requires a non-null parent.
    View root = inflater.inflate(R.layout.card_color, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CardColorBinding bind(@NonNull View rootView) {
    // imgColor is looked up first, so if both views are absent, the exception names imgColor.
    int id;
    missingId: {
      id = R.id.imgColor;
      ImageView imgColor = ViewBindings.<ImageView>findChildViewById(rootView, id);
      if (imgColor == null) {
        break missingId;
      }

      id = R.id.imgColorUsed;
      ImageView imgColorUsed = ViewBindings.<ImageView>findChildViewById(rootView, id);
      if (imgColorUsed == null) {
        break missingId;
      }

      // The cast expects the root to be a RelativeLayout; any other root type throws
      // ClassCastException.
      return new CardColorBinding((RelativeLayout) rootView, imgColor, imgColorUsed);
    }
    // Reports the last id that was tried, using its readable resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
