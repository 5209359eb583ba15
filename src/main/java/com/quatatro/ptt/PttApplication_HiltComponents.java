/*
 * Declares the application's Dagger component tree for Hilt: one singleton root component and
 * nested subcomponents for retained activity state, activities, fragments, views, views inside
 * fragments, view models and services. Each small builder module names a child subcomponent and
 * binds its generated Builder to the matching Hilt builder interface. A parent gets that child by
 * listing the module among its own modules. The resulting tree is SingletonC over
 * ActivityRetainedC and ServiceC, ActivityRetainedC over ActivityC and ViewModelC, ActivityC over
 * FragmentC and ViewC, and FragmentC over ViewWithFragmentC. Injector and entry-point interfaces
 * on each component decide which classes it can inject or expose.
 */
package com.quatatro.ptt;

import com.quatatro.ptt.di.AppUpdateIdentityModule;
import com.quatatro.ptt.di.AppUpdateNetworkModule;
import com.quatatro.ptt.di.LiveKitManagerEntryPoint;
import com.quatatro.ptt.di.NetworkModule;
import com.quatatro.ptt.di.PttModule;
import com.quatatro.ptt.push.PttFcmMessagingService_GeneratedInjector;
import com.quatatro.ptt.service.AppUpdateDownloadService_GeneratedInjector;
import com.quatatro.ptt.ui.diagnostics.DiagnosticsViewModel_HiltModules;
import com.quatatro.ptt.ui.message.OfflinePendingViewModel_HiltModules;
import com.quatatro.ptt.vm.AppUpdateViewModel_HiltModules;
import com.quatatro.ptt.vm.DirectCallViewModel_HiltModules;
import com.quatatro.ptt.vm.EmailLoginViewModel_HiltModules;
import com.quatatro.ptt.vm.EmailSecurityViewModel_HiltModules;
import com.quatatro.ptt.vm.GroupDetailViewModel_HiltModules;
import com.quatatro.ptt.vm.GroupListViewModel_HiltModules;
import com.quatatro.ptt.vm.GroupShareViewModel_HiltModules;
import com.quatatro.ptt.vm.LaunchResolverViewModel_HiltModules;
import com.quatatro.ptt.vm.LoginNameViewModel_HiltModules;
import com.quatatro.ptt.vm.LoginSetupViewModel_HiltModules;
import com.quatatro.ptt.vm.LoginViewModel_HiltModules;
import com.quatatro.ptt.vm.MembersViewModel_HiltModules;
import com.quatatro.ptt.vm.OwnerExitViewModel_HiltModules;
import com.quatatro.ptt.vm.ProfileViewModel_HiltModules;
import com.quatatro.ptt.vm.PttViewModel_HiltModules;
import com.quatatro.ptt.vm.QrScanVm_HiltModules;
import com.quatatro.ptt.vm.QrShareVm_HiltModules;
import com.quatatro.ptt.vm.RecordingViewModel_HiltModules;

import dagger.Binds;
import dagger.Component;
import dagger.Module;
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
import dagger.hilt.android.internal.managers.HiltWrapper_SavedStateHandleModule;
import dagger.hilt.android.internal.managers.ServiceComponentManager;
import dagger.hilt.android.internal.managers.ViewComponentManager;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.android.internal.modules.HiltWrapper_ActivityModule;
import dagger.hilt.components.SingletonComponent;
import dagger.hilt.internal.GeneratedComponent;

import javax.inject.Singleton;

public final class PttApplication_HiltComponents {
  /**
   * Serves only as a namespace for the nested declarations; the private constructor keeps it from
   * being instantiated.
   */
  private PttApplication_HiltComponents() {
  }

  /**
   * Naming ViewWithFragmentC under subcomponents is what lets it inherit the bindings of the
   * component that installs this module, here FragmentC.
   */
  @Module(
      subcomponents = PttApplication_HiltComponents.ViewWithFragmentC.class
  )
  @SuppressWarnings("org.jspecify.annotations.NullMarked")
  abstract interface ViewWithFragmentCBuilderModule {
    @Binds
    ViewWithFragmentComponentBuilder bind(PttApplication_HiltComponents.ViewWithFragmentC.Builder builder);
  }

  /**
   * Installed by ActivityC, which makes FragmentC a child of the activity component and gives
   * fragments access to activity-level bindings.
   */
  @Module(
      subcomponents = PttApplication_HiltComponents.FragmentC.class
  )
  @SuppressWarnings("org.jspecify.annotations.NullMarked")
  abstract interface FragmentCBuilderModule {
    @Binds
    FragmentComponentBuilder bind(PttApplication_HiltComponents.FragmentC.Builder builder);
  }

  /**
   * Also installed by ActivityC, so plain views hang off the activity component beside fragments
   * rather than under them.
   */
  @Module(
      subcomponents = PttApplication_HiltComponents.ViewC.class
  )
  @SuppressWarnings("org.jspecify.annotations.NullMarked")
  abstract interface ViewCBuilderModule {
    @Binds
    ViewComponentBuilder bind(PttApplication_HiltComponents.ViewC.Builder builder);
  }

  /**
   * Installed by ActivityRetainedC, not ActivityC, so view-model components are children of the
   * retained component and cannot reach activity-level bindings.
   */
  @Module(
      subcomponents = PttApplication_HiltComponents.ViewModelC.class
  )
  @SuppressWarnings("org.jspecify.annotations.NullMarked")
  abstract interface ViewModelCBuilderModule {
    @Binds
    ViewModelComponentBuilder bind(PttApplication_HiltComponents.ViewModelC.Builder builder);
  }

  /**
   * Installed by ActivityRetainedC, which places each activity component below the retained one.
   */
  @Module(
      subcomponents = PttApplication_HiltComponents.ActivityC.class
  )
  @SuppressWarnings("org.jspecify.annotations.NullMarked")
  abstract interface ActivityCBuilderModule {
    @Binds
    ActivityComponentBuilder bind(PttApplication_HiltComponents.ActivityC.Builder builder);
  }

  /**
   * Installed by SingletonC, so the retained component is created directly from the root.
   */
  @Module(
      subcomponents = PttApplication_HiltComponents.ActivityRetainedC.class
  )
  @SuppressWarnings("org.jspecify.annotations.NullMarked")
  abstract interface ActivityRetainedCBuilderModule {
    @Binds
    ActivityRetainedComponentBuilder bind(
        PttApplication_HiltComponents.ActivityRetainedC.Builder builder);
  }

  /**
   * Installed by SingletonC, so service components sit directly below the root, beside the
   * retained component rather than under any activity.
   */
  @Module(
      subcomponents = PttApplication_HiltComponents.ServiceC.class
  )
  @SuppressWarnings("org.jspecify.annotations.NullMarked")
  abstract interface ServiceCBuilderModule {
    @Binds
    ServiceComponentBuilder bind(PttApplication_HiltComponents.ServiceC.Builder builder);
  }

  /**
   * Leaf component: it installs no modules of its own and has no children, so it sees only what
   * FragmentC and the components above it provide.
   */
  @Subcomponent
  @SuppressWarnings("org.jspecify.annotations.NullMarked")
  public abstract static class ViewWithFragmentC implements ViewWithFragmentComponent,
      GeneratedComponent {
    /**
     * This is the Builder type that ViewWithFragmentCBuilderModule binds; the Subcomponent.Builder
     * annotation has Dagger generate its implementation.
     */
    @Subcomponent.Builder
    interface Builder extends ViewWithFragmentComponentBuilder {
    }
  }

  /**
   * Its only module adds the view-with-fragment child. Besides the component interface, it
   * implements entry points that let fragment code reach the default view-model factories and that
   * child's builder.
   */
  @Subcomponent(
      modules = PttApplication_HiltComponents.ViewWithFragmentCBuilderModule.class
  )
  @SuppressWarnings("org.jspecify.annotations.NullMarked")
  public abstract static class FragmentC implements FragmentComponent,
      DefaultViewModelFactories.FragmentEntryPoint,
      ViewComponentManager.ViewWithFragmentComponentBuilderEntryPoint,
      GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends FragmentComponentBuilder {
    }
  }

  /**
   * Leaf component for views attached directly to an activity; it installs no modules.
   */
  @Subcomponent
  @SuppressWarnings("org.jspecify.annotations.NullMarked")
  public abstract static class ViewC implements ViewComponent, GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ViewComponentBuilder {
    }
  }

  /**
   * Installs one BindsModule for each of twenty view models, plus the Hilt view-model factory
   * module. Each view model listed here has a matching KeyModule in ActivityRetainedC's list, and
   * the two lists are kept in step.
   */
  @Subcomponent(
      modules = {
          AppUpdateViewModel_HiltModules.BindsModule.class,
          DiagnosticsViewModel_HiltModules.BindsModule.class,
          DirectCallViewModel_HiltModules.BindsModule.class,
          EmailLoginViewModel_HiltModules.BindsModule.class,
          EmailSecurityViewModel_HiltModules.BindsModule.class,
          GroupDetailViewModel_HiltModules.BindsModule.class,
          GroupListViewModel_HiltModules.BindsModule.class,
          GroupShareViewModel_HiltModules.BindsModule.class,
          HiltWrapper_HiltViewModelFactory_ViewModelModule.class,
          LaunchResolverViewModel_HiltModules.BindsModule.class,
          LoginNameViewModel_HiltModules.BindsModule.class,
          LoginSetupViewModel_HiltModules.BindsModule.class,
          LoginViewModel_HiltModules.BindsModule.class,
          MembersViewModel_HiltModules.BindsModule.class,
          OfflinePendingViewModel_HiltModules.BindsModule.class,
          OwnerExitViewModel_HiltModules.BindsModule.class,
          ProfileViewModel_HiltModules.BindsModule.class,
          PttViewModel_HiltModules.BindsModule.class,
          QrScanVm_HiltModules.BindsModule.class,
          QrShareVm_HiltModules.BindsModule.class,
          RecordingViewModel_HiltModules.BindsModule.class
      }
  )
  @SuppressWarnings("org.jspecify.annotations.NullMarked")
  public abstract static class ViewModelC implements ViewModelComponent,
      HiltViewModelFactory.ViewModelFactoriesEntryPoint,
      GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ViewModelComponentBuilder {
    }
  }

  /**
   * Activity-level component: it can inject MainActivity through MainActivity_GeneratedInjector,
   * and its builder modules make FragmentC and ViewC its children.
   */
  @Subcomponent(
      modules = {
          HiltWrapper_ActivityModule.class,
          HiltWrapper_DefaultViewModelFactories_ActivityModule.class,
          PttApplication_HiltComponents.FragmentCBuilderModule.class,
          PttApplication_HiltComponents.ViewCBuilderModule.class
      }
  )
  @SuppressWarnings("org.jspecify.annotations.NullMarked")
  public abstract static class ActivityC implements MainActivity_GeneratedInjector,
      ActivityComponent,
      DefaultViewModelFactories.ActivityEntryPoint,
      HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint,
      FragmentComponentManager.FragmentComponentBuilderEntryPoint,
      ViewComponentManager.ViewComponentBuilderEntryPoint,
      GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ActivityComponentBuilder {
    }
  }

  /**
   * Besides the builders for ActivityC and ViewModelC, it installs a KeyModule for each of the
   * same twenty view models found in ViewModelC. It also installs lifecycle and SavedStateHandle
   * support modules, whose bindings the view-model components below it can use.
   */
  @Subcomponent(
      modules = {
          AppUpdateViewModel_HiltModules.KeyModule.class,
          DiagnosticsViewModel_HiltModules.KeyModule.class,
          DirectCallViewModel_HiltModules.KeyModule.class,
          EmailLoginViewModel_HiltModules.KeyModule.class,
          EmailSecurityViewModel_HiltModules.KeyModule.class,
          GroupDetailViewModel_HiltModules.KeyModule.class,
          GroupListViewModel_HiltModules.KeyModule.class,
          GroupShareViewModel_HiltModules.KeyModule.class,
          HiltWrapper_ActivityRetainedComponentManager_LifecycleModule.class,
          HiltWrapper_SavedStateHandleModule.class,
          LaunchResolverViewModel_HiltModules.KeyModule.class,
          LoginNameViewModel_HiltModules.KeyModule.class,
          LoginSetupViewModel_HiltModules.KeyModule.class,
          LoginViewModel_HiltModules.KeyModule.class,
          MembersViewModel_HiltModules.KeyModule.class,
          OfflinePendingViewModel_HiltModules.KeyModule.class,
          OwnerExitViewModel_HiltModules.KeyModule.class,
          ProfileViewModel_HiltModules.KeyModule.class,
          PttApplication_HiltComponents.ActivityCBuilderModule.class,
          PttApplication_HiltComponents.ViewModelCBuilderModule.class,
          PttViewModel_HiltModules.KeyModule.class,
          QrScanVm_HiltModules.KeyModule.class,
          QrShareVm_HiltModules.KeyModule.class,
          RecordingViewModel_HiltModules.KeyModule.class
      }
  )
  @SuppressWarnings("org.jspecify.annotations.NullMarked")
  public abstract static class ActivityRetainedC implements ActivityRetainedComponent,
      ActivityComponentManager.ActivityComponentBuilderEntryPoint,
      HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint,
      GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ActivityRetainedComponentBuilder {
    }
  }

  /**
   * Service component with no modules of its own; its two generated injectors let it fill the
   * dependencies of the messaging service and the update download service.
   */
  @Subcomponent
  @SuppressWarnings("org.jspecify.annotations.NullMarked")
  public abstract static class ServiceC implements PttFcmMessagingService_GeneratedInjector,
      AppUpdateDownloadService_GeneratedInjector,
      ServiceComponent,
      GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ServiceComponentBuilder {
    }
  }

  @Component(
      modules = {
          AppUpdateIdentityModule.class,
          AppUpdateNetworkModule.class,
          ApplicationContextModule.class,
          HiltWrapper_FragmentGetContextFix_FragmentGetContextFixModule.class,
          NetworkModule.class,
          PttApplication_HiltComponents.ActivityRetainedCBuilderModule.class,
          PttApplication_HiltComponents.ServiceCBuilderModule.class,
          PttModule.class
      }
  )
  @Singleton
  @SuppressWarnings("org.jspecify.annotations.NullMarked")
  public abstract static class SingletonC implements PttApplication_GeneratedInjector,
      LiveKitManagerEntryPoint,
      FragmentGetContextFix.FragmentGetContextFixEntryPoint,
      HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint,
      ServiceComponentManager.ServiceComponentBuilderEntryPoint,
      SingletonComponent,
      GeneratedComponent {
  }
}
