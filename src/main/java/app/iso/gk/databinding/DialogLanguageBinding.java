/*
 * Inflates or wraps the dialog_language layout, a ScrollView holding a RadioGroup and ten radio
 * buttons, each exposed as a typed field. Both inflate overloads end in bind, which checks the
 * eleven ids in a fixed order and stops at the first one missing, reporting its resource name.
 * Otherwise it builds the binding with the root cast to ScrollView.
 */
package app.iso.gk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.iso.gk.R;

/**
 * Every field is final and set once by the private constructor, so a binding always refers to the
 * views of a single inflated layout.
 */
public final class DialogLanguageBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final RadioButton radioBulgarian;

  @NonNull
  public final RadioButton radioChinese;

  @NonNull
  public final RadioButton radioEnglish;

  @NonNull
  public final RadioButton radioFrench;

  @NonNull
  public final RadioButton radioGerman;

  /**
   * The group is located by its own id, the same way as each button, and bind does not relate the
   * buttons to it.
   */
  @NonNull
  public final RadioGroup radioGroup;

  @NonNull
  public final RadioButton radioItalian;

  @NonNull
  public final RadioButton radioPortuguese;

  @NonNull
  public final RadioButton radioRomanian;

  @NonNull
  public final RadioButton radioRussian;

  @NonNull
  public final RadioButton radioSpanish;

  private DialogLanguageBinding(@NonNull ScrollView rootView,
      @NonNull RadioButton radioBulgarian, @NonNull RadioButton radioChinese,
      @NonNull RadioButton radioEnglish, @NonNull RadioButton radioFrench,
      @NonNull RadioButton radioGerman, @NonNull RadioGroup radioGroup,
      @NonNull RadioButton radioItalian, @NonNull RadioButton radioPortuguese,
      @NonNull RadioButton radioRomanian, @NonNull RadioButton radioRussian,
      @NonNull RadioButton radioSpanish) {
    this.rootView = rootView;
    this.radioBulgarian = radioBulgarian;
    this.radioChinese = radioChinese;
    this.radioEnglish = radioEnglish;
    this.radioFrench = radioFrench;
    this.radioGerman = radioGerman;
    this.radioGroup = radioGroup;
    this.radioItalian = radioItalian;
    this.radioPortuguese = radioPortuguese;
    this.radioRomanian = radioRomanian;
    this.radioRussian = radioRussian;
    this.radioSpanish = radioSpanish;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogLanguageBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflated ScrollView gets no layout params from a container and stays
    // detached until the caller adds it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogLanguageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can build matching layout params. Attach stays
    // false here and the addView below does the attaching, so true requires a non-null parent.
    View root = inflater.inflate(R.layout.dialog_language, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogLanguageBinding bind(@NonNull View rootView) {
    // id is overwritten before each lookup, so when a break leaves the block it still holds the
    // failed id. Example: with radioFrench absent, Bulgarian, Chinese and English pass, and id is
    // R.id.radioFrench at the break. The message names that entry, and German through Spanish are
    // never checked.
    int id;
    missingId: {
      id = R.id.radioBulgarian;
      RadioButton radioBulgarian = ViewBindings.findChildViewById(rootView, id);
      if (radioBulgarian == null) {
        break missingId;
      }

      id = R.id.radioChinese;
      RadioButton radioChinese = ViewBindings.findChildViewById(rootView, id);
      if (radioChinese == null) {
        break missingId;
      }

      id = R.id.radioEnglish;
      RadioButton radioEnglish = ViewBindings.findChildViewById(rootView, id);
      if (radioEnglish == null) {
        break missingId;
      }

      id = R.id.radioFrench;
      RadioButton radioFrench = ViewBindings.findChildViewById(rootView, id);
      if (radioFrench == null) {
        break missingId;
      }

      id = R.id.radioGerman;
      RadioButton radioGerman = ViewBindings.findChildViewById(rootView, id);
      if (radioGerman == null) {
        break missingId;
      }

      // The lookups follow the ids in alphabetical order, so the group is checked between
      // radioGerman and radioItalian.
      id = R.id.radioGroup;
      RadioGroup radioGroup = ViewBindings.findChildViewById(rootView, id);
      if (radioGroup == null) {
        break missingId;
      }

      id = R.id.radioItalian;
      RadioButton radioItalian = ViewBindings.findChildViewById(rootView, id);
      if (radioItalian == null) {
        break missingId;
      }

      id = R.id.radioPortuguese;
      RadioButton radioPortuguese = ViewBindings.findChildViewById(rootView, id);
      if (radioPortuguese == null) {
        break missingId;
      }

      id = R.id.radioRomanian;
      RadioButton radioRomanian = ViewBindings.findChildViewById(rootView, id);
      if (radioRomanian == null) {
        break missingId;
      }

      id = R.id.radioRussian;
      RadioButton radioRussian = ViewBindings.findChildViewById(rootView, id);
      if (radioRussian == null) {
        break missingId;
      }

      id = R.id.radioSpanish;
      RadioButton radioSpanish = ViewBindings.findChildViewById(rootView, id);
      if (radioSpanish == null) {
        break missingId;
      }

      // The ScrollView cast runs only once all eleven views are found; any other root type throws
      // ClassCastException.
      return new DialogLanguageBinding((ScrollView) rootView, radioBulgarian, radioChinese,
          radioEnglish, radioFrench, radioGerman, radioGroup, radioItalian, radioPortuguese,
          radioRomanian, radioRussian, radioSpanish);
    }
    // getResourceName gives the package:type/entry form of the id, so the message names the id
    // rather than a number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
