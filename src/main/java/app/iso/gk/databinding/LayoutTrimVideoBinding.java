/*
 * Binds the trim-video layout's seven children to typed fields: four Compose hosts, a frame and
 * two time labels. inflate creates the layout under an optional parent and hands its root to bind,
 * while bind alone can wrap a view inflated elsewhere. bind checks the children in a fixed order
 * and stops at the first absent one, so the error names only that id even when several children
 * are missing.
 */
package app.iso.gk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.compose.ui.platform.ComposeView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.iso.gk.R;

public final class LayoutTrimVideoBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ComposeView cutoutTimes;

  @NonNull
  public final ComposeView toggleTrimMode;

  @NonNull
  public final ComposeView trimFilmstrip;

  @NonNull
  public final FrameLayout trimFilmstripFrame;

  @NonNull
  public final ComposeView trimToolbar;

  @NonNull
  public final TextView txtEndTime;

  @NonNull
  public final TextView txtStartTime;

  private LayoutTrimVideoBinding(@NonNull LinearLayout rootView, @NonNull ComposeView cutoutTimes,
      @NonNull ComposeView toggleTrimMode, @NonNull ComposeView trimFilmstrip,
      @NonNull FrameLayout trimFilmstripFrame, @NonNull ComposeView trimToolbar,
      @NonNull TextView txtEndTime, @NonNull TextView txtStartTime) {
    this.rootView = rootView;
    this.cutoutTimes = cutoutTimes;
    this.toggleTrimMode = toggleTrimMode;
    this.trimFilmstrip = trimFilmstrip;
    this.trimFilmstripFrame = trimFilmstripFrame;
    this.trimToolbar = trimToolbar;
    this.txtEndTime = txtEndTime;
    this.txtStartTime = txtStartTime;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutTrimVideoBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no layout params from one, and the caller must attach it
    // later, for example through setContentView or addView.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutTrimVideoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent while keeping attachToRoot false lets the root's layout attributes resolve
    // against the parent and still returns the root, not the parent. A true attachToParent with a
    // null parent fails at addView.
    View root = inflater.inflate(R.layout.layout_trim_video, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutTrimVideoBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing required view.
    int id;
    missingId: {
      // id is set before each lookup so that, on break, it holds exactly the id that was not
      // found. For example, if trimFilmstrip is absent, the message names trimFilmstrip and the
      // last four lookups never run.
      id = R.id.cutoutTimes;
      ComposeView cutoutTimes = ViewBindings.findChildViewById(rootView, id);
      if (cutoutTimes == null) {
        break missingId;
      }

      id = R.id.toggleTrimMode;
      ComposeView toggleTrimMode = ViewBindings.findChildViewById(rootView, id);
      if (toggleTrimMode == null) {
        break missingId;
      }

      id = R.id.trimFilmstrip;
      ComposeView trimFilmstrip = ViewBindings.findChildViewById(rootView, id);
      if (trimFilmstrip == null) {
        break missingId;
      }

      id = R.id.trimFilmstripFrame;
      FrameLayout trimFilmstripFrame = ViewBindings.findChildViewById(rootView, id);
      if (trimFilmstripFrame == null) {
        break missingId;
      }

      id = R.id.trimToolbar;
      ComposeView trimToolbar = ViewBindings.findChildViewById(rootView, id);
      if (trimToolbar == null) {
        break missingId;
      }

      id = R.id.txtEndTime;
      TextView txtEndTime = ViewBindings.findChildViewById(rootView, id);
      if (txtEndTime == null) {
        break missingId;
      }

      id = R.id.txtStartTime;
      TextView txtStartTime = ViewBindings.findChildViewById(rootView, id);
      if (txtStartTime == null) {
        break missingId;
      }

      // Reached only when all seven lookups succeeded; the cast requires the root to be a
      // LinearLayout.
      return new LayoutTrimVideoBinding((LinearLayout) rootView, cutoutTimes, toggleTrimMode,
          trimFilmstrip, trimFilmstripFrame, trimToolbar, txtEndTime, txtStartTime);
    }
    // getResourceName turns the numeric id into its full resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
