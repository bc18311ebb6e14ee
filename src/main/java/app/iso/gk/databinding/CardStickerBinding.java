/*
 * Binds the card_sticker layout, whose only view is its root SquareImageView; imgSticker and
 * getRoot both return that one view. bind does no id lookups, so the missing-view path of the
 * other bindings cannot occur here. It fails only on a null root or on a root of another type.
 */
package app.iso.gk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import app.iso.gk.R;
import app.iso.gk.utils.SquareImageView;

public final class CardStickerBinding implements ViewBinding {
  @NonNull
  private final SquareImageView rootView;

  @NonNull
  public final SquareImageView imgSticker;

  private CardStickerBinding(@NonNull SquareImageView rootView, @NonNull SquareImageView imgSticker) {
    this.rootView = rootView;
    this.imgSticker = imgSticker;
  }

  @Override
  @NonNull
  public SquareImageView getRoot() {
    return rootView;
  }

  @NonNull
  public static CardStickerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CardStickerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates unattached so bind gets the SquareImageView root itself; with attachToParent true,
    // parent must be non-null for the addView call.
    View root = inflater.inflate(R.layout.card_sticker, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CardStickerBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // Fails with a ClassCastException if the layout root is not a SquareImageView; the same
    // reference then fills both fields.
    SquareImageView imgSticker = (SquareImageView) rootView;

    return new CardStickerBinding((SquareImageView) rootView, imgSticker);
  }
}
