/*
 * Binds layout_library, a CoordinatorLayout, to 24 typed child fields. These cover an app bar and
 * toolbar, header rows of images, text views and buttons, two search views, a swipe-refresh
 * container, a recycler view with a fast-scroll view, and an included no-data layout. inflate
 * expands the resource and passes its root to bind. bind looks each child up by id in a fixed
 * order and stops at the first absent one, throwing with that id's resource name. The private
 * constructor runs only when every lookup succeeds, so a binding built through bind has no null
 * field.
 */
package app.iso.gk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.iso.gk.R;
import app.iso.gk.ui.custom.MediaFastScrollView;
import app.iso.gk.ui.custom.RecyclerViewScale;
import app.iso.gk.utils.BackAwareSearchView;
import app.iso.gk.utils.GalleryHeaderLayout;
import app.iso.gk.utils.HeaderActionsRow;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;

public final class LayoutLibraryBinding implements ViewBinding {
    @NonNull
    private final CoordinatorLayout rootView;

    @NonNull
    public final AppBarLayout appBar;

    @NonNull
    public final ImageButton btnEmptyRecycleBin;

    @NonNull
    public final MaterialButton btnMediaAccess;

    @NonNull
    public final ImageButton btnMenu;

    @NonNull
    public final ImageButton btnSearch;

    @NonNull
    public final GalleryHeaderLayout collapsingToolbar;

    /**
     * headerSearchView and searchView share the BackAwareSearchView type but are separate views
     * found under different ids. Neither field refers to the other's view.
     */
    @NonNull
    public final BackAwareSearchView headerSearchView;

    @NonNull
    public final ImageView imgHeaderMusic;

    @NonNull
    public final ImageView imgHeaderPhoto;

    @NonNull
    public final ImageView imgHeaderVideo;

    @NonNull
    public final LinearLayout layoutHeaderMediaCounts;

    @NonNull
    public final LinearLayout layoutHeaderMusic;

    @NonNull
    public final LinearLayout layoutHeaderPhotos;

    @NonNull
    public final HeaderActionsRow layoutHeaderSearch;

    @NonNull
    public final LinearLayout layoutHeaderVideos;

    /**
     * Unlike the other fields, this is a nested binding rather than a view. Its root is the
     * included view found under R.id.layoutNoData, and it exposes icon and txtNoData through its
     * own fields.
     */
    @NonNull
    public final LayoutNoDataBinding layoutNoData;

    @NonNull
    public final MediaFastScrollView mediaFastScroll;

    @NonNull
    public final RecyclerViewScale recyclerView;

    @NonNull
    public final BackAwareSearchView searchView;

    @NonNull
    public final SwipeRefreshLayout swipeRefresh;

    @NonNull
    public final MaterialToolbar toolbar;

    @NonNull
    public final TextView txtHeaderMusicCount;

    @NonNull
    public final TextView txtHeaderPhotoCount;

    @NonNull
    public final TextView txtHeaderVideoCount;

    /**
     * Parameters come in the order bind finds the views, which is alphabetical by id name. Several
     * share a type (three ImageButton, three ImageView, four LinearLayout, three TextView), so
     * swapping two of them still compiles but stores the wrong view in a field.
     */
    private LayoutLibraryBinding(@NonNull CoordinatorLayout rootView, @NonNull AppBarLayout appBar,
            @NonNull ImageButton btnEmptyRecycleBin, @NonNull MaterialButton btnMediaAccess,
            @NonNull ImageButton btnMenu, @NonNull ImageButton btnSearch,
            @NonNull GalleryHeaderLayout collapsingToolbar,
            @NonNull BackAwareSearchView headerSearchView, @NonNull ImageView imgHeaderMusic,
            @NonNull ImageView imgHeaderPhoto, @NonNull ImageView imgHeaderVideo,
            @NonNull LinearLayout layoutHeaderMediaCounts,
            @NonNull LinearLayout layoutHeaderMusic, @NonNull LinearLayout layoutHeaderPhotos,
            @NonNull HeaderActionsRow layoutHeaderSearch, @NonNull LinearLayout layoutHeaderVideos,
            @NonNull LayoutNoDataBinding layoutNoData, @NonNull MediaFastScrollView mediaFastScroll,
            @NonNull RecyclerViewScale recyclerView, @NonNull BackAwareSearchView searchView,
            @NonNull SwipeRefreshLayout swipeRefresh, @NonNull MaterialToolbar toolbar,
            @NonNull TextView txtHeaderMusicCount, @NonNull TextView txtHeaderPhotoCount,
            @NonNull TextView txtHeaderVideoCount) {
        this.rootView = rootView;
        this.appBar = appBar;
        this.btnEmptyRecycleBin = btnEmptyRecycleBin;
        this.btnMediaAccess = btnMediaAccess;
        this.btnMenu = btnMenu;
        this.btnSearch = btnSearch;
        this.collapsingToolbar = collapsingToolbar;
        this.headerSearchView = headerSearchView;
        this.imgHeaderMusic = imgHeaderMusic;
        this.imgHeaderPhoto = imgHeaderPhoto;
        this.imgHeaderVideo = imgHeaderVideo;
        this.layoutHeaderMediaCounts = layoutHeaderMediaCounts;
        this.layoutHeaderMusic = layoutHeaderMusic;
        this.layoutHeaderPhotos = layoutHeaderPhotos;
        this.layoutHeaderSearch = layoutHeaderSearch;
        this.layoutHeaderVideos = layoutHeaderVideos;
        this.layoutNoData = layoutNoData;
        this.mediaFastScroll = mediaFastScroll;
        this.recyclerView = recyclerView;
        this.searchView = searchView;
        this.swipeRefresh = swipeRefresh;
        this.toolbar = toolbar;
        this.txtHeaderMusicCount = txtHeaderMusicCount;
        this.txtHeaderPhotoCount = txtHeaderPhotoCount;
        this.txtHeaderVideoCount = txtHeaderVideoCount;
    }

    @Override
    @NonNull
    public CoordinatorLayout getRoot() {
        // Returns the CoordinatorLayout itself; the cast in bind is what guarantees this type.
        return rootView;
    }

    @NonNull
    public static LayoutLibraryBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflating with no parent leaves the root detached and without container layout params.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static LayoutLibraryBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot is false so that inflate returns the layout's own root. Passing true would
        // make it return the parent, and bind would then cast and search the wrong tree.
        View root = inflater.inflate(R.layout.layout_library, parent, false);
        if (attachToParent) {
            // attachToParent true needs a non-null parent, because addView is called on it.
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static LayoutLibraryBinding bind(@NonNull View rootView) {
        // Each required child is looked up in turn; a missing one breaks out to the error below.
        int id;
        missingId: {
            // Lookups run in alphabetical order of id name, and this order decides which id is
            // reported when several views are missing. For example, with both btnMenu and toolbar
            // absent, the loop breaks at btnMenu and the error names it.
            id = R.id.appBar;
            AppBarLayout appBar = ViewBindings.findChildViewById(rootView, id);
            if (appBar == null) {
                break missingId;
            }

            id = R.id.btnEmptyRecycleBin;
            ImageButton btnEmptyRecycleBin = ViewBindings.findChildViewById(rootView, id);
            if (btnEmptyRecycleBin == null) {
                break missingId;
            }

            id = R.id.btnMediaAccess;
            MaterialButton btnMediaAccess = ViewBindings.findChildViewById(rootView, id);
            if (btnMediaAccess == null) {
                break missingId;
            }

            id = R.id.btnMenu;
            ImageButton btnMenu = ViewBindings.findChildViewById(rootView, id);
            if (btnMenu == null) {
                break missingId;
            }

            id = R.id.btnSearch;
            ImageButton btnSearch = ViewBindings.findChildViewById(rootView, id);
            if (btnSearch == null) {
                break missingId;
            }

            id = R.id.collapsingToolbar;
            // findChildViewById casts to the declared type at assignment. A view of another class
            // under this id throws ClassCastException here instead of being reported as missing;
            // the same holds for every typed lookup in this method.
            GalleryHeaderLayout collapsingToolbar = ViewBindings.findChildViewById(rootView, id);
            if (collapsingToolbar == null) {
                break missingId;
            }

            id = R.id.headerSearchView;
            BackAwareSearchView headerSearchView = ViewBindings.findChildViewById(rootView, id);
            if (headerSearchView == null) {
                break missingId;
            }

            id = R.id.imgHeaderMusic;
            ImageView imgHeaderMusic = ViewBindings.findChildViewById(rootView, id);
            if (imgHeaderMusic == null) {
                break missingId;
            }

            id = R.id.imgHeaderPhoto;
            ImageView imgHeaderPhoto = ViewBindings.findChildViewById(rootView, id);
            if (imgHeaderPhoto == null) {
                break missingId;
            }

            id = R.id.imgHeaderVideo;
            ImageView imgHeaderVideo = ViewBindings.findChildViewById(rootView, id);
            if (imgHeaderVideo == null) {
                break missingId;
            }

            id = R.id.layoutHeaderMediaCounts;
            LinearLayout layoutHeaderMediaCounts = ViewBindings.findChildViewById(rootView, id);
            if (layoutHeaderMediaCounts == null) {
                break missingId;
            }

            id = R.id.layoutHeaderMusic;
            LinearLayout layoutHeaderMusic = ViewBindings.findChildViewById(rootView, id);
            if (layoutHeaderMusic == null) {
                break missingId;
            }

            id = R.id.layoutHeaderPhotos;
            LinearLayout layoutHeaderPhotos = ViewBindings.findChildViewById(rootView, id);
            if (layoutHeaderPhotos == null) {
                break missingId;
            }

            id = R.id.layoutHeaderSearch;
            HeaderActionsRow layoutHeaderSearch = ViewBindings.findChildViewById(rootView, id);
            if (layoutHeaderSearch == null) {
                break missingId;
            }

            id = R.id.layoutHeaderVideos;
            LinearLayout layoutHeaderVideos = ViewBindings.findChildViewById(rootView, id);
            if (layoutHeaderVideos == null) {
                break missingId;
            }

            id = R.id.layoutNoData;
            // Taken as a plain View because it is not stored directly but handed to
            // LayoutNoDataBinding.bind below.
            View layoutNoData = ViewBindings.findChildViewById(rootView, id);
            if (layoutNoData == null) {
                break missingId;
            }
            // The nested bind runs before the remaining lookups. It casts the included root to
            // LinearLayout and throws its own exception if icon or txtNoData is absent inside it,
            // so such a failure surfaces before mediaFastScroll and later ids are checked.
            LayoutNoDataBinding binding = LayoutNoDataBinding.bind(layoutNoData);

            id = R.id.mediaFastScroll;
            MediaFastScrollView mediaFastScroll = ViewBindings.findChildViewById(rootView, id);
            if (mediaFastScroll == null) {
                break missingId;
            }

            id = R.id.recyclerView;
            // recyclerView is found by id like the other children; its RecyclerViewScale type is
            // enforced only by the cast at assignment.
            RecyclerViewScale recyclerView = ViewBindings.findChildViewById(rootView, id);
            if (recyclerView == null) {
                break missingId;
            }

            id = R.id.searchView;
            BackAwareSearchView searchView = ViewBindings.findChildViewById(rootView, id);
            if (searchView == null) {
                break missingId;
            }

            id = R.id.swipeRefresh;
            SwipeRefreshLayout swipeRefresh = ViewBindings.findChildViewById(rootView, id);
            if (swipeRefresh == null) {
                break missingId;
            }

            id = R.id.toolbar;
            MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
            if (toolbar == null) {
                break missingId;
            }

            id = R.id.txtHeaderMusicCount;
            TextView txtHeaderMusicCount = ViewBindings.findChildViewById(rootView, id);
            if (txtHeaderMusicCount == null) {
                break missingId;
            }

            id = R.id.txtHeaderPhotoCount;
            TextView txtHeaderPhotoCount = ViewBindings.findChildViewById(rootView, id);
            if (txtHeaderPhotoCount == null) {
                break missingId;
            }

            id = R.id.txtHeaderVideoCount;
            TextView txtHeaderVideoCount = ViewBindings.findChildViewById(rootView, id);
            if (txtHeaderVideoCount == null) {
                break missingId;
            }

            // Reached only after all 23 direct lookups and the nested bind succeed. The root cast
            // throws ClassCastException if the root is not a CoordinatorLayout. The nested
            // binding, not the found view, fills the layoutNoData field.
            return new LayoutLibraryBinding((CoordinatorLayout) rootView, appBar,
                    btnEmptyRecycleBin, btnMediaAccess, btnMenu, btnSearch, collapsingToolbar,
                    headerSearchView, imgHeaderMusic, imgHeaderPhoto, imgHeaderVideo,
                    layoutHeaderMediaCounts, layoutHeaderMusic, layoutHeaderPhotos,
                    layoutHeaderSearch, layoutHeaderVideos, binding, mediaFastScroll, recyclerView,
                    searchView, swipeRefresh, toolbar, txtHeaderMusicCount, txtHeaderPhotoCount,
                    txtHeaderVideoCount);
        }
        // id holds the first failing id, and getResourceName turns it into "package:type/entry"
        // form for the message. Failures inside the nested no-data bind never reach this line,
        // because they throw from LayoutNoDataBinding instead.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
