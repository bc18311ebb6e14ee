/*
 * Binds the three buttons of the bottom_sheet_set_wallpaper_image layout under a LinearLayout
 * root. inflate inflates that layout and hands it to bind. bind finds the buttons by id in the
 * order btnHome, btnHomeLock, btnLock and throws, naming the first one missing, before any binding
 * is built.
 */
package app.iso.gk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.iso.gk.R;

public final class BottomSheetSetWallpaperImageBinding implements ViewBinding {
  /**
   * bind casts the passed view to LinearLayout, so a root of another type fails there with
   * ClassCastException.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton btnHome;

  @NonNull
  public final ImageButton btnHomeLock;

  @NonNull
  public final ImageButton btnLock;

  private BottomSheetSetWallpaperImageBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton btnHome, @NonNull ImageButton btnHomeLock,
      @NonNull ImageButton btnLock) {
    this.rootView = rootView;
    this.btnHome = btnHome;
    this.btnHomeLock = btnHomeLock;
    this.btnLock = btnLock;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BottomSheetSetWallpaperImageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BottomSheetSetWallpaperImageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is always false here, because attach true would make inflate return the parent; a
    // given parent still supplies the root's layout params.
    View root = inflater.inflate(R.layout.bottom_sheet_set_wallpaper_image, parent, false);
    if (attachToParent) {
      // attachToParent true requires a non-null parent, since addView is called on it directly.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BottomSheetSetWallpaperImageBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id for the error below.
    int id;
    missingId: {
      id = R.id.btnHome;
      ImageButton btnHome = ViewBindings.findChildViewById(rootView, id);
      if (btnHome == null) {
        break missingId;
      }

      id = R.id.btnHomeLock;
      ImageButton btnHomeLock = ViewBindings.findChildViewById(rootView, id);
      if (btnHomeLock == null) {
        break missingId;
      }

      id = R.id.btnLock;
      ImageButton btnLock = ViewBindings.findChildViewById(rootView, id);
      if (btnLock == null) {
        break missingId;
      }

      // Reached only when all three buttons were found.
      return new BottomSheetSetWallpaperImageBinding((LinearLayout) rootView, btnHome, btnHomeLock,
          btnLock);
    }
    // id holds the last id tried; if btnHomeLock is missing, id is R.id.btnHomeLock and btnLock is
    // never looked up.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
