/*
 * Inflates the off_canvas_settings layout and keeps a typed reference to each of its named child
 * views, so callers can reach them without repeated lookups. Both inflate overloads build the view
 * tree and pass it to bind. bind is the only place that searches the tree for ids; the private
 * constructor only stores what bind found. bind checks the ids in a fixed order and stops at the
 * first lookup that returns null, then throws a NullPointerException naming that resource, so a
 * returned binding never holds a null child field. The root is cast to LinearLayout, so the
 * layout's top element must be that class or a subclass.
 */
package app.iso.gk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.iso.gk.R;

/**
 * Every field is final and assigned once by the constructor, so a binding always points at the
 * views of the one tree it was built from; a second inflate gives a separate tree and a separate
 * binding.
 */
public final class OffCanvasSettingsBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot, which narrows the ViewBinding return type to
   * LinearLayout so callers need no cast.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout applyAllAlbums;

  /**
   * The four btnApply FrameLayouts are found by id like every other child; nothing in this class
   * attaches listeners or state to any view, that is left to whoever holds the binding.
   */
  @NonNull
  public final FrameLayout btnApplyColumnCount;

  @NonNull
  public final FrameLayout btnApplyPreviewCount;

  @NonNull
  public final FrameLayout btnApplySorting;

  @NonNull
  public final FrameLayout btnApplyViewType;

  @NonNull
  public final ImageButton btnCloseSettings;

  @NonNull
  public final TextView btnCollections;

  @NonNull
  public final LinearLayout btnColumnCount;

  @NonNull
  public final TextView btnDeleteCache;

  /**
   * Typed as ImageButton, so the element under this id in the layout must be an ImageButton or a
   * subclass, or bind fails at this lookup.
   */
  @NonNull
  public final ImageButton btnDuplicateFolder;

  @NonNull
  public final LinearLayout btnLanguage;

  @NonNull
  public final LinearLayout btnPreviewCount;

  @NonNull
  public final LinearLayout btnSdCardAccess;

  @NonNull
  public final LinearLayout btnSettings;

  @NonNull
  public final LinearLayout btnSorting;

  @NonNull
  public final LinearLayout btnTheme;

  /**
   * Typed as AppCompatButton rather than Button, so the XML element under this id must be that
   * class or a subclass of it.
   */
  @NonNull
  public final AppCompatButton btnTransferProgress;

  @NonNull
  public final LinearLayout btnViewType;

  @NonNull
  public final FrameLayout columnChoices;

  @NonNull
  public final FrameLayout layoutChoices;

  @NonNull
  public final LinearLayout layoutColumnCountOptions;

  @NonNull
  public final LinearLayout layoutPreviewCountOptions;

  @NonNull
  public final LinearLayout layoutSortingOptions;

  @NonNull
  public final LinearLayout layoutStorageInfo;

  @NonNull
  public final LinearLayout layoutViewTypeOptions;

  @NonNull
  public final FrameLayout previewChoices;

  @NonNull
  public final FrameLayout sortChoices;

  @NonNull
  public final TextView txtCache;

  @NonNull
  public final TextView txtColumnCount;

  @NonNull
  public final TextView txtCurrentLanguage;

  @NonNull
  public final TextView txtExternalDriveStorage;

  @NonNull
  public final TextView txtInternalStorage;

  @NonNull
  public final TextView txtPreviewCount;

  @NonNull
  public final TextView txtSdCardAccess;

  @NonNull
  public final TextView txtSdStorage;

  @NonNull
  public final TextView txtSettingsTarget;

  @NonNull
  public final TextView txtSorting;

  @NonNull
  public final TextView txtTheme;

  @NonNull
  public final TextView txtThemeIcon;

  @NonNull
  public final TextView txtVersionApp;

  @NonNull
  public final TextView txtViewType;

  /**
   * Private so instances come only from bind, which checks each view first. Several neighbouring
   * parameters share a type, so if two were swapped here or in bind's call it would still compile
   * but would bind the wrong views.
   */
  private OffCanvasSettingsBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout applyAllAlbums, @NonNull FrameLayout btnApplyColumnCount,
      @NonNull FrameLayout btnApplyPreviewCount, @NonNull FrameLayout btnApplySorting,
      @NonNull FrameLayout btnApplyViewType, @NonNull ImageButton btnCloseSettings,
      @NonNull TextView btnCollections, @NonNull LinearLayout btnColumnCount,
      @NonNull TextView btnDeleteCache, @NonNull ImageButton btnDuplicateFolder,
      @NonNull LinearLayout btnLanguage, @NonNull LinearLayout btnPreviewCount,
      @NonNull LinearLayout btnSdCardAccess, @NonNull LinearLayout btnSettings,
      @NonNull LinearLayout btnSorting, @NonNull LinearLayout btnTheme,
      @NonNull AppCompatButton btnTransferProgress, @NonNull LinearLayout btnViewType,
      @NonNull FrameLayout columnChoices, @NonNull FrameLayout layoutChoices,
      @NonNull LinearLayout layoutColumnCountOptions,
      @NonNull LinearLayout layoutPreviewCountOptions, @NonNull LinearLayout layoutSortingOptions,
      @NonNull LinearLayout layoutStorageInfo, @NonNull LinearLayout layoutViewTypeOptions,
      @NonNull FrameLayout previewChoices, @NonNull FrameLayout sortChoices, @NonNull TextView txtCache,
      @NonNull TextView txtColumnCount, @NonNull TextView txtCurrentLanguage,
      @NonNull TextView txtExternalDriveStorage, @NonNull TextView txtInternalStorage,
      @NonNull TextView txtPreviewCount, @NonNull TextView txtSdCardAccess,
      @NonNull TextView txtSdStorage, @NonNull TextView txtSettingsTarget,
      @NonNull TextView txtSorting, @NonNull TextView txtTheme, @NonNull TextView txtThemeIcon,
      @NonNull TextView txtVersionApp, @NonNull TextView txtViewType) {
    // Plain field assignment; no lookup or check happens in the constructor, it relies on bind
    // having rejected nulls.
    this.rootView = rootView;
    this.applyAllAlbums = applyAllAlbums;
    this.btnApplyColumnCount = btnApplyColumnCount;
    this.btnApplyPreviewCount = btnApplyPreviewCount;
    this.btnApplySorting = btnApplySorting;
    this.btnApplyViewType = btnApplyViewType;
    this.btnCloseSettings = btnCloseSettings;
    this.btnCollections = btnCollections;
    this.btnColumnCount = btnColumnCount;
    this.btnDeleteCache = btnDeleteCache;
    this.btnDuplicateFolder = btnDuplicateFolder;
    this.btnLanguage = btnLanguage;
    this.btnPreviewCount = btnPreviewCount;
    this.btnSdCardAccess = btnSdCardAccess;
    this.btnSettings = btnSettings;
    this.btnSorting = btnSorting;
    this.btnTheme = btnTheme;
    this.btnTransferProgress = btnTransferProgress;
    this.btnViewType = btnViewType;
    this.columnChoices = columnChoices;
    this.layoutChoices = layoutChoices;
    this.layoutColumnCountOptions = layoutColumnCountOptions;
    this.layoutPreviewCountOptions = layoutPreviewCountOptions;
    this.layoutSortingOptions = layoutSortingOptions;
    this.layoutStorageInfo = layoutStorageInfo;
    this.layoutViewTypeOptions = layoutViewTypeOptions;
    this.previewChoices = previewChoices;
    this.sortChoices = sortChoices;
    this.txtCache = txtCache;
    this.txtColumnCount = txtColumnCount;
    this.txtCurrentLanguage = txtCurrentLanguage;
    this.txtExternalDriveStorage = txtExternalDriveStorage;
    this.txtInternalStorage = txtInternalStorage;
    this.txtPreviewCount = txtPreviewCount;
    this.txtSdCardAccess = txtSdCardAccess;
    this.txtSdStorage = txtSdStorage;
    this.txtSettingsTarget = txtSettingsTarget;
    this.txtSorting = txtSorting;
    this.txtTheme = txtTheme;
    this.txtThemeIcon = txtThemeIcon;
    this.txtVersionApp = txtVersionApp;
    this.txtViewType = txtViewType;
  }

  /**
   * Returns the top view of the inflated tree, which the caller adds to a window or container;
   * after the one-argument inflate it has no parent yet.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Passes a null parent, so the root's layout parameters from the XML are not resolved against
   * any container and the view stays detached until the caller adds it.
   */
  @NonNull
  public static OffCanvasSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent may be null only when attachToParent is false, since attaching calls addView on it.
   */
  @NonNull
  public static OffCanvasSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false so that inflate returns the layout's own root instead of
    // parent; parent, when given, still supplies the layout parameters for that root.
    View root = inflater.inflate(R.layout.off_canvas_settings, parent, false);
    if (attachToParent) {
      // Runs before bind, so if a required id is missing the view is already inside parent when
      // the exception is thrown.
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Accepts any view whose subtree holds all required ids; the root itself must be a LinearLayout,
   * or the cast in the final call throws ClassCastException after all the lookups have passed.
   */
  @NonNull
  public static OffCanvasSettingsBinding bind(@NonNull View rootView) {
    // Always holds the last id tried, so after a break it names the one that was not found.
    int id;
    // Labeled block used as a forward jump: each failed lookup breaks out to the error path after
    // the block, skipping the constructor call, so reaching the return means every lookup found a
    // view.
    missingId: {
      id = R.id.applyAllAlbums;
      // findChildViewById searches beneath rootView and returns null when no view has this id; the
      // result is cast to the type of the local, so a view of another class under this id throws
      // ClassCastException here instead of taking the missing-id path.
      LinearLayout applyAllAlbums = ViewBindings.findChildViewById(rootView, id);
      if (applyAllAlbums == null) {
        // Example: if the layout lacks applyAllAlbums, id still equals R.id.applyAllAlbums at this
        // point and none of the later lookups runs.
        break missingId;
      }

      id = R.id.btnApplyColumnCount;
      FrameLayout btnApplyColumnCount = ViewBindings.findChildViewById(rootView, id);
      if (btnApplyColumnCount == null) {
        break missingId;
      }

      id = R.id.btnApplyPreviewCount;
      FrameLayout btnApplyPreviewCount = ViewBindings.findChildViewById(rootView, id);
      if (btnApplyPreviewCount == null) {
        break missingId;
      }

      id = R.id.btnApplySorting;
      FrameLayout btnApplySorting = ViewBindings.findChildViewById(rootView, id);
      if (btnApplySorting == null) {
        break missingId;
      }

      id = R.id.btnApplyViewType;
      FrameLayout btnApplyViewType = ViewBindings.findChildViewById(rootView, id);
      if (btnApplyViewType == null) {
        break missingId;
      }

      id = R.id.btnCloseSettings;
      ImageButton btnCloseSettings = ViewBindings.findChildViewById(rootView, id);
      if (btnCloseSettings == null) {
        break missingId;
      }

      id = R.id.btnCollections;
      TextView btnCollections = ViewBindings.findChildViewById(rootView, id);
      if (btnCollections == null) {
        break missingId;
      }

      id = R.id.btnColumnCount;
      LinearLayout btnColumnCount = ViewBindings.findChildViewById(rootView, id);
      if (btnColumnCount == null) {
        break missingId;
      }

      id = R.id.btnDeleteCache;
      TextView btnDeleteCache = ViewBindings.findChildViewById(rootView, id);
      if (btnDeleteCache == null) {
        break missingId;
      }

      id = R.id.btnDuplicateFolder;
      ImageButton btnDuplicateFolder = ViewBindings.findChildViewById(rootView, id);
      if (btnDuplicateFolder == null) {
        break missingId;
      }

      id = R.id.btnLanguage;
      LinearLayout btnLanguage = ViewBindings.findChildViewById(rootView, id);
      if (btnLanguage == null) {
        break missingId;
      }

      id = R.id.btnPreviewCount;
      LinearLayout btnPreviewCount = ViewBindings.findChildViewById(rootView, id);
      if (btnPreviewCount == null) {
        break missingId;
      }

      id = R.id.btnSdCardAccess;
      LinearLayout btnSdCardAccess = ViewBindings.findChildViewById(rootView, id);
      if (btnSdCardAccess == null) {
        break missingId;
      }

      id = R.id.btnSettings;
      LinearLayout btnSettings = ViewBindings.findChildViewById(rootView, id);
      if (btnSettings == null) {
        break missingId;
      }

      id = R.id.btnSorting;
      LinearLayout btnSorting = ViewBindings.findChildViewById(rootView, id);
      if (btnSorting == null) {
        break missingId;
      }

      id = R.id.btnTheme;
      LinearLayout btnTheme = ViewBindings.findChildViewById(rootView, id);
      if (btnTheme == null) {
        break missingId;
      }

      // Same pattern as the lookups above; a plain Button under this id would pass the null check
      // but fail the cast to AppCompatButton.
      id = R.id.btnTransferProgress;
      AppCompatButton btnTransferProgress = ViewBindings.findChildViewById(rootView, id);
      if (btnTransferProgress == null) {
        break missingId;
      }

      id = R.id.btnViewType;
      LinearLayout btnViewType = ViewBindings.findChildViewById(rootView, id);
      if (btnViewType == null) {
        break missingId;
      }

      id = R.id.columnChoices;
      FrameLayout columnChoices = ViewBindings.findChildViewById(rootView, id);
      if (columnChoices == null) {
        break missingId;
      }

      id = R.id.layoutChoices;
      FrameLayout layoutChoices = ViewBindings.findChildViewById(rootView, id);
      if (layoutChoices == null) {
        break missingId;
      }

      id = R.id.layoutColumnCountOptions;
      LinearLayout layoutColumnCountOptions = ViewBindings.findChildViewById(rootView, id);
      if (layoutColumnCountOptions == null) {
        break missingId;
      }

      id = R.id.layoutPreviewCountOptions;
      LinearLayout layoutPreviewCountOptions = ViewBindings.findChildViewById(rootView, id);
      if (layoutPreviewCountOptions == null) {
        break missingId;
      }

      id = R.id.layoutSortingOptions;
      LinearLayout layoutSortingOptions = ViewBindings.findChildViewById(rootView, id);
      if (layoutSortingOptions == null) {
        break missingId;
      }

      id = R.id.layoutStorageInfo;
      LinearLayout layoutStorageInfo = ViewBindings.findChildViewById(rootView, id);
      if (layoutStorageInfo == null) {
        break missingId;
      }

      id = R.id.layoutViewTypeOptions;
      LinearLayout layoutViewTypeOptions = ViewBindings.findChildViewById(rootView, id);
      if (layoutViewTypeOptions == null) {
        break missingId;
      }

      id = R.id.previewChoices;
      FrameLayout previewChoices = ViewBindings.findChildViewById(rootView, id);
      if (previewChoices == null) {
        break missingId;
      }

      id = R.id.sortChoices;
      FrameLayout sortChoices = ViewBindings.findChildViewById(rootView, id);
      if (sortChoices == null) {
        break missingId;
      }

      // The order of these lookups only decides which id is reported when several are absent; with
      // both txtCache and txtViewType missing, the message names txtCache.
      id = R.id.txtCache;
      TextView txtCache = ViewBindings.findChildViewById(rootView, id);
      if (txtCache == null) {
        break missingId;
      }

      id = R.id.txtColumnCount;
      TextView txtColumnCount = ViewBindings.findChildViewById(rootView, id);
      if (txtColumnCount == null) {
        break missingId;
      }

      id = R.id.txtCurrentLanguage;
      TextView txtCurrentLanguage = ViewBindings.findChildViewById(rootView, id);
      if (txtCurrentLanguage == null) {
        break missingId;
      }

      id = R.id.txtExternalDriveStorage;
      TextView txtExternalDriveStorage = ViewBindings.findChildViewById(rootView, id);
      if (txtExternalDriveStorage == null) {
        break missingId;
      }

      id = R.id.txtInternalStorage;
      TextView txtInternalStorage = ViewBindings.findChildViewById(rootView, id);
      if (txtInternalStorage == null) {
        break missingId;
      }

      id = R.id.txtPreviewCount;
      TextView txtPreviewCount = ViewBindings.findChildViewById(rootView, id);
      if (txtPreviewCount == null) {
        break missingId;
      }

      id = R.id.txtSdCardAccess;
      TextView txtSdCardAccess = ViewBindings.findChildViewById(rootView, id);
      if (txtSdCardAccess == null) {
        break missingId;
      }

      id = R.id.txtSdStorage;
      TextView txtSdStorage = ViewBindings.findChildViewById(rootView, id);
      if (txtSdStorage == null) {
        break missingId;
      }

      id = R.id.txtSettingsTarget;
      TextView txtSettingsTarget = ViewBindings.findChildViewById(rootView, id);
      if (txtSettingsTarget == null) {
        break missingId;
      }

      id = R.id.txtSorting;
      TextView txtSorting = ViewBindings.findChildViewById(rootView, id);
      if (txtSorting == null) {
        break missingId;
      }

      id = R.id.txtTheme;
      TextView txtTheme = ViewBindings.findChildViewById(rootView, id);
      if (txtTheme == null) {
        break missingId;
      }

      id = R.id.txtThemeIcon;
      TextView txtThemeIcon = ViewBindings.findChildViewById(rootView, id);
      if (txtThemeIcon == null) {
        break missingId;
      }

      id = R.id.txtVersionApp;
      TextView txtVersionApp = ViewBindings.findChildViewById(rootView, id);
      if (txtVersionApp == null) {
        break missingId;
      }

      id = R.id.txtViewType;
      TextView txtViewType = ViewBindings.findChildViewById(rootView, id);
      if (txtViewType == null) {
        break missingId;
      }

      // Reached only when all lookups succeeded; the arguments go to the constructor by position,
      // in the same order as its parameters.
      return new OffCanvasSettingsBinding((LinearLayout) rootView, applyAllAlbums,
          btnApplyColumnCount, btnApplyPreviewCount, btnApplySorting, btnApplyViewType,
          btnCloseSettings, btnCollections, btnColumnCount, btnDeleteCache, btnDuplicateFolder,
          btnLanguage, btnPreviewCount, btnSdCardAccess, btnSettings, btnSorting, btnTheme,
          btnTransferProgress, btnViewType, columnChoices, layoutChoices, layoutColumnCountOptions,
          layoutPreviewCountOptions, layoutSortingOptions, layoutStorageInfo,
          layoutViewTypeOptions, previewChoices, sortChoices, txtCache, txtColumnCount,
          txtCurrentLanguage, txtExternalDriveStorage, txtInternalStorage, txtPreviewCount,
          txtSdCardAccess, txtSdStorage, txtSettingsTarget, txtSorting, txtTheme, txtThemeIcon,
          txtVersionApp, txtViewType);
    }
    // getResourceName turns the numeric id into its full package:type/name form for the message,
    // e.g. a missing txtViewType gives a name ending in id/txtViewType; it throws
    // Resources.NotFoundException instead if the id is unknown to these resources.
    String missingId = rootView.getResources().getResourceName(id);
    // No partly filled binding can come out of bind: the method either returns an instance with
    // every view set or throws here.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
