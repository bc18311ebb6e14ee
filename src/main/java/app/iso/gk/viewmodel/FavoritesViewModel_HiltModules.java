/*
 * Registers FavoritesViewModel in two Dagger map multibindings keyed by its class. BindsModule
 * maps the key to the view model bound as a ViewModel, and KeyModule maps the same key to true.
 */
package app.iso.gk.viewmodel;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Module;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class FavoritesViewModel_HiltModules {
  private FavoritesViewModel_HiltModules() {
  }

  @Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(FavoritesViewModel.class)
    public abstract ViewModel binds(FavoritesViewModel vm);
  }

  @Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(FavoritesViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
