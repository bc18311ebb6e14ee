/*
 * Inflates or wraps the dialog_text_video layout and exposes thirteen of its views as typed
 * fields: a set of buttons, a toggle group, a horizontal scroll container, a toolbar layout and a
 * text input. Both inflate overloads end in bind, which checks the ids one by one in alphabetical
 * order and throws naming the first id not found. Otherwise it builds the binding around the root
 * RelativeLayout.
 */
package app.iso.gk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.iso.gk.R;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.textfield.TextInputEditText;

/**
 * Every view field is final and set once by the private constructor, which only bind calls.
 */
public final class DialogTextVideoBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final MaterialButton btnAddText;

  @NonNull
  public final Button btnBottomCenter;

  @NonNull
  public final Button btnBottomLeft;

  @NonNull
  public final Button btnBottomRight;

  @NonNull
  public final Button btnCenter;

  /**
   * Declared as ImageButton, unlike the Button and MaterialButton fields; a different widget under
   * this id makes bind throw ClassCastException.
   */
  @NonNull
  public final ImageButton btnFinish;

  @NonNull
  public final Button btnTopCenter;

  @NonNull
  public final Button btnTopLeft;

  @NonNull
  public final Button btnTopRight;

  @NonNull
  public final HorizontalScrollView layoutPosition;

  @NonNull
  public final MaterialButtonToggleGroup toggleTextPosition;

  /**
   * A RelativeLayout found by the id toolbar, separate from the root RelativeLayout held in
   * rootView.
   */
  @NonNull
  public final RelativeLayout toolbar;

  @NonNull
  public final TextInputEditText txtVideo;

  private DialogTextVideoBinding(@NonNull RelativeLayout rootView,
      @NonNull MaterialButton btnAddText, @NonNull Button btnBottomCenter,
      @NonNull Button btnBottomLeft, @NonNull Button btnBottomRight, @NonNull Button btnCenter,
      @NonNull ImageButton btnFinish, @NonNull Button btnTopCenter, @NonNull Button btnTopLeft,
      @NonNull Button btnTopRight, @NonNull HorizontalScrollView layoutPosition,
      @NonNull MaterialButtonToggleGroup toggleTextPosition, @NonNull RelativeLayout toolbar,
      @NonNull TextInputEditText txtVideo) {
    this.rootView = rootView;
    this.btnAddText = btnAddText;
    this.btnBottomCenter = btnBottomCenter;
    this.btnBottomLeft = btnBottomLeft;
    this.btnBottomRight = btnBottomRight;
    this.btnCenter = btnCenter;
    this.btnFinish = btnFinish;
    this.btnTopCenter = btnTopCenter;
    this.btnTopLeft = btnTopLeft;
    this.btnTopRight = btnTopRight;
    this.layoutPosition = layoutPosition;
    this.toggleTextPosition = toggleTextPosition;
    this.toolbar = toolbar;
    this.txtVideo = txtVideo;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogTextVideoBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent and no attach, the root gets no layout params from a container and the
    // caller decides where it goes.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogTextVideoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation uses the parent only for layout params. Attaching happens just after, through
    // addView, so a true flag needs a non-null parent.
    View root = inflater.inflate(R.layout.dialog_text_video, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogTextVideoBinding bind(@NonNull View rootView) {
    // id holds each id before its lookup, so the code after the block knows which one failed. If
    // btnFinish is missing, the five lookups before it pass, id is R.id.btnFinish at the break,
    // and btnTopCenter onward are never searched.
    int id;
    missingId: {
      id = R.id.btnAddText;
      MaterialButton btnAddText = ViewBindings.findChildViewById(rootView, id);
      if (btnAddText == null) {
        break missingId;
      }

      id = R.id.btnBottomCenter;
      Button btnBottomCenter = ViewBindings.findChildViewById(rootView, id);
      if (btnBottomCenter == null) {
        break missingId;
      }

      id = R.id.btnBottomLeft;
      Button btnBottomLeft = ViewBindings.findChildViewById(rootView, id);
      if (btnBottomLeft == null) {
        break missingId;
      }

      id = R.id.btnBottomRight;
      Button btnBottomRight = ViewBindings.findChildViewById(rootView, id);
      if (btnBottomRight == null) {
        break missingId;
      }

      id = R.id.btnCenter;
      Button btnCenter = ViewBindings.findChildViewById(rootView, id);
      if (btnCenter == null) {
        break missingId;
      }

      id = R.id.btnFinish;
      ImageButton btnFinish = ViewBindings.findChildViewById(rootView, id);
      if (btnFinish == null) {
        break missingId;
      }

      id = R.id.btnTopCenter;
      Button btnTopCenter = ViewBindings.findChildViewById(rootView, id);
      if (btnTopCenter == null) {
        break missingId;
      }

      id = R.id.btnTopLeft;
      Button btnTopLeft = ViewBindings.findChildViewById(rootView, id);
      if (btnTopLeft == null) {
        break missingId;
      }

      id = R.id.btnTopRight;
      Button btnTopRight = ViewBindings.findChildViewById(rootView, id);
      if (btnTopRight == null) {
        break missingId;
      }

      id = R.id.layoutPosition;
      HorizontalScrollView layoutPosition = ViewBindings.findChildViewById(rootView, id);
      if (layoutPosition == null) {
        break missingId;
      }

      id = R.id.toggleTextPosition;
      // The result type is inferred from the variable, as in the other lookups, so a view of
      // another class under this id throws instead of giving null.
      MaterialButtonToggleGroup toggleTextPosition = ViewBindings.findChildViewById(rootView, id);
      if (toggleTextPosition == null) {
        break missingId;
      }

      id = R.id.toolbar;
      RelativeLayout toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.txtVideo;
      TextInputEditText txtVideo = ViewBindings.findChildViewById(rootView, id);
      if (txtVideo == null) {
        break missingId;
      }

      // Reached only after all thirteen lookups succeed; the root must be a RelativeLayout or the
      // cast throws.
      return new DialogTextVideoBinding((RelativeLayout) rootView, btnAddText, btnBottomCenter,
          btnBottomLeft, btnBottomRight, btnCenter, btnFinish, btnTopCenter, btnTopLeft,
          btnTopRight, layoutPosition, toggleTextPosition, toolbar, txtVideo);
    }
    // The int id becomes its package:type/entry resource name, so the exception message is
    // readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
