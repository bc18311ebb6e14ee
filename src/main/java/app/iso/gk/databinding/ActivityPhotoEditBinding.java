/*
 * Gives typed references to the views of the activity_photo_edit layout so callers reach them
 * without repeated lookups. Either inflate overload inflates that layout and hands the result to
 * bind. bind finds each required child by id in a fixed order, wraps the two included sub-layouts
 * in their own binding objects and builds the instance through the private constructor. All fields
 * are final and set once, so a binding reflects only the view tree it was bound to. A missing
 * child makes bind throw rather than return a partly filled binding.
 */
package app.iso.gk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.compose.ui.platform.ComposeView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.iso.gk.R;
import app.iso.gk.utils.SelectionActionScrollView;

import com.airbnb.lottie.LottieAnimationView;

import ja.burhanrashid52.photoeditor.PhotoEditorView;

public final class ActivityPhotoEditBinding implements ViewBinding {
  /**
   * The layout's root; bind casts the passed view to FrameLayout, so a root of any other type
   * fails there with ClassCastException.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LottieAnimationView animDoneWallpaper;

  @NonNull
  public final LottieAnimationView animSettingWallpaper;

  /**
   * Not a raw View: bind passes the view found under bottomSheet to LayoutFiltersBinding.bind and
   * stores the binding it returns.
   */
  @NonNull
  public final LayoutFiltersBinding bottomSheet;

  @NonNull
  public final ComposeView layoutButtonsTop;

  @NonNull
  public final LayoutProcessingBinding layoutProcessing;

  @NonNull
  public final PhotoEditorView photoEditorView;

  @NonNull
  public final SelectionActionScrollView photoTools;

  @NonNull
  public final CoordinatorLayout photoWorkspace;

  @NonNull
  public final ComposeView videoEditorTools;

  /**
   * Only bind calls this, and only after every lookup has succeeded, so no argument arrives null.
   */
  private ActivityPhotoEditBinding(@NonNull FrameLayout rootView,
      @NonNull LottieAnimationView animDoneWallpaper,
      @NonNull LottieAnimationView animSettingWallpaper, @NonNull LayoutFiltersBinding bottomSheet,
      @NonNull ComposeView layoutButtonsTop, @NonNull LayoutProcessingBinding layoutProcessing,
      @NonNull PhotoEditorView photoEditorView, @NonNull SelectionActionScrollView photoTools,
      @NonNull CoordinatorLayout photoWorkspace, @NonNull ComposeView videoEditorTools) {
    this.rootView = rootView;
    this.animDoneWallpaper = animDoneWallpaper;
    this.animSettingWallpaper = animSettingWallpaper;
    this.bottomSheet = bottomSheet;
    this.layoutButtonsTop = layoutButtonsTop;
    this.layoutProcessing = layoutProcessing;
    this.photoEditorView = photoEditorView;
    this.photoTools = photoTools;
    this.photoWorkspace = photoWorkspace;
    this.videoEditorTools = videoEditorTools;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPhotoEditBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPhotoEditBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attach false even when attachToParent is true, because inflating with attach
    // true would return the parent instead of the layout's root. A non-null parent here still lets
    // the inflater build layout params for the root.
    View root = inflater.inflate(R.layout.activity_photo_edit, parent, false);
    if (attachToParent) {
      // attachToParent true requires a non-null parent, since addView is called on it directly.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPhotoEditBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id for the error below.
    int id;
    missingId: {
      id = R.id.animDoneWallpaper;
      // Lookups run in this order, so when several views are missing the error names the first
      // reached; with animDoneWallpaper and photoTools both absent, it names animDoneWallpaper.
      LottieAnimationView animDoneWallpaper = ViewBindings.findChildViewById(rootView, id);
      if (animDoneWallpaper == null) {
        break missingId;
      }

      id = R.id.animSettingWallpaper;
      LottieAnimationView animSettingWallpaper = ViewBindings.findChildViewById(rootView, id);
      if (animSettingWallpaper == null) {
        break missingId;
      }

      id = R.id.bottomSheet;
      View bottomSheet = ViewBindings.findChildViewById(rootView, id);
      if (bottomSheet == null) {
        break missingId;
      }
      // Runs only after the null check above; if this nested bind throws, none of the lookups
      // below are reached.
      LayoutFiltersBinding bottomSheetBinding = LayoutFiltersBinding.bind(bottomSheet);

      id = R.id.layoutButtonsTop;
      ComposeView layoutButtonsTop = ViewBindings.findChildViewById(rootView, id);
      if (layoutButtonsTop == null) {
        break missingId;
      }

      id = R.id.layoutProcessing;
      View layoutProcessing = ViewBindings.findChildViewById(rootView, id);
      if (layoutProcessing == null) {
        break missingId;
      }
      LayoutProcessingBinding layoutProcessingBinding = LayoutProcessingBinding.bind(layoutProcessing);

      id = R.id.photoEditorView;
      PhotoEditorView photoEditorView = ViewBindings.findChildViewById(rootView, id);
      if (photoEditorView == null) {
        break missingId;
      }

      id = R.id.photoTools;
      SelectionActionScrollView photoTools = ViewBindings.findChildViewById(rootView, id);
      if (photoTools == null) {
        break missingId;
      }

      id = R.id.photoWorkspace;
      CoordinatorLayout photoWorkspace = ViewBindings.findChildViewById(rootView, id);
      if (photoWorkspace == null) {
        break missingId;
      }

      id = R.id.videoEditorTools;
      ComposeView videoEditorTools = ViewBindings.findChildViewById(rootView, id);
      if (videoEditorTools == null) {
        break missingId;
      }

      // Reached only when all nine lookups returned non-null views.
      return new ActivityPhotoEditBinding((FrameLayout) rootView, animDoneWallpaper,
          animSettingWallpaper, bottomSheetBinding, layoutButtonsTop, layoutProcessingBinding,
          photoEditorView, photoTools, photoWorkspace, videoEditorTools);
    }
    // id still holds the value set just before the failed lookup, and getResourceName turns it
    // into a readable name of the form package:id/name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
