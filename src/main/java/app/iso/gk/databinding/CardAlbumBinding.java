/*
 * Binds the album card layout to typed fields: seventeen child views plus four nested grid
 * bindings, all reachable from a LinearLayout root. Callers can build an instance by calling
 * inflate, which creates the layout and then delegates to bind, or by calling bind directly on a
 * view that already exists. bind resolves every required id before it calls the private
 * constructor, so any instance that exists has every field set to a non-null view. If an id cannot
 * be found, bind throws and names the missing resource instead of returning a partial binding.
 */
package app.iso.gk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.iso.gk.R;

import com.google.android.material.card.MaterialCardView;

public final class CardAlbumBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot, which narrows the ViewBinding return type to
   * LinearLayout so callers need no cast.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialCardView albumCover;

  @NonNull
  public final LinearLayout albumInfoPanel;

  @NonNull
  public final GridLayout albumPreviewGrid;

  @NonNull
  public final ImageButton btnExpandMedia;

  @NonNull
  public final ImageView favoriteBadge;

  @NonNull
  public final ImageView iconPhotoCount;

  @NonNull
  public final ImageView iconVideoCount;

  /**
   * Unlike the other fields, layout1 to layout4 each hold a LayoutImgAlbumGridBinding wrapping an
   * included sub-layout, so their inner views are reached as layout1.someField rather than by a
   * second lookup.
   */
  @NonNull
  public final LayoutImgAlbumGridBinding layout1;

  @NonNull
  public final LayoutImgAlbumGridBinding layout2;

  @NonNull
  public final LayoutImgAlbumGridBinding layout3;

  @NonNull
  public final LayoutImgAlbumGridBinding layout4;

  @NonNull
  public final LinearLayout layoutAlbumCounts;

  @NonNull
  public final ImageButton musicAlbumPlay;

  /**
   * Declared as plain View, so callers can only use base View operations such as visibility, with
   * no widget-specific API.
   */
  @NonNull
  public final View newBadge;

  @NonNull
  public final ImageView pinBadge;

  @NonNull
  public final ImageView sdBadge;

  @NonNull
  public final ImageView selectionCircle;

  @NonNull
  public final TextView txtName;

  @NonNull
  public final TextView txtNrItems;

  @NonNull
  public final TextView txtPhotoCount;

  @NonNull
  public final TextView txtVideoCount;

  /**
   * Only stores references and does no checks of its own. Being private, it is reached only
   * through bind, and only after every lookup has succeeded.
   */
  private CardAlbumBinding(@NonNull LinearLayout rootView, @NonNull MaterialCardView albumCover,
      @NonNull LinearLayout albumInfoPanel, @NonNull GridLayout albumPreviewGrid,
      @NonNull ImageButton btnExpandMedia, @NonNull ImageView favoriteBadge,
      @NonNull ImageView iconPhotoCount, @NonNull ImageView iconVideoCount,
      @NonNull LayoutImgAlbumGridBinding layout1, @NonNull LayoutImgAlbumGridBinding layout2,
      @NonNull LayoutImgAlbumGridBinding layout3, @NonNull LayoutImgAlbumGridBinding layout4,
      @NonNull LinearLayout layoutAlbumCounts, @NonNull ImageButton musicAlbumPlay,
      @NonNull View newBadge, @NonNull ImageView pinBadge, @NonNull ImageView sdBadge,
      @NonNull ImageView selectionCircle, @NonNull TextView txtName, @NonNull TextView txtNrItems,
      @NonNull TextView txtPhotoCount, @NonNull TextView txtVideoCount) {
    this.rootView = rootView;
    this.albumCover = albumCover;
    this.albumInfoPanel = albumInfoPanel;
    this.albumPreviewGrid = albumPreviewGrid;
    this.btnExpandMedia = btnExpandMedia;
    this.favoriteBadge = favoriteBadge;
    this.iconPhotoCount = iconPhotoCount;
    this.iconVideoCount = iconVideoCount;
    this.layout1 = layout1;
    this.layout2 = layout2;
    this.layout3 = layout3;
    this.layout4 = layout4;
    this.layoutAlbumCounts = layoutAlbumCounts;
    this.musicAlbumPlay = musicAlbumPlay;
    this.newBadge = newBadge;
    this.pinBadge = pinBadge;
    this.sdBadge = sdBadge;
    this.selectionCircle = selectionCircle;
    this.txtName = txtName;
    this.txtNrItems = txtNrItems;
    this.txtPhotoCount = txtPhotoCount;
    this.txtVideoCount = txtVideoCount;
  }

  /**
   * Returns the same root object that was passed to bind, not a copy, so changes made through
   * getRoot show up in the child fields too.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Shorthand for inflating without a parent. The layout's root gets no parent-derived layout
   * params, and the caller must add it to a view hierarchy itself.
   */
  @NonNull
  public static CardAlbumBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * A parent may be passed without attaching, which gives the inflater layout params to use. When
   * attachToParent is true, parent must be non-null, because it is dereferenced to add the view.
   */
  @NonNull
  public static CardAlbumBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is passed as false on purpose: with true, LayoutInflater returns the parent
    // rather than the inflated view, and bind needs the card's own root.
    View root = inflater.inflate(R.layout.card_album, parent, false);
    // The attach step comes after inflation, so the returned binding still wraps the card root
    // even once it has been added to parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Walks the required ids in a fixed sequence and leaves the labeled block at the first null. So
   * if both pinBadge and txtName are absent, only pinBadge is reported, because its lookup comes
   * first.
   */
  @NonNull
  public static CardAlbumBinding bind(@NonNull View rootView) {
    // id is declared outside the labeled block and updated before each lookup, so after a break it
    // still holds the id that failed, ready for the error message.
    int id;
    missingId: {
      id = R.id.albumCover;
      // findChildViewById returns null when no view under rootView carries this id, and that null
      // is the only trigger for leaving the block.
      MaterialCardView albumCover = ViewBindings.<MaterialCardView>findChildViewById(rootView, id);
      if (albumCover == null) {
        break missingId;
      }

      id = R.id.albumInfoPanel;
      LinearLayout albumInfoPanel = ViewBindings.<LinearLayout>findChildViewById(rootView, id);
      if (albumInfoPanel == null) {
        break missingId;
      }

      id = R.id.albumPreviewGrid;
      GridLayout albumPreviewGrid = ViewBindings.<GridLayout>findChildViewById(rootView, id);
      if (albumPreviewGrid == null) {
        break missingId;
      }

      id = R.id.btnExpandMedia;
      ImageButton btnExpandMedia = ViewBindings.<ImageButton>findChildViewById(rootView, id);
      if (btnExpandMedia == null) {
        break missingId;
      }

      id = R.id.favoriteBadge;
      ImageView favoriteBadge = ViewBindings.<ImageView>findChildViewById(rootView, id);
      if (favoriteBadge == null) {
        break missingId;
      }

      id = R.id.iconPhotoCount;
      ImageView iconPhotoCount = ViewBindings.<ImageView>findChildViewById(rootView, id);
      if (iconPhotoCount == null) {
        break missingId;
      }

      id = R.id.iconVideoCount;
      ImageView iconVideoCount = ViewBindings.<ImageView>findChildViewById(rootView, id);
      if (iconVideoCount == null) {
        break missingId;
      }

      id = R.id.layout1;
      View layout1 = ViewBindings.findChildViewById(rootView, id);
      if (layout1 == null) {
        break missingId;
      }
      // The included view is wrapped immediately, so any checks inside
      // LayoutImgAlbumGridBinding.bind run before the remaining ids here are looked up.
      LayoutImgAlbumGridBinding binding_layout1 = LayoutImgAlbumGridBinding.bind(layout1);

      id = R.id.layout2;
      View layout2 = ViewBindings.findChildViewById(rootView, id);
      if (layout2 == null) {
        break missingId;
      }
      LayoutImgAlbumGridBinding binding_layout2 = LayoutImgAlbumGridBinding.bind(layout2);

      id = R.id.layout3;
      View layout3 = ViewBindings.findChildViewById(rootView, id);
      if (layout3 == null) {
        break missingId;
      }
      LayoutImgAlbumGridBinding binding_layout3 = LayoutImgAlbumGridBinding.bind(layout3);

      id = R.id.layout4;
      View layout4 = ViewBindings.findChildViewById(rootView, id);
      if (layout4 == null) {
        break missingId;
      }
      LayoutImgAlbumGridBinding binding_layout4 = LayoutImgAlbumGridBinding.bind(layout4);

      id = R.id.layoutAlbumCounts;
      LinearLayout layoutAlbumCounts = ViewBindings.<LinearLayout>findChildViewById(rootView, id);
      if (layoutAlbumCounts == null) {
        break missingId;
      }

      id = R.id.musicAlbumPlay;
      ImageButton musicAlbumPlay = ViewBindings.<ImageButton>findChildViewById(rootView, id);
      if (musicAlbumPlay == null) {
        break missingId;
      }

      id = R.id.newBadge;
      // No type argument here, because the field is a plain View and needs no narrower type.
      View newBadge = ViewBindings.findChildViewById(rootView, id);
      if (newBadge == null) {
        break missingId;
      }

      id = R.id.pinBadge;
      ImageView pinBadge = ViewBindings.<ImageView>findChildViewById(rootView, id);
      if (pinBadge == null) {
        break missingId;
      }

      id = R.id.sdBadge;
      ImageView sdBadge = ViewBindings.<ImageView>findChildViewById(rootView, id);
      if (sdBadge == null) {
        break missingId;
      }

      id = R.id.selectionCircle;
      ImageView selectionCircle = ViewBindings.<ImageView>findChildViewById(rootView, id);
      if (selectionCircle == null) {
        break missingId;
      }

      id = R.id.txtName;
      TextView txtName = ViewBindings.<TextView>findChildViewById(rootView, id);
      if (txtName == null) {
        break missingId;
      }

      id = R.id.txtNrItems;
      TextView txtNrItems = ViewBindings.<TextView>findChildViewById(rootView, id);
      if (txtNrItems == null) {
        break missingId;
      }

      id = R.id.txtPhotoCount;
      TextView txtPhotoCount = ViewBindings.<TextView>findChildViewById(rootView, id);
      if (txtPhotoCount == null) {
        break missingId;
      }

      id = R.id.txtVideoCount;
      TextView txtVideoCount = ViewBindings.<TextView>findChildViewById(rootView, id);
      if (txtVideoCount == null) {
        break missingId;
      }

      // The cast assumes the layout's root is a LinearLayout. Passing a view with a different root
      // type to bind throws ClassCastException here, after all the lookups have already succeeded.
      return new CardAlbumBinding((LinearLayout) rootView, albumCover, albumInfoPanel,
          albumPreviewGrid, btnExpandMedia, favoriteBadge, iconPhotoCount, iconVideoCount,
          binding_layout1, binding_layout2, binding_layout3, binding_layout4, layoutAlbumCounts,
          musicAlbumPlay, newBadge, pinBadge, sdBadge, selectionCircle, txtName, txtNrItems,
          txtPhotoCount, txtVideoCount);
    }
    // getResourceName gives the full package:type/entry name, which is easier to read in a crash
    // log than the raw integer id held in id.
    String missingId = rootView.getResources().getResourceName(id);
    // A NullPointerException is thrown for a missing view, so callers that catch it must expect
    // this type rather than an IllegalStateException.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
