/*
 * Declares the Dagger method that injects members into a DuplicateFolderPickerActivity.
 */
package app.iso.gk.ui;

public interface DuplicateFolderPickerActivity_GeneratedInjector {
  void injectDuplicateFolderPickerActivity(
      DuplicateFolderPickerActivity duplicateFolderPickerActivity);
}
