/*
 * Binds the emoji card, a layout made of a single TextView. Because the root is the only view,
 * bind does no id lookup and simply reuses the root as txtEmoji.
 */
package app.iso.gk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import app.iso.gk.R;

public final class CardEmojiBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  /**
   * This is the same object as rootView, so changes made through either reference affect the one
   * view.
   */
  @NonNull
  public final TextView txtEmoji;

  private CardEmojiBinding(@NonNull TextView rootView, @NonNull TextView txtEmoji) {
    this.rootView = rootView;
    this.txtEmoji = txtEmoji;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static CardEmojiBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CardEmojiBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.card_emoji, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CardEmojiBinding bind(@NonNull View rootView) {
    // Without a child lookup, this explicit check is the only guard against a null argument, and
    // it reports the parameter name.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The cast throws ClassCastException if the view passed in is not a TextView.
    TextView txtEmoji = (TextView) rootView;

    return new CardEmojiBinding((TextView) rootView, txtEmoji);
  }
}
