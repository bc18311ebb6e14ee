/*
 * Provides typed access to the main activity layout. inflate builds the layout and hands its root
 * to bind. bind finds the floating music shortcut, the navigation host container and the bottom
 * navigation bar by id, then wraps them together with the root. It stops at the first id it cannot
 * find and throws a NullPointerException naming that resource, so a layout missing any of the
 * three views fails at once.
 */
package app.iso.gk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.iso.gk.R;
import app.iso.gk.ui.mainnavigation.GalleryBottomNavigationView;

/**
 * Holds the views of R.layout.activity_main. Every field is set once, by bind, and none is ever
 * null.
 */
public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final FrameLayout floatingMusicShortcut;

  @NonNull
  public final FragmentContainerView mainNavHostFragment;

  @NonNull
  public final GalleryBottomNavigationView navView;

  private ActivityMainBinding(@NonNull RelativeLayout rootView,
      @NonNull FrameLayout floatingMusicShortcut,
      @NonNull FragmentContainerView mainNavHostFragment,
      @NonNull GalleryBottomNavigationView navView) {
    this.rootView = rootView;
    this.floatingMusicShortcut = floatingMusicShortcut;
    this.mainNavHostFragment = mainNavHostFragment;
    this.navView = navView;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated with attachToParent false so bind gets the layout's own root; it is added to the
    // parent below only when asked, which then needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    int id;
    // Labeled block: each failed lookup breaks out while id still holds the missing view's id,
    // which the code after the block turns into a resource name for the error.
    missingId: {
      id = R.id.floatingMusicShortcut;
      FrameLayout floatingMusicShortcut = ViewBindings.findChildViewById(rootView, id);
      if (floatingMusicShortcut == null) {
        break missingId;
      }

      id = R.id.main_nav_host_fragment;
      FragmentContainerView mainNavHostFragment = ViewBindings.findChildViewById(rootView, id);
      if (mainNavHostFragment == null) {
        break missingId;
      }

      id = R.id.nav_view;
      GalleryBottomNavigationView navView = ViewBindings.findChildViewById(rootView, id);
      if (navView == null) {
        break missingId;
      }

      // The cast expects the layout root to be a RelativeLayout; any other root type throws
      // ClassCastException.
      return new ActivityMainBinding((RelativeLayout) rootView, floatingMusicShortcut,
          mainNavHostFragment, navView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
