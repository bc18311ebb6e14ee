/*
 * Declares the Dagger method that injects members into a MovePickerActivity.
 */
package app.iso.gk.ui;

public interface MovePickerActivity_GeneratedInjector {
  void injectMovePickerActivity(MovePickerActivity movePickerActivity);
}
