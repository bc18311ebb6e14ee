/*
 * Registers MoveMediaViewModel in two Dagger map multibindings keyed by its class. BindsModule
 * maps the key to the view model bound as a ViewModel, and KeyModule maps the same key to true.
 */
package app.iso.gk.viewmodel;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Module;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class MoveMediaViewModel_HiltModules {
  private MoveMediaViewModel_HiltModules() {
  }

  @Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(MoveMediaViewModel.class)
    public abstract ViewModel binds(MoveMediaViewModel vm);
  }

  @Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(MoveMediaViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
