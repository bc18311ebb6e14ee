/*
 * Binds layout_img_album_grid, whose root is a FrameLayout, to fields for its play button and
 * thumbnail image. inflate expands the resource and hands the root to bind. bind checks play
 * first, then thumbnail, and passes both with the root to the private constructor. A binding built
 * this way holds final references into one inflated tree.
 */
package app.iso.gk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.iso.gk.R;

public final class LayoutImgAlbumGridBinding implements ViewBinding {
      @NonNull
      private final FrameLayout rootView;

      @NonNull
      public final ImageButton play;

      @NonNull
      public final ImageView thumbnail;

      private LayoutImgAlbumGridBinding(@NonNull FrameLayout rootView, @NonNull ImageButton play,
                                        @NonNull ImageView thumbnail) {
            this.rootView = rootView;
            this.play = play;
            this.thumbnail = thumbnail;
      }

      @Override
      @NonNull
      public FrameLayout getRoot() {
            return rootView;
      }

      @NonNull
      public static LayoutImgAlbumGridBinding inflate(@NonNull LayoutInflater inflater) {
            // The one-argument form inflates with no parent, so the root comes back unattached and
            // without container layout params.
            return inflate(inflater, null, false);
      }

      @NonNull
      public static LayoutImgAlbumGridBinding inflate(@NonNull LayoutInflater inflater,
                                                      @Nullable ViewGroup parent, boolean attachToParent) {
            // With attachToRoot false, inflate returns the layout's own FrameLayout root rather
            // than the parent, which is what bind casts. Attaching is done separately below.
            View root = inflater.inflate(R.layout.layout_img_album_grid, parent, false);
            if (attachToParent) {
                  // A true attachToParent requires a non-null parent.
                  parent.addView(root);
            }
            return bind(root);
      }

      @NonNull
      public static LayoutImgAlbumGridBinding bind(@NonNull View rootView) {
            // Each required child is looked up in turn; a missing one breaks out to the error below.
            int id;
            missingId: {
                  id = R.id.play;
                  ImageButton play = ViewBindings.findChildViewById(rootView, id);
                  if (play == null) {
                        break missingId;
                  }

                  id = R.id.thumbnail;
                  ImageView thumbnail = ViewBindings.findChildViewById(rootView, id);
                  if (thumbnail == null) {
                        break missingId;
                  }

                  return new LayoutImgAlbumGridBinding((FrameLayout) rootView, play, thumbnail);
            }
            // The break happens at the first failure, so if both children are absent, id is still
            // R.id.play and only play is reported.
            String missingId = rootView.getResources().getResourceName(id);
            throw new NullPointerException("Missing required view with ID: ".concat(missingId));
      }
}
