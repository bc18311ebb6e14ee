/*
 * Wraps a layout whose root is a media3 PlayerView with no named children, so binding only checks
 * the root for null and casts it.
 */
package app.iso.gk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.ui.PlayerView;
import androidx.viewbinding.ViewBinding;

import app.iso.gk.R;

public final class PipCompositionPlayerBinding implements ViewBinding {
  @NonNull
  private final PlayerView rootView;

  private PipCompositionPlayerBinding(@NonNull PlayerView rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public PlayerView getRoot() {
    return rootView;
  }

  @NonNull
  public static PipCompositionPlayerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PipCompositionPlayerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the PlayerView itself, not parent, reaches bind.
    View root = inflater.inflate(R.layout.pip_composition_player, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PipCompositionPlayerBinding bind(@NonNull View rootView) {
    // The only check made, since there are no child lookups to reject a null root; the cast below
    // throws ClassCastException if the root is not a PlayerView.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new PipCompositionPlayerBinding((PlayerView) rootView);
  }
}
