/*
 * Declares the Hilt component tree: a singleton root plus activity-retained, activity, fragment,
 * view, view-with-fragment, view-model and service subcomponents. Each component lists, through
 * the interfaces it implements, the injectors and entry points it serves, and through its modules
 * the bindings it contributes. The nested builder modules link parent to child: a module installed
 * on a parent names the child as its subcomponent and binds the child's Builder to Hilt's builder
 * type. The result is SingletonC creating ActivityRetainedC and ServiceC, ActivityRetainedC
 * creating ActivityC and ViewModelC, ActivityC creating FragmentC and ViewC, and FragmentC
 * creating ViewWithFragmentC.
 */
package app.iso.gk.main;

import app.iso.gk.di.AppModule;
import app.iso.gk.notes.FavoritesSyncData;
import app.iso.gk.ui.BackupRestoreActivity_GeneratedInjector;
import app.iso.gk.ui.DuplicateFolderPickerActivity_GeneratedInjector;
import app.iso.gk.ui.MainActivity_GeneratedInjector;
import app.iso.gk.ui.MovePickerActivity_GeneratedInjector;
import app.iso.gk.ui.album.AlbumInfoFragment_GeneratedInjector;
import app.iso.gk.ui.gallery.GalleryPagerActivity_GeneratedInjector;
import app.iso.gk.ui.mainnavigation.FavoritesFragment_GeneratedInjector;
import app.iso.gk.ui.mainnavigation.FilesFragment_GeneratedInjector;
import app.iso.gk.ui.mainnavigation.ForYouFragment_GeneratedInjector;
import app.iso.gk.ui.mainnavigation.LibraryFragment_GeneratedInjector;
import app.iso.gk.ui.offcanvas.FavoriteCollectionsSheet_GeneratedInjector;
import app.iso.gk.ui.offcanvas.RenameMediaDialog_GeneratedInjector;
import app.iso.gk.ui.viewer.DuplicateCompareActivity_GeneratedInjector;
import app.iso.gk.ui.viewer.MusicPlayerActivity_GeneratedInjector;
import app.iso.gk.ui.viewer.PaneMediaViewerFragment_GeneratedInjector;
import app.iso.gk.ui.viewer.PdfViewerActivity_GeneratedInjector;
import app.iso.gk.ui.viewer.VideoPlayerActivity_GeneratedInjector;
import app.iso.gk.utils.AutoOrganizeJobService_GeneratedInjector;
import app.iso.gk.utils.BackupScheduleJobService_GeneratedInjector;
import app.iso.gk.utils.FolderMutationDependencies;
import app.iso.gk.utils.RecycleMediaState;
import app.iso.gk.viewmodel.FavoritesViewModel_HiltModules;
import app.iso.gk.viewmodel.MoveMediaViewModel_HiltModules;
import app.iso.gk.viewmodel.RenameMediaViewModel_HiltModules;
import app.iso.gk.widgets.AlbumWidgetConfiguration_GeneratedInjector;
import app.iso.gk.widgets.WidgetDatabase;

import dagger.Binds;
import dagger.Component;
import dagger.Subcomponent;
import dagger.hilt.android.components.ActivityComponent;
import dagger.hilt.android.components.ActivityRetainedComponent;
import dagger.hilt.android.components.FragmentComponent;
import dagger.hilt.android.components.ServiceComponent;
import dagger.hilt.android.components.ViewComponent;
import dagger.hilt.android.components.ViewModelComponent;
import dagger.hilt.android.components.ViewWithFragmentComponent;
import dagger.hilt.android.flags.FragmentGetContextFix;
import dagger.hilt.android.flags.HiltWrapper_FragmentGetContextFix_FragmentGetContextFixModule;
import dagger.hilt.android.internal.builders.ActivityComponentBuilder;
import dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder;
import dagger.hilt.android.internal.builders.FragmentComponentBuilder;
import dagger.hilt.android.internal.builders.ServiceComponentBuilder;
import dagger.hilt.android.internal.builders.ViewComponentBuilder;
import dagger.hilt.android.internal.builders.ViewModelComponentBuilder;
import dagger.hilt.android.internal.builders.ViewWithFragmentComponentBuilder;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.lifecycle.HiltViewModelFactory;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_DefaultViewModelFactories_ActivityModule;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_HiltViewModelFactory_ViewModelModule;
import dagger.hilt.android.internal.managers.ActivityComponentManager;
import dagger.hilt.android.internal.managers.FragmentComponentManager;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_LifecycleModule;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivitySavedStateHandleModule;
import dagger.hilt.android.internal.managers.ServiceComponentManager;
import dagger.hilt.android.internal.managers.ViewComponentManager;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.android.internal.modules.HiltWrapper_ActivityModule;
import dagger.hilt.components.SingletonComponent;
import dagger.hilt.internal.GeneratedComponent;

import jakarta.inject.Singleton;

public final class App_HiltComponents {
  /**
   * Only a holder for the nested types, so it is never instantiated.
   */
  private App_HiltComponents() {
  }

  /**
   * Leaf of the tree, with no modules and no injectors; FragmentC reaches its builder through
   * ViewWithFragmentCBuilderModule and exposes it to views inside fragments.
   */
  @Subcomponent
  public abstract static class ViewWithFragmentC implements ViewWithFragmentComponent, GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ViewWithFragmentComponentBuilder {
    }
  }

  /**
   * Each injector interface listed here lets that fragment, sheet or dialog be member-injected
   * from this component, so a new injected fragment must have its injector added here. The
   * view-model entry point supplies fragment view-model factories.
   */
  @Subcomponent(
      modules = App_HiltComponents.ViewWithFragmentCBuilderModule.class
  )
  public abstract static class FragmentC implements AlbumInfoFragment_GeneratedInjector, FavoritesFragment_GeneratedInjector, FilesFragment_GeneratedInjector, ForYouFragment_GeneratedInjector, LibraryFragment_GeneratedInjector, FavoriteCollectionsSheet_GeneratedInjector, RenameMediaDialog_GeneratedInjector, PaneMediaViewerFragment_GeneratedInjector, FragmentComponent, DefaultViewModelFactories.FragmentEntryPoint, ViewComponentManager.ViewWithFragmentComponentBuilderEntryPoint, GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends FragmentComponentBuilder {
    }
  }

  /**
   * Leaf created by ActivityC, adding no bindings of its own beyond what it inherits.
   */
  @Subcomponent
  public abstract static class ViewC implements ViewComponent, GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ViewComponentBuilder {
    }
  }

  /**
   * Holds the BindsModule of each of the three view models; the matching KeyModules sit in
   * ActivityRetainedC, so adding a view model means wiring both places. HiltViewModelFactory reads
   * the resulting bindings through ViewModelFactoriesEntryPoint.
   */
  @Subcomponent(
      modules = {
          FavoritesViewModel_HiltModules.BindsModule.class,
          HiltWrapper_HiltViewModelFactory_ViewModelModule.class,
          MoveMediaViewModel_HiltModules.BindsModule.class,
          RenameMediaViewModel_HiltModules.BindsModule.class
      }
  )
  public abstract static class ViewModelC implements ViewModelComponent, HiltViewModelFactory.ViewModelFactoriesEntryPoint, GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ViewModelComponentBuilder {
    }
  }

  /**
   * Serves the injectors of the ten listed activities, including the widget configuration screen.
   * Its two component-manager entry points hand out the FragmentC and ViewC builders that its
   * builder modules bind.
   */
  @Subcomponent(
      modules = {
          FragmentCBuilderModule.class,
          ViewCBuilderModule.class,
          HiltWrapper_ActivityModule.class,
          HiltWrapper_DefaultViewModelFactories_ActivityModule.class
      }
  )
  public abstract static class ActivityC implements BackupRestoreActivity_GeneratedInjector, DuplicateFolderPickerActivity_GeneratedInjector, MainActivity_GeneratedInjector, MovePickerActivity_GeneratedInjector, GalleryPagerActivity_GeneratedInjector, DuplicateCompareActivity_GeneratedInjector, MusicPlayerActivity_GeneratedInjector, PdfViewerActivity_GeneratedInjector, VideoPlayerActivity_GeneratedInjector, AlbumWidgetConfiguration_GeneratedInjector, ActivityComponent, DefaultViewModelFactories.ActivityEntryPoint, HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint, FragmentComponentManager.FragmentComponentBuilderEntryPoint, ViewComponentManager.ViewComponentBuilderEntryPoint, GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ActivityComponentBuilder {
    }
  }

  /**
   * Sits between the singleton and each activity, and in Hilt it lives across configuration
   * changes. It installs the saved-state-handle and lifecycle modules plus the view-model key
   * modules, and creates ActivityC and ViewModelC.
   */
  @Subcomponent(
      modules = {
          ActivityCBuilderModule.class,
          ViewModelCBuilderModule.class,
          FavoritesViewModel_HiltModules.KeyModule.class,
          HiltWrapper_ActivityRetainedComponentManager_LifecycleModule.class,
          HiltWrapper_ActivitySavedStateHandleModule.class,
          MoveMediaViewModel_HiltModules.KeyModule.class,
          RenameMediaViewModel_HiltModules.KeyModule.class
      }
  )
  public abstract static class ActivityRetainedC implements ActivityRetainedComponent, ActivityComponentManager.ActivityComponentBuilderEntryPoint, HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint, GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ActivityRetainedComponentBuilder {
    }
  }

  /**
   * Serves the injectors of the two job services; SingletonC creates it and hands out its builder
   * through ServiceComponentBuilderEntryPoint.
   */
  @Subcomponent
  public abstract static class ServiceC implements AutoOrganizeJobService_GeneratedInjector, BackupScheduleJobService_GeneratedInjector, ServiceComponent, GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ServiceComponentBuilder {
    }
  }

  /**
   * Root of the tree, carrying both the jakarta and javax Singleton scopes so bindings marked with
   * either are accepted. AppModule supplies app-wide bindings such as the DAO factories above, and
   * ApplicationContextModule the application Context. The App injector and the Access,
   * FolderMutationDependencies and WidgetDatabase entry points let code outside injection read
   * from this graph.
   */
  @Component(
      modules = {
          AppModule.class,
          App_HiltComponents.ActivityRetainedCBuilderModule.class,
          App_HiltComponents.ServiceCBuilderModule.class,
          ApplicationContextModule.class,
          HiltWrapper_FragmentGetContextFix_FragmentGetContextFixModule.class
      }
  )
  @Singleton
  @javax.inject.Singleton
  public abstract static class SingletonC implements App_GeneratedInjector, FavoritesSyncData.Access, FolderMutationDependencies, RecycleMediaState.Access, WidgetDatabase, FragmentGetContextFix.FragmentGetContextFixEntryPoint, HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint, ServiceComponentManager.ServiceComponentBuilderEntryPoint, SingletonComponent, GeneratedComponent {
  }

  /**
   * Installed on FragmentC, making ViewWithFragmentC its child.
   */
  @dagger.Module(
      subcomponents = App_HiltComponents.ViewWithFragmentC.class
  )
  interface ViewWithFragmentCBuilderModule {
    /**
     * Binding the concrete Builder to the Hilt builder type lets the component manager request the
     * generic type without knowing this component.
     */
    @Binds
    ViewWithFragmentComponentBuilder bind(App_HiltComponents.ViewWithFragmentC.Builder builder);
  }

  /**
   * Installed on ActivityC, making FragmentC its child.
   */
  @dagger.Module(
      subcomponents = App_HiltComponents.FragmentC.class
  )
  interface FragmentCBuilderModule {
    @Binds
    FragmentComponentBuilder bind(App_HiltComponents.FragmentC.Builder builder);
  }

  /**
   * Installed on ActivityC, making ViewC its child.
   */
  @dagger.Module(
      subcomponents = App_HiltComponents.ViewC.class
  )
  interface ViewCBuilderModule {
    @Binds
    ViewComponentBuilder bind(App_HiltComponents.ViewC.Builder builder);
  }

  /**
   * Installed on ActivityRetainedC, making ViewModelC its child.
   */
  @dagger.Module(
      subcomponents = App_HiltComponents.ViewModelC.class
  )
  interface ViewModelCBuilderModule {
    @Binds
    ViewModelComponentBuilder bind(App_HiltComponents.ViewModelC.Builder builder);
  }

  /**
   * Installed on ActivityRetainedC, making ActivityC its child.
   */
  @dagger.Module(
      subcomponents = App_HiltComponents.ActivityC.class
  )
  interface ActivityCBuilderModule {
    @Binds
    ActivityComponentBuilder bind(App_HiltComponents.ActivityC.Builder builder);
  }

  /**
   * Installed on SingletonC, making ActivityRetainedC its child.
   */
  @dagger.Module(
      subcomponents = App_HiltComponents.ActivityRetainedC.class
  )
  interface ActivityRetainedCBuilderModule {
    @Binds
    ActivityRetainedComponentBuilder bind(App_HiltComponents.ActivityRetainedC.Builder builder);
  }

  /**
   * Installed on SingletonC, making ServiceC its child.
   */
  @dagger.Module(
      subcomponents = App_HiltComponents.ServiceC.class
  )
  interface ServiceCBuilderModule {
    @Binds
    ServiceComponentBuilder bind(App_HiltComponents.ServiceC.Builder builder);
  }
}
