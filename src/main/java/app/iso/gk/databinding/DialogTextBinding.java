/*
 * Inflates or wraps the dialog_text layout and exposes its add-text button, list and text input as
 * typed fields. bind looks up the three children in order and returns a binding around the root
 * RelativeLayout when all exist. Otherwise it throws, naming the first missing id.
 */
package app.iso.gk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.iso.gk.R;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;

public final class DialogTextBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final MaterialButton btnAddText;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final TextInputEditText txtPhoto;

  private DialogTextBinding(@NonNull RelativeLayout rootView, @NonNull MaterialButton btnAddText,
      @NonNull RecyclerView recyclerView, @NonNull TextInputEditText txtPhoto) {
    this.rootView = rootView;
    this.btnAddText = btnAddText;
    this.recyclerView = recyclerView;
    this.txtPhoto = txtPhoto;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogTextBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogTextBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params to the inflater. A true attachToParent then adds the
    // view by hand, which needs a non-null parent.
    View root = inflater.inflate(R.layout.dialog_text, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogTextBinding bind(@NonNull View rootView) {
    // id tracks the lookup underway. If txtPhoto were missing, btnAddText and recyclerView pass,
    // the break leaves id at R.id.txtPhoto, and that name ends up in the exception.
    int id;
    missingId: {
      id = R.id.btnAddText;
      MaterialButton btnAddText = ViewBindings.findChildViewById(rootView, id);
      if (btnAddText == null) {
        break missingId;
      }

      id = R.id.recyclerView;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.txtPhoto;
      TextInputEditText txtPhoto = ViewBindings.findChildViewById(rootView, id);
      if (txtPhoto == null) {
        break missingId;
      }

      // Reached only when all three lookups succeed; the RelativeLayout cast throws if the root is
      // of another type.
      return new DialogTextBinding((RelativeLayout) rootView, btnAddText, recyclerView, txtPhoto);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
