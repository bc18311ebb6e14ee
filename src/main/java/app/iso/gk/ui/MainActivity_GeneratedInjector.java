/*
 * Declares the Dagger method that injects members into a MainActivity.
 */
package app.iso.gk.ui;

public interface MainActivity_GeneratedInjector {
  void injectMainActivity(MainActivity mainActivity);
}
