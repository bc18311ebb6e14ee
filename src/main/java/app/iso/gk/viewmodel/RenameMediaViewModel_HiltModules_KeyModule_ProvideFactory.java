/*
 * Exposes the KeyModule map value for RenameMediaViewModel through a Factory. get and provide both
 * delegate to KeyModule.provide, which returns true.
 */
package app.iso.gk.viewmodel;

import dagger.internal.Factory;

public final class RenameMediaViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static RenameMediaViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return RenameMediaViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * Created on first access from create, so every caller shares one stateless instance.
   */
  private static final class InstanceHolder {
    static final RenameMediaViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new RenameMediaViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
