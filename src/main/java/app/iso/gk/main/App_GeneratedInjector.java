/*
 * Declares the one hook through which an App instance receives its injected fields.
 */
package app.iso.gk.main;

public interface App_GeneratedInjector {
  void injectApp(App app);
}
