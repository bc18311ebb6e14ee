/*
 * Declares the Dagger method that injects members into an AutoOrganizeJobService.
 */
package app.iso.gk.utils;

public interface AutoOrganizeJobService_GeneratedInjector {
  void injectAutoOrganizeJobService(AutoOrganizeJobService autoOrganizeJobService);
}
