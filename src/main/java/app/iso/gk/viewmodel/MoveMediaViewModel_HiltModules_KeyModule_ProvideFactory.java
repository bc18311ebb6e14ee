/*
 * Exposes the KeyModule map value for MoveMediaViewModel through a Factory. get and provide both
 * delegate to KeyModule.provide, which returns true.
 */
package app.iso.gk.viewmodel;

import dagger.internal.Factory;

public final class MoveMediaViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static MoveMediaViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return MoveMediaViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * Created on first access from create, so every caller shares one stateless instance.
   */
  private static final class InstanceHolder {
    static final MoveMediaViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new MoveMediaViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
