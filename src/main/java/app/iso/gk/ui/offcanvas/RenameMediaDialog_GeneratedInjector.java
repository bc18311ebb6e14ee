/*
 * Declares the Dagger method that injects members into a RenameMediaDialog.
 */
package app.iso.gk.ui.offcanvas;

public interface RenameMediaDialog_GeneratedInjector {
  void injectRenameMediaDialog(RenameMediaDialog renameMediaDialog);
}
