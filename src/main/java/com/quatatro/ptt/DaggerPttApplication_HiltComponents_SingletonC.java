/*
 * Builds and holds the object graph for an Android app with dependency injection, using a tree of
 * scoped components: one application-wide singleton component, one for each retained activity,
 * activity, fragment, view, view model and service. Each child component is made through a small
 * builder that takes one runtime object, such as an Activity or a SavedStateHandle, and a
 * reference to every ancestor component. Application-wide objects are reached through memoizing
 * providers in the singleton component, so the network stack, repositories and stores are created
 * once, on first use, and then shared. View models are created fresh on each request through an
 * integer-switched provider. Activities and services get their fields filled from those shared
 * providers.
 */
package com.quatatro.ptt;

import android.app.Activity;
import android.app.Service;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.SavedStateHandle;
import androidx.lifecycle.ViewModel;

import com.quatatro.ptt.data.ApiService;
import com.quatatro.ptt.data.AppUpdatePreference;
import com.quatatro.ptt.data.AppUpdateRepository;
import com.quatatro.ptt.data.AuthRepository;
import com.quatatro.ptt.data.DeviceRepository;
import com.quatatro.ptt.data.DirectCallSocketRepository;
import com.quatatro.ptt.data.EmailAuthRepository;
import com.quatatro.ptt.data.GroupRepository;
import com.quatatro.ptt.data.LoginSetupStore;
import com.quatatro.ptt.data.MessageRepository;
import com.quatatro.ptt.data.PresenceRepository;
import com.quatatro.ptt.data.PttRepository;
import com.quatatro.ptt.data.RecordingRepository;
import com.quatatro.ptt.data.TokenStore;
import com.quatatro.ptt.data.UserProfileRepository;
import com.quatatro.ptt.data.livekit.PttLiveKitManager;
import com.quatatro.ptt.data.runtime.BackgroundListeningLeaseStore;
import com.quatatro.ptt.data.runtime.BackgroundListeningLeaseValidator;
import com.quatatro.ptt.data.runtime.PttRuntimeSessionController;
import com.quatatro.ptt.data.update.AppUpdateApkVerifier;
import com.quatatro.ptt.data.update.AppUpdateArtifactStore;
import com.quatatro.ptt.data.update.AppUpdateDownloader;
import com.quatatro.ptt.data.update.AppUpdateInstaller;
import com.quatatro.ptt.data.update.PackageManagerAppUpdateArchiveInspector;
import com.quatatro.ptt.di.AppUpdateNetworkModule_ProvideAppUpdateDownloadClientFactory;
import com.quatatro.ptt.di.NetworkModule;
import com.quatatro.ptt.di.NetworkModule_ProvideApiBaseUrlFactory;
import com.quatatro.ptt.di.NetworkModule_ProvideApiServiceFactory;
import com.quatatro.ptt.di.NetworkModule_ProvideCredentialApiServiceFactory;
import com.quatatro.ptt.di.NetworkModule_ProvideMoshiFactory;
import com.quatatro.ptt.di.NetworkModule_ProvideOkHttpFactory;
import com.quatatro.ptt.di.NetworkModule_ProvideRetrofitFactory;
import com.quatatro.ptt.di.PttModule_ProvideLiveKitUrlFactory;
import com.quatatro.ptt.di.RefreshAuthInterceptor;
import com.quatatro.ptt.navigation.PendingInviteStore;
import com.quatatro.ptt.push.FcmTokenManager;
import com.quatatro.ptt.push.PttFcmMessagingService;
import com.quatatro.ptt.push.PttFcmMessagingService_MembersInjector;
import com.quatatro.ptt.service.AppUpdateDownloadController;
import com.quatatro.ptt.service.AppUpdateDownloadService;
import com.quatatro.ptt.service.AppUpdateDownloadService_MembersInjector;
import com.quatatro.ptt.ui.diagnostics.DiagnosticsViewModel;
import com.quatatro.ptt.ui.diagnostics.DiagnosticsViewModel_HiltModules;
import com.quatatro.ptt.ui.message.OfflinePendingViewModel;
import com.quatatro.ptt.ui.message.OfflinePendingViewModel_HiltModules;
import com.quatatro.ptt.util.PttVibrator;
import com.quatatro.ptt.vm.AppUpdateViewModel;
import com.quatatro.ptt.vm.AppUpdateViewModel_HiltModules;
import com.quatatro.ptt.vm.DirectCallViewModel;
import com.quatatro.ptt.vm.DirectCallViewModel_HiltModules;
import com.quatatro.ptt.vm.EmailLoginViewModel;
import com.quatatro.ptt.vm.EmailLoginViewModel_HiltModules;
import com.quatatro.ptt.vm.EmailSecurityViewModel;
import com.quatatro.ptt.vm.EmailSecurityViewModel_HiltModules;
import com.quatatro.ptt.vm.GroupDetailViewModel;
import com.quatatro.ptt.vm.GroupDetailViewModel_HiltModules;
import com.quatatro.ptt.vm.GroupListViewModel;
import com.quatatro.ptt.vm.GroupListViewModel_HiltModules;
import com.quatatro.ptt.vm.GroupShareViewModel;
import com.quatatro.ptt.vm.GroupShareViewModel_HiltModules;
import com.quatatro.ptt.vm.LaunchResolverViewModel;
import com.quatatro.ptt.vm.LaunchResolverViewModel_HiltModules;
import com.quatatro.ptt.vm.LoginNameViewModel;
import com.quatatro.ptt.vm.LoginNameViewModel_HiltModules;
import com.quatatro.ptt.vm.LoginSetupViewModel;
import com.quatatro.ptt.vm.LoginSetupViewModel_HiltModules;
import com.quatatro.ptt.vm.LoginViewModel;
import com.quatatro.ptt.vm.LoginViewModel_HiltModules;
import com.quatatro.ptt.vm.MembersViewModel;
import com.quatatro.ptt.vm.MembersViewModel_HiltModules;
import com.quatatro.ptt.vm.OwnerExitViewModel;
import com.quatatro.ptt.vm.OwnerExitViewModel_HiltModules;
import com.quatatro.ptt.vm.ProfileViewModel;
import com.quatatro.ptt.vm.ProfileViewModel_HiltModules;
import com.quatatro.ptt.vm.PttViewModel;
import com.quatatro.ptt.vm.PttViewModel_HiltModules;
import com.quatatro.ptt.vm.QrScanVm;
import com.quatatro.ptt.vm.QrScanVm_HiltModules;
import com.quatatro.ptt.vm.QrShareVm;
import com.quatatro.ptt.vm.QrShareVm_HiltModules;
import com.quatatro.ptt.vm.RecordingViewModel;
import com.quatatro.ptt.vm.RecordingViewModel_HiltModules;
import com.squareup.moshi.Moshi;

import dagger.hilt.android.ActivityRetainedLifecycle;
import dagger.hilt.android.ViewModelLifecycle;
import dagger.hilt.android.internal.builders.ActivityComponentBuilder;
import dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder;
import dagger.hilt.android.internal.builders.FragmentComponentBuilder;
import dagger.hilt.android.internal.builders.ServiceComponentBuilder;
import dagger.hilt.android.internal.builders.ViewComponentBuilder;
import dagger.hilt.android.internal.builders.ViewModelComponentBuilder;
import dagger.hilt.android.internal.builders.ViewWithFragmentComponentBuilder;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories_InternalFactoryFactory_Factory;
import dagger.hilt.android.internal.managers.ActivityRetainedComponentManager_LifecycleModule_ProvideActivityRetainedLifecycleFactory;
import dagger.hilt.android.internal.managers.SavedStateHandleHolder;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.android.internal.modules.ApplicationContextModule_ProvideApplicationFactory;
import dagger.hilt.android.internal.modules.ApplicationContextModule_ProvideContextFactory;
import dagger.internal.DoubleCheck;
import dagger.internal.KeepFieldType;
import dagger.internal.LazyClassKeyMap;
import dagger.internal.MapBuilder;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;

/**
 * Raw and unchecked casts are needed here because typed providers are stored in maps whose value
 * type is the wider javax.inject.Provider of ViewModel, and because the switching providers cast
 * their results to T.
 */
@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class DaggerPttApplication_HiltComponents_SingletonC {
  // The constructor is private and the class holds no state; the only way in is builder(), which
  // yields the singleton component.
  private DaggerPttApplication_HiltComponents_SingletonC() {
  }

  // Returns a fresh builder on every call, so two calls followed by build() would produce two
  // independent graphs, each with its own set of memoized singletons.
  public static Builder builder() {
    return new Builder();
  }

  // Collects the one required input of the singleton component, the ApplicationContextModule,
  // which later supplies both the Context and the Application passed to many constructors below.
  public static final class Builder {
    private ApplicationContextModule applicationContextModule;

    private Builder() {
    }

    /**
     * Rejects null at once through checkNotNull, so a null module fails here rather than later in
     * build(); calling it twice keeps only the last module.
     */
    public Builder applicationContextModule(ApplicationContextModule applicationContextModule) {
      this.applicationContextModule = Preconditions.checkNotNull(applicationContextModule);
      return this;
    }

    /**
     * Produces the root component; it must be called after applicationContextModule(), or
     * checkBuilderRequirement throws an IllegalStateException naming ApplicationContextModule.
     */
    public PttApplication_HiltComponents.SingletonC build() {
      Preconditions.checkBuilderRequirement(applicationContextModule, ApplicationContextModule.class);
      return new SingletonCImpl(applicationContextModule);
    }
  }

  // Builds the component for a view that sits inside a fragment; the four ancestor components are
  // fixed when FragmentCImpl makes this builder, and only the View is left for the caller to
  // supply.
  private static final class ViewWithFragmentCBuilder implements PttApplication_HiltComponents.ViewWithFragmentC.Builder {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private final ActivityCImpl activityCImpl;

    private final FragmentCImpl fragmentCImpl;

    /**
     * Stays null until view() is called; build() relies on that null to detect a missing view.
     */
    private View view;

    private ViewWithFragmentCBuilder(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl, ActivityCImpl activityCImpl,
        FragmentCImpl fragmentCImpl) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
      this.activityCImpl = activityCImpl;
      this.fragmentCImpl = fragmentCImpl;
    }

    @Override
    public ViewWithFragmentCBuilder view(View view) {
      this.view = Preconditions.checkNotNull(view);
      return this;
    }

    @Override
    public PttApplication_HiltComponents.ViewWithFragmentC build() {
      // A builder used without first calling view() fails here rather than producing a component
      // with no view.
      Preconditions.checkBuilderRequirement(view, View.class);
      return new ViewWithFragmentCImpl(singletonCImpl, activityRetainedCImpl, activityCImpl, fragmentCImpl, view);
    }
  }

  // Builds the component for a view attached directly to an activity, with no fragment ancestor;
  // ActivityCImpl fixes the three ancestors when it creates this builder.
  private static final class ViewCBuilder implements PttApplication_HiltComponents.ViewC.Builder {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private final ActivityCImpl activityCImpl;

    private View view;

    private ViewCBuilder(SingletonCImpl singletonCImpl, ActivityRetainedCImpl activityRetainedCImpl,
        ActivityCImpl activityCImpl) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
      this.activityCImpl = activityCImpl;
    }

    @Override
    public ViewCBuilder view(View view) {
      this.view = Preconditions.checkNotNull(view);
      return this;
    }

    @Override
    public PttApplication_HiltComponents.ViewC build() {
      Preconditions.checkBuilderRequirement(view, View.class);
      return new ViewCImpl(singletonCImpl, activityRetainedCImpl, activityCImpl, view);
    }
  }

  // Builds a view model component under a retained activity component; both a SavedStateHandle and
  // a ViewModelLifecycle must be set before build(), in either order.
  private static final class ViewModelCBuilder implements PttApplication_HiltComponents.ViewModelC.Builder {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private SavedStateHandle savedStateHandle;

    private ViewModelLifecycle viewModelLifecycle;

    private ViewModelCBuilder(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
    }

    @Override
    public ViewModelCBuilder savedStateHandle(SavedStateHandle handle) {
      this.savedStateHandle = Preconditions.checkNotNull(handle);
      return this;
    }

    @Override
    public ViewModelCBuilder viewModelLifecycle(ViewModelLifecycle viewModelLifecycle) {
      this.viewModelLifecycle = Preconditions.checkNotNull(viewModelLifecycle);
      return this;
    }

    @Override
    public PttApplication_HiltComponents.ViewModelC build() {
      // Both requirements are checked in turn, so a builder missing both inputs reports the
      // SavedStateHandle first.
      Preconditions.checkBuilderRequirement(savedStateHandle, SavedStateHandle.class);
      Preconditions.checkBuilderRequirement(viewModelLifecycle, ViewModelLifecycle.class);
      return new ViewModelCImpl(singletonCImpl, activityRetainedCImpl, savedStateHandle, viewModelLifecycle);
    }
  }

  // Builds an activity component under a given retained activity component; the caller supplies
  // the Activity instance itself.
  private static final class ActivityCBuilder implements PttApplication_HiltComponents.ActivityC.Builder {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private Activity activity;

    private ActivityCBuilder(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
    }

    @Override
    public ActivityCBuilder activity(Activity activity) {
      this.activity = Preconditions.checkNotNull(activity);
      return this;
    }

    @Override
    public PttApplication_HiltComponents.ActivityC build() {
      Preconditions.checkBuilderRequirement(activity, Activity.class);
      return new ActivityCImpl(singletonCImpl, activityRetainedCImpl, activity);
    }
  }

  // Builds a fragment component, which always carries the singleton, retained and activity
  // components it was made from, so anything built below it can still reach the shared providers.
  private static final class FragmentCBuilder implements PttApplication_HiltComponents.FragmentC.Builder {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private final ActivityCImpl activityCImpl;

    private Fragment fragment;

    private FragmentCBuilder(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl, ActivityCImpl activityCImpl) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
      this.activityCImpl = activityCImpl;
    }

    @Override
    public FragmentCBuilder fragment(Fragment fragment) {
      this.fragment = Preconditions.checkNotNull(fragment);
      return this;
    }

    @Override
    public PttApplication_HiltComponents.FragmentC build() {
      Preconditions.checkBuilderRequirement(fragment, Fragment.class);
      return new FragmentCImpl(singletonCImpl, activityRetainedCImpl, activityCImpl, fragment);
    }
  }

  // Component for a view inside a fragment; it only stores its ancestors and offers no bindings or
  // injection methods of its own.
  private static final class ViewWithFragmentCImpl extends PttApplication_HiltComponents.ViewWithFragmentC {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private final ActivityCImpl activityCImpl;

    private final FragmentCImpl fragmentCImpl;

    /**
     * A reference to itself, kept so the component can be passed to child builders or providers by
     * field name in the same way as its ancestors.
     */
    private final ViewWithFragmentCImpl viewWithFragmentCImpl = this;

    private ViewWithFragmentCImpl(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl, ActivityCImpl activityCImpl,
        FragmentCImpl fragmentCImpl, View viewParam) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
      this.activityCImpl = activityCImpl;
      this.fragmentCImpl = fragmentCImpl;


    }
  }

  // Fragment-level component; the Fragment passed in is not stored, and the component mainly
  // forwards view model factory requests to its activity and hands out view-with-fragment
  // builders.
  private static final class FragmentCImpl extends PttApplication_HiltComponents.FragmentC {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private final ActivityCImpl activityCImpl;

    private final FragmentCImpl fragmentCImpl = this;

    private FragmentCImpl(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl, ActivityCImpl activityCImpl,
        Fragment fragmentParam) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
      this.activityCImpl = activityCImpl;


    }

    /**
     * Delegates to the owning activity component, so a fragment sees the same 20 view model keys
     * and builds its view models through the same retained component as its activity.
     */
    @Override
    public DefaultViewModelFactories.InternalFactoryFactory getHiltInternalFactoryFactory() {
      return activityCImpl.getHiltInternalFactoryFactory();
    }

    /**
     * Each call gives a new builder bound to this fragment component and its three ancestors.
     */
    @Override
    public ViewWithFragmentComponentBuilder viewWithFragmentComponentBuilder() {
      return new ViewWithFragmentCBuilder(singletonCImpl, activityRetainedCImpl, activityCImpl, fragmentCImpl);
    }
  }

  // Component for a view hosted directly by an activity; like the fragment-hosted view component
  // it only holds its ancestors.
  private static final class ViewCImpl extends PttApplication_HiltComponents.ViewC {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private final ActivityCImpl activityCImpl;

    private final ViewCImpl viewCImpl = this;

    private ViewCImpl(SingletonCImpl singletonCImpl, ActivityRetainedCImpl activityRetainedCImpl,
        ActivityCImpl activityCImpl, View viewParam) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
      this.activityCImpl = activityCImpl;


    }
  }

  // Activity-level component: it injects MainActivity, supplies the view model factory wiring for
  // this activity, and creates fragment, view and view model builders, each tied to the same
  // singleton and retained components.
  private static final class ActivityCImpl extends PttApplication_HiltComponents.ActivityC {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private final ActivityCImpl activityCImpl = this;

    private ActivityCImpl(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl, Activity activityParam) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;


    }

    /**
     * Public entry for field injection of MainActivity; all the work is in injectMainActivity2.
     */
    @Override
    public void injectMainActivity(MainActivity mainActivity) {
      injectMainActivity2(mainActivity);
    }

    /**
     * Wraps the view model key map and a new ViewModelCBuilder into the factory object; the
     * builder is only used later, when a view model is actually requested.
     */
    @Override
    public DefaultViewModelFactories.InternalFactoryFactory getHiltInternalFactoryFactory() {
      return DefaultViewModelFactories_InternalFactoryFactory_Factory.newInstance(getViewModelKeys(), new ViewModelCBuilder(singletonCImpl, activityRetainedCImpl));
    }

    /**
     * Returns a map from view model class to Boolean for exactly the 20 view model types this
     * graph can build; the map is built again on each call.
     */
    @Override
    public Map<Class<?>, Boolean> getViewModelKeys() {
      // Keys go in as class-name strings from LazyClassKeyProvider and LazyClassKeyMap turns them
      // into Class keys, so each string must match its class's full name; the builder is sized for
      // 20 and the chain adds 20 entries, one for each view model type.
      return LazyClassKeyMap.<Boolean>of(MapBuilder.<String, Boolean>newMapBuilder(20).put(LazyClassKeyProvider.com_quatatro_ptt_vm_AppUpdateViewModel, AppUpdateViewModel_HiltModules.KeyModule.provide()).put(LazyClassKeyProvider.com_quatatro_ptt_ui_diagnostics_DiagnosticsViewModel, DiagnosticsViewModel_HiltModules.KeyModule.provide()).put(LazyClassKeyProvider.com_quatatro_ptt_vm_DirectCallViewModel, DirectCallViewModel_HiltModules.KeyModule.provide()).put(LazyClassKeyProvider.com_quatatro_ptt_vm_EmailLoginViewModel, EmailLoginViewModel_HiltModules.KeyModule.provide()).put(LazyClassKeyProvider.com_quatatro_ptt_vm_EmailSecurityViewModel, EmailSecurityViewModel_HiltModules.KeyModule.provide()).put(LazyClassKeyProvider.com_quatatro_ptt_vm_GroupDetailViewModel, GroupDetailViewModel_HiltModules.KeyModule.provide()).put(LazyClassKeyProvider.com_quatatro_ptt_vm_GroupListViewModel, GroupListViewModel_HiltModules.KeyModule.provide()).put(LazyClassKeyProvider.com_quatatro_ptt_vm_GroupShareViewModel, GroupShareViewModel_HiltModules.KeyModule.provide()).put(LazyClassKeyProvider.com_quatatro_ptt_vm_LaunchResolverViewModel, LaunchResolverViewModel_HiltModules.KeyModule.provide()).put(LazyClassKeyProvider.com_quatatro_ptt_vm_LoginNameViewModel, LoginNameViewModel_HiltModules.KeyModule.provide()).put(LazyClassKeyProvider.com_quatatro_ptt_vm_LoginSetupViewModel, LoginSetupViewModel_HiltModules.KeyModule.provide()).put(LazyClassKeyProvider.com_quatatro_ptt_vm_LoginViewModel, LoginViewModel_HiltModules.KeyModule.provide()).put(LazyClassKeyProvider.com_quatatro_ptt_vm_MembersViewModel, MembersViewModel_HiltModules.KeyModule.provide()).put(LazyClassKeyProvider.com_quatatro_ptt_ui_message_OfflinePendingViewModel, OfflinePendingViewModel_HiltModules.KeyModule.provide()).put(LazyClassKeyProvider.com_quatatro_ptt_vm_OwnerExitViewModel, OwnerExitViewModel_HiltModules.KeyModule.provide()).put(LazyClassKeyProvider.com_quatatro_ptt_vm_ProfileViewModel, ProfileViewModel_HiltModules.KeyModule.provide()).put(LazyClassKeyProvider.com_quatatro_ptt_vm_PttViewModel, PttViewModel_HiltModules.KeyModule.provide()).put(LazyClassKeyProvider.com_quatatro_ptt_vm_QrScanVm, QrScanVm_HiltModules.KeyModule.provide()).put(LazyClassKeyProvider.com_quatatro_ptt_vm_QrShareVm, QrShareVm_HiltModules.KeyModule.provide()).put(LazyClassKeyProvider.com_quatatro_ptt_vm_RecordingViewModel, RecordingViewModel_HiltModules.KeyModule.provide()).build());
    }

    /**
     * Each call returns a new view model builder under this activity's retained component, so view
     * models built through it outlive a single activity instance only as far as that retained
     * component does.
     */
    @Override
    public ViewModelComponentBuilder getViewModelComponentBuilder() {
      return new ViewModelCBuilder(singletonCImpl, activityRetainedCImpl);
    }

    /**
     * Creates a builder for a fragment hosted by this activity; all fragments of one activity
     * share this activity component as their parent.
     */
    @Override
    public FragmentComponentBuilder fragmentComponentBuilder() {
      return new FragmentCBuilder(singletonCImpl, activityRetainedCImpl, activityCImpl);
    }

    /**
     * Creates a builder for a view attached directly to this activity, with no fragment in
     * between.
     */
    @Override
    public ViewComponentBuilder viewComponentBuilder() {
      return new ViewCBuilder(singletonCImpl, activityRetainedCImpl, activityCImpl);
    }

    /**
     * Fills MainActivity's fields one by one through its members injector; every value comes from
     * a memoizing singleton provider, so the activity receives the very same repository, token
     * store, session controller, media manager, push token manager and invite store instances as
     * the rest of the app.
     */
    private MainActivity injectMainActivity2(MainActivity instance) {
      // The first get() on any of these providers may build a long chain of dependencies; for
      // example the repository here pulls in the API service, the HTTP client and the token store
      // on first use.
      MainActivity_MembersInjector.injectAuthRepo(instance, singletonCImpl.authRepositoryProvider.get());
      MainActivity_MembersInjector.injectPttRepo(instance, singletonCImpl.pttRepositoryProvider.get());
      MainActivity_MembersInjector.injectTokenStore(instance, singletonCImpl.tokenStoreProvider.get());
      MainActivity_MembersInjector.injectRuntimeSessionController(instance, singletonCImpl.pttRuntimeSessionControllerProvider.get());
      MainActivity_MembersInjector.injectLiveKit(instance, singletonCImpl.pttLiveKitManagerProvider.get());
      MainActivity_MembersInjector.injectFcmTokenManager(instance, singletonCImpl.fcmTokenManagerProvider.get());
      MainActivity_MembersInjector.injectPendingInviteStore(instance, singletonCImpl.pendingInviteStoreProvider.get());
      return instance;
    }

    /**
     * Holds the class-name strings used as map keys in getViewModelKeys, plus typed fields that
     * keep each named class reachable.
     */
    private static final class LazyClassKeyProvider {
      /**
       * Each string must equal the full name of the class it stands for, because LazyClassKeyMap
       * looks classes up by these names; renaming a view model class without changing its string
       * breaks the lookup.
       */
      static String com_quatatro_ptt_vm_PttViewModel = "com.quatatro.ptt.vm.PttViewModel";

      static String com_quatatro_ptt_vm_OwnerExitViewModel = "com.quatatro.ptt.vm.OwnerExitViewModel";

      static String com_quatatro_ptt_ui_message_OfflinePendingViewModel = "com.quatatro.ptt.ui.message.OfflinePendingViewModel";

      static String com_quatatro_ptt_vm_DirectCallViewModel = "com.quatatro.ptt.vm.DirectCallViewModel";

      static String com_quatatro_ptt_vm_EmailSecurityViewModel = "com.quatatro.ptt.vm.EmailSecurityViewModel";

      static String com_quatatro_ptt_vm_GroupDetailViewModel = "com.quatatro.ptt.vm.GroupDetailViewModel";

      static String com_quatatro_ptt_vm_LoginNameViewModel = "com.quatatro.ptt.vm.LoginNameViewModel";

      static String com_quatatro_ptt_vm_QrShareVm = "com.quatatro.ptt.vm.QrShareVm";

      static String com_quatatro_ptt_vm_LoginViewModel = "com.quatatro.ptt.vm.LoginViewModel";

      static String com_quatatro_ptt_vm_MembersViewModel = "com.quatatro.ptt.vm.MembersViewModel";

      static String com_quatatro_ptt_vm_GroupListViewModel = "com.quatatro.ptt.vm.GroupListViewModel";

      static String com_quatatro_ptt_vm_LaunchResolverViewModel = "com.quatatro.ptt.vm.LaunchResolverViewModel";

      static String com_quatatro_ptt_vm_RecordingViewModel = "com.quatatro.ptt.vm.RecordingViewModel";

      static String com_quatatro_ptt_vm_GroupShareViewModel = "com.quatatro.ptt.vm.GroupShareViewModel";

      static String com_quatatro_ptt_ui_diagnostics_DiagnosticsViewModel = "com.quatatro.ptt.ui.diagnostics.DiagnosticsViewModel";

      static String com_quatatro_ptt_vm_AppUpdateViewModel = "com.quatatro.ptt.vm.AppUpdateViewModel";

      static String com_quatatro_ptt_vm_EmailLoginViewModel = "com.quatatro.ptt.vm.EmailLoginViewModel";

      static String com_quatatro_ptt_vm_LoginSetupViewModel = "com.quatatro.ptt.vm.LoginSetupViewModel";

      static String com_quatatro_ptt_vm_QrScanVm = "com.quatatro.ptt.vm.QrScanVm";

      static String com_quatatro_ptt_vm_ProfileViewModel = "com.quatatro.ptt.vm.ProfileViewModel";

      /**
       * These fields are never read; the KeepFieldType annotation marks the field's type as needed
       * so that code shrinking keeps the class and its name, which keeps the string keys above
       * matching real classes.
       */
      @KeepFieldType
      PttViewModel com_quatatro_ptt_vm_PttViewModel2;

      @KeepFieldType
      OwnerExitViewModel com_quatatro_ptt_vm_OwnerExitViewModel2;

      @KeepFieldType
      OfflinePendingViewModel com_quatatro_ptt_ui_message_OfflinePendingViewModel2;

      @KeepFieldType
      DirectCallViewModel com_quatatro_ptt_vm_DirectCallViewModel2;

      @KeepFieldType
      EmailSecurityViewModel com_quatatro_ptt_vm_EmailSecurityViewModel2;

      @KeepFieldType
      GroupDetailViewModel com_quatatro_ptt_vm_GroupDetailViewModel2;

      @KeepFieldType
      LoginNameViewModel com_quatatro_ptt_vm_LoginNameViewModel2;

      @KeepFieldType
      QrShareVm com_quatatro_ptt_vm_QrShareVm2;

      @KeepFieldType
      LoginViewModel com_quatatro_ptt_vm_LoginViewModel2;

      @KeepFieldType
      MembersViewModel com_quatatro_ptt_vm_MembersViewModel2;

      @KeepFieldType
      GroupListViewModel com_quatatro_ptt_vm_GroupListViewModel2;

      @KeepFieldType
      LaunchResolverViewModel com_quatatro_ptt_vm_LaunchResolverViewModel2;

      @KeepFieldType
      RecordingViewModel com_quatatro_ptt_vm_RecordingViewModel2;

      @KeepFieldType
      GroupShareViewModel com_quatatro_ptt_vm_GroupShareViewModel2;

      @KeepFieldType
      DiagnosticsViewModel com_quatatro_ptt_ui_diagnostics_DiagnosticsViewModel2;

      @KeepFieldType
      AppUpdateViewModel com_quatatro_ptt_vm_AppUpdateViewModel2;

      @KeepFieldType
      EmailLoginViewModel com_quatatro_ptt_vm_EmailLoginViewModel2;

      @KeepFieldType
      LoginSetupViewModel com_quatatro_ptt_vm_LoginSetupViewModel2;

      @KeepFieldType
      QrScanVm com_quatatro_ptt_vm_QrScanVm2;

      @KeepFieldType
      ProfileViewModel com_quatatro_ptt_vm_ProfileViewModel2;
    }
  }

  // View model component: it holds one provider for each of the 20 view model types and exposes
  // them as a map keyed by class, so the view model factory can pick the right constructor at
  // runtime.
  private static final class ViewModelCImpl extends PttApplication_HiltComponents.ViewModelC {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private final ViewModelCImpl viewModelCImpl = this;

    /**
     * These providers are not memoized, so each get() constructs a new view model; any caching of
     * a view model across calls has to happen outside this component.
     */
    private Provider<AppUpdateViewModel> appUpdateViewModelProvider;

    private Provider<DiagnosticsViewModel> diagnosticsViewModelProvider;

    private Provider<DirectCallViewModel> directCallViewModelProvider;

    private Provider<EmailLoginViewModel> emailLoginViewModelProvider;

    private Provider<EmailSecurityViewModel> emailSecurityViewModelProvider;

    private Provider<GroupDetailViewModel> groupDetailViewModelProvider;

    private Provider<GroupListViewModel> groupListViewModelProvider;

    private Provider<GroupShareViewModel> groupShareViewModelProvider;

    private Provider<LaunchResolverViewModel> launchResolverViewModelProvider;

    private Provider<LoginNameViewModel> loginNameViewModelProvider;

    private Provider<LoginSetupViewModel> loginSetupViewModelProvider;

    private Provider<LoginViewModel> loginViewModelProvider;

    private Provider<MembersViewModel> membersViewModelProvider;

    private Provider<OfflinePendingViewModel> offlinePendingViewModelProvider;

    private Provider<OwnerExitViewModel> ownerExitViewModelProvider;

    private Provider<ProfileViewModel> profileViewModelProvider;

    private Provider<PttViewModel> pttViewModelProvider;

    private Provider<QrScanVm> qrScanVmProvider;

    private Provider<QrShareVm> qrShareVmProvider;

    private Provider<RecordingViewModel> recordingViewModelProvider;

    /**
     * The SavedStateHandle and ViewModelLifecycle are passed on to initialize but none of the
     * providers below reads them.
     */
    private ViewModelCImpl(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl, SavedStateHandle savedStateHandleParam,
        ViewModelLifecycle viewModelLifecycleParam) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;

      // Must run inside the constructor, because getHiltViewModelMap reads the provider fields and
      // would put nulls into the map if they were still unset.
      initialize(savedStateHandleParam, viewModelLifecycleParam);

    }

    /**
     * Assigns one SwitchingProvider to each view model field; the integer given to each is the
     * case it selects in SwitchingProvider.get, so field and id must stay paired, for example
     * recordingViewModelProvider with 19.
     */
    @SuppressWarnings("unchecked")
    private void initialize(final SavedStateHandle savedStateHandleParam,
        final ViewModelLifecycle viewModelLifecycleParam) {
      // Providers are cheap holders; nothing is constructed until get() is called, so creating all
      // 20 here costs only 20 small objects per view model component.
      this.appUpdateViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 0);
      this.diagnosticsViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 1);
      this.directCallViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 2);
      this.emailLoginViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 3);
      this.emailSecurityViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 4);
      this.groupDetailViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 5);
      this.groupListViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 6);
      this.groupShareViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 7);
      this.launchResolverViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 8);
      this.loginNameViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 9);
      this.loginSetupViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 10);
      this.loginViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 11);
      this.membersViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 12);
      this.offlinePendingViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 13);
      this.ownerExitViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 14);
      this.profileViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 15);
      this.pttViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 16);
      this.qrScanVmProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 17);
      this.qrShareVmProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 18);
      this.recordingViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 19);
    }

    /**
     * Maps each of the 20 view model classes to its provider; a lookup for a class not in this map
     * finds nothing, so every view model the app asks for must have an entry here and a case in
     * SwitchingProvider.
     */
    @Override
    public Map<Class<?>, javax.inject.Provider<ViewModel>> getHiltViewModelMap() {
      // The raw (Provider) casts let a provider typed to one view model class be stored as a
      // provider of ViewModel; the entries follow the same key order as getViewModelKeys in the
      // activity component.
      return LazyClassKeyMap.<javax.inject.Provider<ViewModel>>of(MapBuilder.<String, javax.inject.Provider<ViewModel>>newMapBuilder(20).put(LazyClassKeyProvider.com_quatatro_ptt_vm_AppUpdateViewModel, ((Provider) appUpdateViewModelProvider)).put(LazyClassKeyProvider.com_quatatro_ptt_ui_diagnostics_DiagnosticsViewModel, ((Provider) diagnosticsViewModelProvider)).put(LazyClassKeyProvider.com_quatatro_ptt_vm_DirectCallViewModel, ((Provider) directCallViewModelProvider)).put(LazyClassKeyProvider.com_quatatro_ptt_vm_EmailLoginViewModel, ((Provider) emailLoginViewModelProvider)).put(LazyClassKeyProvider.com_quatatro_ptt_vm_EmailSecurityViewModel, ((Provider) emailSecurityViewModelProvider)).put(LazyClassKeyProvider.com_quatatro_ptt_vm_GroupDetailViewModel, ((Provider) groupDetailViewModelProvider)).put(LazyClassKeyProvider.com_quatatro_ptt_vm_GroupListViewModel, ((Provider) groupListViewModelProvider)).put(LazyClassKeyProvider.com_quatatro_ptt_vm_GroupShareViewModel, ((Provider) groupShareViewModelProvider)).put(LazyClassKeyProvider.com_quatatro_ptt_vm_LaunchResolverViewModel, ((Provider) launchResolverViewModelProvider)).put(LazyClassKeyProvider.com_quatatro_ptt_vm_LoginNameViewModel, ((Provider) loginNameViewModelProvider)).put(LazyClassKeyProvider.com_quatatro_ptt_vm_LoginSetupViewModel, ((Provider) loginSetupViewModelProvider)).put(LazyClassKeyProvider.com_quatatro_ptt_vm_LoginViewModel, ((Provider) loginViewModelProvider)).put(LazyClassKeyProvider.com_quatatro_ptt_vm_MembersViewModel, ((Provider) membersViewModelProvider)).put(LazyClassKeyProvider.com_quatatro_ptt_ui_message_OfflinePendingViewModel, ((Provider) offlinePendingViewModelProvider)).put(LazyClassKeyProvider.com_quatatro_ptt_vm_OwnerExitViewModel, ((Provider) ownerExitViewModelProvider)).put(LazyClassKeyProvider.com_quatatro_ptt_vm_ProfileViewModel, ((Provider) profileViewModelProvider)).put(LazyClassKeyProvider.com_quatatro_ptt_vm_PttViewModel, ((Provider) pttViewModelProvider)).put(LazyClassKeyProvider.com_quatatro_ptt_vm_QrScanVm, ((Provider) qrScanVmProvider)).put(LazyClassKeyProvider.com_quatatro_ptt_vm_QrShareVm, ((Provider) qrShareVmProvider)).put(LazyClassKeyProvider.com_quatatro_ptt_vm_RecordingViewModel, ((Provider) recordingViewModelProvider)).build());
    }

    /**
     * No view model in this graph is built through an assisted factory, so this map is always
     * empty.
     */
    @Override
    public Map<Class<?>, Object> getHiltViewModelAssistedMap() {
      return Collections.<Class<?>, Object>emptyMap();
    }

    /**
     * Same scheme as the activity component's key holder: strings name the view model classes for
     * LazyClassKeyMap, and the typed fields below keep those classes present under these names.
     */
    private static final class LazyClassKeyProvider {
      static String com_quatatro_ptt_ui_diagnostics_DiagnosticsViewModel = "com.quatatro.ptt.ui.diagnostics.DiagnosticsViewModel";

      static String com_quatatro_ptt_ui_message_OfflinePendingViewModel = "com.quatatro.ptt.ui.message.OfflinePendingViewModel";

      static String com_quatatro_ptt_vm_AppUpdateViewModel = "com.quatatro.ptt.vm.AppUpdateViewModel";

      static String com_quatatro_ptt_vm_DirectCallViewModel = "com.quatatro.ptt.vm.DirectCallViewModel";

      static String com_quatatro_ptt_vm_EmailLoginViewModel = "com.quatatro.ptt.vm.EmailLoginViewModel";

      static String com_quatatro_ptt_vm_EmailSecurityViewModel = "com.quatatro.ptt.vm.EmailSecurityViewModel";

      static String com_quatatro_ptt_vm_GroupDetailViewModel = "com.quatatro.ptt.vm.GroupDetailViewModel";

      static String com_quatatro_ptt_vm_GroupListViewModel = "com.quatatro.ptt.vm.GroupListViewModel";

      static String com_quatatro_ptt_vm_GroupShareViewModel = "com.quatatro.ptt.vm.GroupShareViewModel";

      static String com_quatatro_ptt_vm_LaunchResolverViewModel = "com.quatatro.ptt.vm.LaunchResolverViewModel";

      static String com_quatatro_ptt_vm_LoginNameViewModel = "com.quatatro.ptt.vm.LoginNameViewModel";

      static String com_quatatro_ptt_vm_LoginSetupViewModel = "com.quatatro.ptt.vm.LoginSetupViewModel";

      static String com_quatatro_ptt_vm_LoginViewModel = "com.quatatro.ptt.vm.LoginViewModel";

      static String com_quatatro_ptt_vm_MembersViewModel = "com.quatatro.ptt.vm.MembersViewModel";

      static String com_quatatro_ptt_vm_OwnerExitViewModel = "com.quatatro.ptt.vm.OwnerExitViewModel";

      static String com_quatatro_ptt_vm_ProfileViewModel = "com.quatatro.ptt.vm.ProfileViewModel";

      static String com_quatatro_ptt_vm_PttViewModel = "com.quatatro.ptt.vm.PttViewModel";

      static String com_quatatro_ptt_vm_QrScanVm = "com.quatatro.ptt.vm.QrScanVm";

      static String com_quatatro_ptt_vm_QrShareVm = "com.quatatro.ptt.vm.QrShareVm";

      static String com_quatatro_ptt_vm_RecordingViewModel = "com.quatatro.ptt.vm.RecordingViewModel";

      /**
       * Never read; each typed field, together with KeepFieldType, keeps its view model class from
       * being removed or renamed, so the string key above still resolves.
       */
      @KeepFieldType
      DiagnosticsViewModel com_quatatro_ptt_ui_diagnostics_DiagnosticsViewModel2;

      @KeepFieldType
      OfflinePendingViewModel com_quatatro_ptt_ui_message_OfflinePendingViewModel2;

      @KeepFieldType
      AppUpdateViewModel com_quatatro_ptt_vm_AppUpdateViewModel2;

      @KeepFieldType
      DirectCallViewModel com_quatatro_ptt_vm_DirectCallViewModel2;

      @KeepFieldType
      EmailLoginViewModel com_quatatro_ptt_vm_EmailLoginViewModel2;

      @KeepFieldType
      EmailSecurityViewModel com_quatatro_ptt_vm_EmailSecurityViewModel2;

      @KeepFieldType
      GroupDetailViewModel com_quatatro_ptt_vm_GroupDetailViewModel2;

      @KeepFieldType
      GroupListViewModel com_quatatro_ptt_vm_GroupListViewModel2;

      @KeepFieldType
      GroupShareViewModel com_quatatro_ptt_vm_GroupShareViewModel2;

      @KeepFieldType
      LaunchResolverViewModel com_quatatro_ptt_vm_LaunchResolverViewModel2;

      @KeepFieldType
      LoginNameViewModel com_quatatro_ptt_vm_LoginNameViewModel2;

      @KeepFieldType
      LoginSetupViewModel com_quatatro_ptt_vm_LoginSetupViewModel2;

      @KeepFieldType
      LoginViewModel com_quatatro_ptt_vm_LoginViewModel2;

      @KeepFieldType
      MembersViewModel com_quatatro_ptt_vm_MembersViewModel2;

      @KeepFieldType
      OwnerExitViewModel com_quatatro_ptt_vm_OwnerExitViewModel2;

      @KeepFieldType
      ProfileViewModel com_quatatro_ptt_vm_ProfileViewModel2;

      @KeepFieldType
      PttViewModel com_quatatro_ptt_vm_PttViewModel2;

      @KeepFieldType
      QrScanVm com_quatatro_ptt_vm_QrScanVm2;

      @KeepFieldType
      QrShareVm com_quatatro_ptt_vm_QrShareVm2;

      @KeepFieldType
      RecordingViewModel com_quatatro_ptt_vm_RecordingViewModel2;
    }

    /**
     * One provider class that serves all 20 view models by switching on an id; each instance
     * remembers its id and the components it may pull singletons from.
     */
    private static final class SwitchingProvider<T> implements Provider<T> {
      private final SingletonCImpl singletonCImpl;

      private final ActivityRetainedCImpl activityRetainedCImpl;

      private final ViewModelCImpl viewModelCImpl;

      /**
       * Selects the case in get(); valid values are 0 to 19, as assigned in initialize.
       */
      private final int id;

      SwitchingProvider(SingletonCImpl singletonCImpl, ActivityRetainedCImpl activityRetainedCImpl,
          ViewModelCImpl viewModelCImpl, int id) {
        this.singletonCImpl = singletonCImpl;
        this.activityRetainedCImpl = activityRetainedCImpl;
        this.viewModelCImpl = viewModelCImpl;
        this.id = id;
      }

      @SuppressWarnings("unchecked")
      @Override
      public T get() {
        // Any id outside 0 to 19 reaches the default case and throws an AssertionError carrying
        // the id.
        switch (id) {
          case 0: // com.quatatro.ptt.vm.AppUpdateViewModel 
          // The update screen's view model takes five shared update objects; the downloader's
          // first get() also builds the download HTTP client, the artifact store and a verifier
          // over the archive inspector.
          return (T) new AppUpdateViewModel(singletonCImpl.appUpdateRepositoryProvider.get(), singletonCImpl.appUpdatePreferenceProvider.get(), singletonCImpl.appUpdateDownloaderProvider.get(), singletonCImpl.appUpdateDownloadControllerProvider.get(), singletonCImpl.appUpdateInstallerProvider.get());

          case 1: // com.quatatro.ptt.ui.diagnostics.DiagnosticsViewModel 
          // Gets the API service built on the shared Retrofit instance, so calls made from here go
          // through the same HTTP client and interceptors as every repository.
          return (T) new DiagnosticsViewModel(singletonCImpl.provideApiServiceProvider.get());

          case 2: // com.quatatro.ptt.vm.DirectCallViewModel 
          // The direct-call view model receives the same media manager and session-related
          // singletons used by MainActivity and the PTT screen, so state held in those objects is
          // shared between them.
          return (T) new DirectCallViewModel(singletonCImpl.groupRepositoryProvider.get(), singletonCImpl.pttRepositoryProvider.get(), singletonCImpl.directCallSocketRepositoryProvider.get(), singletonCImpl.tokenStoreProvider.get(), singletonCImpl.pttLiveKitManagerProvider.get(), singletonCImpl.pttVibratorProvider.get());

          case 3: // com.quatatro.ptt.vm.EmailLoginViewModel 
          return (T) new EmailLoginViewModel(singletonCImpl.emailAuthRepositoryProvider.get(), singletonCImpl.loginSetupStoreProvider.get());

          case 4: // com.quatatro.ptt.vm.EmailSecurityViewModel 
          // The Context comes straight from the application module each time rather than from a
          // cached provider.
          return (T) new EmailSecurityViewModel(singletonCImpl.emailAuthRepositoryProvider.get(), ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 5: // com.quatatro.ptt.vm.GroupDetailViewModel 
          // Several view models take the Application object rather than a Context; it also comes
          // from the application module on each construction.
          return (T) new GroupDetailViewModel(ApplicationContextModule_ProvideApplicationFactory.provideApplication(singletonCImpl.applicationContextModule), singletonCImpl.groupRepositoryProvider.get(), singletonCImpl.tokenStoreProvider.get());

          case 6: // com.quatatro.ptt.vm.GroupListViewModel 
          return (T) new GroupListViewModel(ApplicationContextModule_ProvideApplicationFactory.provideApplication(singletonCImpl.applicationContextModule), singletonCImpl.groupRepositoryProvider.get(), singletonCImpl.presenceRepositoryProvider.get(), singletonCImpl.tokenStoreProvider.get());

          case 7: // com.quatatro.ptt.vm.GroupShareViewModel 
          return (T) new GroupShareViewModel(ApplicationContextModule_ProvideApplicationFactory.provideApplication(singletonCImpl.applicationContextModule), singletonCImpl.groupRepositoryProvider.get());

          case 8: // com.quatatro.ptt.vm.LaunchResolverViewModel 
          return (T) new LaunchResolverViewModel(ApplicationContextModule_ProvideApplicationFactory.provideApplication(singletonCImpl.applicationContextModule), singletonCImpl.tokenStoreProvider.get(), singletonCImpl.groupRepositoryProvider.get(), singletonCImpl.authRepositoryProvider.get());

          case 9: // com.quatatro.ptt.vm.LoginNameViewModel 
          return (T) new LoginNameViewModel(singletonCImpl.emailAuthRepositoryProvider.get());

          case 10: // com.quatatro.ptt.vm.LoginSetupViewModel 
          return (T) new LoginSetupViewModel(singletonCImpl.emailAuthRepositoryProvider.get(), singletonCImpl.loginSetupStoreProvider.get());

          case 11: // com.quatatro.ptt.vm.LoginViewModel 
          return (T) new LoginViewModel(singletonCImpl.authRepositoryProvider.get());

          case 12: // com.quatatro.ptt.vm.MembersViewModel 
          return (T) new MembersViewModel(singletonCImpl.groupRepositoryProvider.get(), singletonCImpl.tokenStoreProvider.get(), singletonCImpl.presenceRepositoryProvider.get());

          case 13: // com.quatatro.ptt.ui.message.OfflinePendingViewModel 
          return (T) new OfflinePendingViewModel(singletonCImpl.messageRepositoryProvider.get(), singletonCImpl.groupRepositoryProvider.get());

          case 14: // com.quatatro.ptt.vm.OwnerExitViewModel 
          // Combines the group repository and token store with the module's Context; both
          // repositories are the shared singletons.
          return (T) new OwnerExitViewModel(singletonCImpl.groupRepositoryProvider.get(), singletonCImpl.tokenStoreProvider.get(), ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 15: // com.quatatro.ptt.vm.ProfileViewModel 
          return (T) new ProfileViewModel(singletonCImpl.userProfileRepositoryProvider.get());

          case 16: // com.quatatro.ptt.vm.PttViewModel 
          return (T) new PttViewModel(ApplicationContextModule_ProvideApplicationFactory.provideApplication(singletonCImpl.applicationContextModule), singletonCImpl.pttRepositoryProvider.get(), singletonCImpl.pttLiveKitManagerProvider.get(), singletonCImpl.pttVibratorProvider.get(), singletonCImpl.tokenStoreProvider.get());

          case 17: // com.quatatro.ptt.vm.QrScanVm 
          // The only view model here built with no dependencies at all.
          return (T) new QrScanVm();

          case 18: // com.quatatro.ptt.vm.QrShareVm 
          return (T) new QrShareVm(singletonCImpl.groupRepositoryProvider.get());

          case 19: // com.quatatro.ptt.vm.RecordingViewModel 
          return (T) new RecordingViewModel(singletonCImpl.recordingRepositoryProvider.get());

          // Reaching this means an id was assigned in initialize with no matching case, or a case
          // was removed.
          default: throw new AssertionError(id);
        }
      }
    }
  }

  // Builds the component that survives activity recreation; it requires a SavedStateHandleHolder
  // and always hangs directly under the singleton component.
  private static final class ActivityRetainedCBuilder implements PttApplication_HiltComponents.ActivityRetainedC.Builder {
    private final SingletonCImpl singletonCImpl;

    private SavedStateHandleHolder savedStateHandleHolder;

    private ActivityRetainedCBuilder(SingletonCImpl singletonCImpl) {
      this.singletonCImpl = singletonCImpl;
    }

    @Override
    public ActivityRetainedCBuilder savedStateHandleHolder(
        SavedStateHandleHolder savedStateHandleHolder) {
      this.savedStateHandleHolder = Preconditions.checkNotNull(savedStateHandleHolder);
      return this;
    }

    @Override
    public PttApplication_HiltComponents.ActivityRetainedC build() {
      Preconditions.checkBuilderRequirement(savedStateHandleHolder, SavedStateHandleHolder.class);
      return new ActivityRetainedCImpl(singletonCImpl, savedStateHandleHolder);
    }
  }

  // Retained activity component: it owns one ActivityRetainedLifecycle and serves as the parent of
  // both activity and view model components, which is how view models and activities end up
  // sharing a scope.
  private static final class ActivityRetainedCImpl extends PttApplication_HiltComponents.ActivityRetainedC {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl = this;

    private Provider<ActivityRetainedLifecycle> provideActivityRetainedLifecycleProvider;

    private ActivityRetainedCImpl(SingletonCImpl singletonCImpl,
        SavedStateHandleHolder savedStateHandleHolderParam) {
      this.singletonCImpl = singletonCImpl;

      initialize(savedStateHandleHolderParam);

    }

    @SuppressWarnings("unchecked")
    private void initialize(final SavedStateHandleHolder savedStateHandleHolderParam) {
      // DoubleCheck wraps the provider so the lifecycle object is created once on first get() and
      // the same instance is returned afterwards, for this retained component only.
      this.provideActivityRetainedLifecycleProvider = DoubleCheck.provider(new SwitchingProvider<ActivityRetainedLifecycle>(singletonCImpl, activityRetainedCImpl, 0));
    }

    @Override
    public ActivityComponentBuilder activityComponentBuilder() {
      return new ActivityCBuilder(singletonCImpl, activityRetainedCImpl);
    }

    /**
     * Returns the memoized lifecycle; a second retained component made by another builder holds
     * its own, separate lifecycle.
     */
    @Override
    public ActivityRetainedLifecycle getActivityRetainedLifecycle() {
      return provideActivityRetainedLifecycleProvider.get();
    }

    /**
     * Switching provider for the retained component; it knows a single binding, the lifecycle,
     * under id 0.
     */
    private static final class SwitchingProvider<T> implements Provider<T> {
      private final SingletonCImpl singletonCImpl;

      private final ActivityRetainedCImpl activityRetainedCImpl;

      private final int id;

      SwitchingProvider(SingletonCImpl singletonCImpl, ActivityRetainedCImpl activityRetainedCImpl,
          int id) {
        this.singletonCImpl = singletonCImpl;
        this.activityRetainedCImpl = activityRetainedCImpl;
        this.id = id;
      }

      @SuppressWarnings("unchecked")
      @Override
      public T get() {
        switch (id) {
          case 0: // dagger.hilt.android.ActivityRetainedLifecycle 
          // Obtains the lifecycle from the library's factory; memoizing happens in the DoubleCheck
          // wrapper, not here.
          return (T) ActivityRetainedComponentManager_LifecycleModule_ProvideActivityRetainedLifecycleFactory.provideActivityRetainedLifecycle();

          default: throw new AssertionError(id);
        }
      }
    }
  }

  // Builds a service component under the singleton component; the Service to be injected must be
  // set before build().
  private static final class ServiceCBuilder implements PttApplication_HiltComponents.ServiceC.Builder {
    private final SingletonCImpl singletonCImpl;

    private Service service;

    private ServiceCBuilder(SingletonCImpl singletonCImpl) {
      this.singletonCImpl = singletonCImpl;
    }

    @Override
    public ServiceCBuilder service(Service service) {
      this.service = Preconditions.checkNotNull(service);
      return this;
    }

    @Override
    public PttApplication_HiltComponents.ServiceC build() {
      Preconditions.checkBuilderRequirement(service, Service.class);
      return new ServiceCImpl(singletonCImpl, service);
    }
  }

  // Service component: it injects the push messaging service and the update download service, in
  // both cases with shared singletons.
  private static final class ServiceCImpl extends PttApplication_HiltComponents.ServiceC {
    private final SingletonCImpl singletonCImpl;

    private final ServiceCImpl serviceCImpl = this;

    private ServiceCImpl(SingletonCImpl singletonCImpl, Service serviceParam) {
      this.singletonCImpl = singletonCImpl;


    }

    /**
     * Entry point for field injection of the push messaging service; the work is in
     * injectPttFcmMessagingService2.
     */
    @Override
    public void injectPttFcmMessagingService(PttFcmMessagingService pttFcmMessagingService) {
      injectPttFcmMessagingService2(pttFcmMessagingService);
    }

    @Override
    public void injectAppUpdateDownloadService(
        AppUpdateDownloadService appUpdateDownloadService) {
      injectAppUpdateDownloadService2(appUpdateDownloadService);
    }

    /**
     * Fills the push service's three fields; the token manager and the device repository it gets
     * are the same objects the token manager itself was built with, because both are memoized
     * singletons.
     */
    private PttFcmMessagingService injectPttFcmMessagingService2(
        PttFcmMessagingService instance) {
      PttFcmMessagingService_MembersInjector.injectDeviceRepo(instance, singletonCImpl.deviceRepositoryProvider.get());
      PttFcmMessagingService_MembersInjector.injectFcmTokenManager(instance, singletonCImpl.fcmTokenManagerProvider.get());
      // The lease store handed to the service is also the one held by TokenStore and the session
      // controller, so any state the service writes into it is seen by them too.
      PttFcmMessagingService_MembersInjector.injectListeningLeaseStore(instance, singletonCImpl.backgroundListeningLeaseStoreProvider.get());
      return instance;
    }

    /**
     * Gives the download service the shared downloader and the shared Moshi instance, the same
     * ones the update view model and artifact store use.
     */
    private AppUpdateDownloadService injectAppUpdateDownloadService2(
        AppUpdateDownloadService instance) {
      AppUpdateDownloadService_MembersInjector.injectDownloader(instance, singletonCImpl.appUpdateDownloaderProvider.get());
      AppUpdateDownloadService_MembersInjector.injectMoshi(instance, singletonCImpl.provideMoshiProvider.get());
      return instance;
    }
  }

  // Root component: it holds every application-wide provider and builds each object lazily on
  // first use, then memoizes it through DoubleCheck, so each binding yields exactly one instance
  // for the life of this component.
  private static final class SingletonCImpl extends PttApplication_HiltComponents.SingletonC {
    private final ApplicationContextModule applicationContextModule;

    private final SingletonCImpl singletonCImpl = this;

    /**
     * Two String bindings exist, this one and provideApiBaseUrlProvider, told apart only by which
     * factory each SwitchingProvider id calls: id 1 for this one and id 10 for the base URL.
     */
    private Provider<String> provideLiveKitUrlProvider;

    private Provider<PttLiveKitManager> pttLiveKitManagerProvider;

    private Provider<BackgroundListeningLeaseStore> backgroundListeningLeaseStoreProvider;

    private Provider<TokenStore> tokenStoreProvider;

    private Provider<NetworkModule.AuthInterceptor> authInterceptorProvider;

    /**
     * The base URL is read by Retrofit, by the credential API service, by the refresh interceptor
     * and by the presence repository, so all four use the same value.
     */
    private Provider<String> provideApiBaseUrlProvider;

    private Provider<Moshi> provideMoshiProvider;

    private Provider<RefreshAuthInterceptor> refreshAuthInterceptorProvider;

    private Provider<OkHttpClient> provideOkHttpProvider;

    private Provider<Retrofit> provideRetrofitProvider;

    private Provider<ApiService> provideApiServiceProvider;

    private Provider<PttRepository> pttRepositoryProvider;

    private Provider<PresenceRepository> presenceRepositoryProvider;

    private Provider<PttRuntimeSessionController> pttRuntimeSessionControllerProvider;

    private Provider<BackgroundListeningLeaseValidator> backgroundListeningLeaseValidatorProvider;

    private Provider<AuthRepository> authRepositoryProvider;

    private Provider<FcmTokenManager> fcmTokenManagerProvider;

    private Provider<DeviceRepository> deviceRepositoryProvider;

    private Provider<PendingInviteStore> pendingInviteStoreProvider;

    private Provider<AppUpdateRepository> appUpdateRepositoryProvider;

    private Provider<AppUpdatePreference> appUpdatePreferenceProvider;

    /**
     * A second OkHttpClient, kept apart from provideOkHttpProvider; it comes from a separate
     * factory with no interceptors passed in, and only the update downloader uses it.
     */
    private Provider<OkHttpClient> provideAppUpdateDownloadClientProvider;

    private Provider<AppUpdateArtifactStore> appUpdateArtifactStoreProvider;

    private Provider<PackageManagerAppUpdateArchiveInspector> packageManagerAppUpdateArchiveInspectorProvider;

    private Provider<AppUpdateDownloader> appUpdateDownloaderProvider;

    private Provider<AppUpdateDownloadController> appUpdateDownloadControllerProvider;

    private Provider<AppUpdateInstaller> appUpdateInstallerProvider;

    private Provider<GroupRepository> groupRepositoryProvider;

    private Provider<DirectCallSocketRepository> directCallSocketRepositoryProvider;

    private Provider<PttVibrator> pttVibratorProvider;

    private Provider<EmailAuthRepository> emailAuthRepositoryProvider;

    /**
     * A second ApiService, separate from provideApiServiceProvider; only EmailAuthRepository
     * receives it, alongside the shared one.
     */
    private Provider<ApiService> provideCredentialApiServiceProvider;

    private Provider<LoginSetupStore> loginSetupStoreProvider;

    private Provider<MessageRepository> messageRepositoryProvider;

    private Provider<UserProfileRepository> userProfileRepositoryProvider;

    private Provider<RecordingRepository> recordingRepositoryProvider;

    /**
     * Stores the module before initialize runs, because the switching providers read
     * applicationContextModule through this component whenever they build something.
     */
    private SingletonCImpl(ApplicationContextModule applicationContextModuleParam) {
      this.applicationContextModule = applicationContextModuleParam;
      initialize(applicationContextModuleParam);

    }

    /**
     * Not memoized: each call makes a new verifier, though the archive inspector passed in is the
     * shared one; the only caller is case 21, whose result is memoized, so in practice one
     * verifier exists for each downloader.
     */
    private AppUpdateApkVerifier appUpdateApkVerifier() {
      return new AppUpdateApkVerifier(packageManagerAppUpdateArchiveInspectorProvider.get());
    }

    /**
     * Assigns every provider field; the assignment order does not need to follow the dependency
     * order, since switching providers read other fields only when get() is called, and all fields
     * are set before the constructor returns.
     */
    @SuppressWarnings("unchecked")
    private void initialize(final ApplicationContextModule applicationContextModuleParam) {
      // Each DoubleCheck wrapper makes its inner SwitchingProvider run at most once, so a
      // binding's constructor is called only on the first get() and every later get() returns the
      // cached object.
      this.provideLiveKitUrlProvider = DoubleCheck.provider(new SwitchingProvider<String>(singletonCImpl, 1));
      this.backgroundListeningLeaseStoreProvider = DoubleCheck.provider(new SwitchingProvider<BackgroundListeningLeaseStore>(singletonCImpl, 8));
      this.tokenStoreProvider = DoubleCheck.provider(new SwitchingProvider<TokenStore>(singletonCImpl, 7));
      this.authInterceptorProvider = DoubleCheck.provider(new SwitchingProvider<NetworkModule.AuthInterceptor>(singletonCImpl, 6));
      this.provideApiBaseUrlProvider = DoubleCheck.provider(new SwitchingProvider<String>(singletonCImpl, 10));
      this.provideMoshiProvider = DoubleCheck.provider(new SwitchingProvider<Moshi>(singletonCImpl, 11));
      this.refreshAuthInterceptorProvider = DoubleCheck.provider(new SwitchingProvider<RefreshAuthInterceptor>(singletonCImpl, 9));
      this.provideOkHttpProvider = DoubleCheck.provider(new SwitchingProvider<OkHttpClient>(singletonCImpl, 5));
      this.provideRetrofitProvider = DoubleCheck.provider(new SwitchingProvider<Retrofit>(singletonCImpl, 4));
      this.provideApiServiceProvider = DoubleCheck.provider(new SwitchingProvider<ApiService>(singletonCImpl, 3));
      this.pttRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<PttRepository>(singletonCImpl, 2));
      // The media manager gets id 0 though it is assigned late; its case reads the URL, repository
      // and Context providers, all of which are already set by the time anyone calls get().
      this.pttLiveKitManagerProvider = DoubleCheck.provider(new SwitchingProvider<PttLiveKitManager>(singletonCImpl, 0));
      this.presenceRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<PresenceRepository>(singletonCImpl, 13));
      this.pttRuntimeSessionControllerProvider = DoubleCheck.provider(new SwitchingProvider<PttRuntimeSessionController>(singletonCImpl, 12));
      this.backgroundListeningLeaseValidatorProvider = DoubleCheck.provider(new SwitchingProvider<BackgroundListeningLeaseValidator>(singletonCImpl, 14));
      this.authRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<AuthRepository>(singletonCImpl, 15));
      this.deviceRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<DeviceRepository>(singletonCImpl, 17));
      this.fcmTokenManagerProvider = DoubleCheck.provider(new SwitchingProvider<FcmTokenManager>(singletonCImpl, 16));
      this.pendingInviteStoreProvider = DoubleCheck.provider(new SwitchingProvider<PendingInviteStore>(singletonCImpl, 18));
      this.appUpdateRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<AppUpdateRepository>(singletonCImpl, 19));
      this.appUpdatePreferenceProvider = DoubleCheck.provider(new SwitchingProvider<AppUpdatePreference>(singletonCImpl, 20));
      // The download client, the artifact store and the inspector are assigned before the
      // downloader, but order does not matter here either, because case 21 reads their fields only
      // when the downloader is first requested.
      this.provideAppUpdateDownloadClientProvider = DoubleCheck.provider(new SwitchingProvider<OkHttpClient>(singletonCImpl, 22));
      this.appUpdateArtifactStoreProvider = DoubleCheck.provider(new SwitchingProvider<AppUpdateArtifactStore>(singletonCImpl, 23));
      this.packageManagerAppUpdateArchiveInspectorProvider = DoubleCheck.provider(new SwitchingProvider<PackageManagerAppUpdateArchiveInspector>(singletonCImpl, 24));
      this.appUpdateDownloaderProvider = DoubleCheck.provider(new SwitchingProvider<AppUpdateDownloader>(singletonCImpl, 21));
      this.appUpdateDownloadControllerProvider = DoubleCheck.provider(new SwitchingProvider<AppUpdateDownloadController>(singletonCImpl, 25));
      this.appUpdateInstallerProvider = DoubleCheck.provider(new SwitchingProvider<AppUpdateInstaller>(singletonCImpl, 26));
      this.groupRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<GroupRepository>(singletonCImpl, 27));
      this.directCallSocketRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<DirectCallSocketRepository>(singletonCImpl, 28));
      this.pttVibratorProvider = DoubleCheck.provider(new SwitchingProvider<PttVibrator>(singletonCImpl, 29));
      // The credential API service is created independently of Retrofit id 4, yet from the same
      // HTTP client, Moshi and base URL singletons.
      this.provideCredentialApiServiceProvider = DoubleCheck.provider(new SwitchingProvider<ApiService>(singletonCImpl, 31));
      this.emailAuthRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<EmailAuthRepository>(singletonCImpl, 30));
      this.loginSetupStoreProvider = DoubleCheck.provider(new SwitchingProvider<LoginSetupStore>(singletonCImpl, 32));
      this.messageRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<MessageRepository>(singletonCImpl, 33));
      this.userProfileRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<UserProfileRepository>(singletonCImpl, 34));
      this.recordingRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<RecordingRepository>(singletonCImpl, 35));
    }

    /**
     * The application class receives no fields from this graph, so there is nothing to do here.
     */
    @Override
    public void injectPttApplication(PttApplication pttApplication) {
    }

    /**
     * Exposes the memoized media manager for code that reaches the graph through entry points
     * rather than field injection; it is the same instance MainActivity and the view models
     * receive.
     */
    @Override
    public PttLiveKitManager getLiveKitManager() {
      return pttLiveKitManagerProvider.get();
    }

    /**
     * Returns the one session controller; its first get() may build the presence repository, the
     * media manager, the token store and the lease store if they do not exist yet.
     */
    @Override
    public PttRuntimeSessionController getRuntimeSessionController() {
      return pttRuntimeSessionControllerProvider.get();
    }

    /**
     * Returns the one lease validator, which shares its token store and lease store with every
     * other consumer in the graph.
     */
    @Override
    public BackgroundListeningLeaseValidator getBackgroundListeningLeaseValidator() {
      return backgroundListeningLeaseValidatorProvider.get();
    }

    /**
     * No value is contributed for this flag, so the set is always empty.
     */
    @Override
    public Set<Boolean> getDisableFragmentGetContextFix() {
      return Collections.<Boolean>emptySet();
    }

    /**
     * Each call yields a new builder, and each build() from it makes a separate retained component
     * with its own lifecycle.
     */
    @Override
    public ActivityRetainedComponentBuilder retainedComponentBuilder() {
      return new ActivityRetainedCBuilder(singletonCImpl);
    }

    /**
     * Services get a new builder on each call; the service components they produce all share this
     * singleton component.
     */
    @Override
    public ServiceComponentBuilder serviceComponentBuilder() {
      return new ServiceCBuilder(singletonCImpl);
    }

    /**
     * Switching provider for application-wide bindings; ids 0 to 35 each name one binding, and the
     * memoizing DoubleCheck wrappers decide how often get() runs.
     */
    private static final class SwitchingProvider<T> implements Provider<T> {
      private final SingletonCImpl singletonCImpl;

      private final int id;

      SwitchingProvider(SingletonCImpl singletonCImpl, int id) {
        this.singletonCImpl = singletonCImpl;
        this.id = id;
      }

      @SuppressWarnings("unchecked")
      @Override
      public T get() {
        // Any id outside 0 to 35 ends in the default case and throws an AssertionError with that
        // id.
        switch (id) {
          case 0: // com.quatatro.ptt.data.livekit.PttLiveKitManager 
          // Asking for the media manager first triggers a chain: the URL (id 1), then the
          // repository (2), which needs the API service (3), which needs Retrofit (4), the HTTP
          // client (5), its auth interceptor (6), the token store (7) and the lease store (8),
          // then the refresh interceptor (9), base URL (10) and Moshi (11), each built once and
          // cached.
          return (T) new PttLiveKitManager(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.provideLiveKitUrlProvider.get(), singletonCImpl.pttRepositoryProvider.get());

          case 1: // java.lang.String 
          return (T) PttModule_ProvideLiveKitUrlFactory.provideLiveKitUrl();

          case 2: // com.quatatro.ptt.data.PttRepository 
          // The repository depends only on the shared API service, so every repository built from
          // that service sends its calls through the same Retrofit and HTTP client.
          return (T) new PttRepository(singletonCImpl.provideApiServiceProvider.get());

          case 3: // com.quatatro.ptt.data.ApiService 
          // The API service is built from the single shared Retrofit instance; any other binding
          // that takes provideApiServiceProvider therefore sees the same object.
          return (T) NetworkModule_ProvideApiServiceFactory.provideApiService(singletonCImpl.provideRetrofitProvider.get());

          case 4: // retrofit2.Retrofit 
          // Retrofit combines the shared HTTP client, Moshi and base URL; changing any of those
          // providers changes every service built on this Retrofit.
          return (T) NetworkModule_ProvideRetrofitFactory.provideRetrofit(singletonCImpl.provideOkHttpProvider.get(), singletonCImpl.provideMoshiProvider.get(), singletonCImpl.provideApiBaseUrlProvider.get());

          case 5: // okhttp3.OkHttpClient 
          // The shared HTTP client takes both interceptors, each of which holds the same
          // TokenStore instance.
          return (T) NetworkModule_ProvideOkHttpFactory.provideOkHttp(singletonCImpl.authInterceptorProvider.get(), singletonCImpl.refreshAuthInterceptorProvider.get());

          case 6: // com.quatatro.ptt.di.NetworkModule.AuthInterceptor 
          // The auth interceptor is the first consumer to pull TokenStore through this path, which
          // in turn builds the lease store on its first use.
          return (T) new NetworkModule.AuthInterceptor(singletonCImpl.tokenStoreProvider.get());

          case 7: // com.quatatro.ptt.data.TokenStore 
          // TokenStore depends on the lease store, so the lease store is always created before or
          // at the same time as the token store.
          return (T) new TokenStore(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.backgroundListeningLeaseStoreProvider.get());

          case 8: // com.quatatro.ptt.data.runtime.BackgroundListeningLeaseStore 
          return (T) new BackgroundListeningLeaseStore(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 9: // com.quatatro.ptt.di.RefreshAuthInterceptor 
          // The refresh interceptor reuses the token store, base URL and Moshi that the rest of
          // the network stack uses, so requests it makes share configuration with normal API
          // calls.
          return (T) new RefreshAuthInterceptor(singletonCImpl.tokenStoreProvider.get(), singletonCImpl.provideApiBaseUrlProvider.get(), singletonCImpl.provideMoshiProvider.get());

          case 10: // java.lang.String 
          return (T) NetworkModule_ProvideApiBaseUrlFactory.provideApiBaseUrl();

          case 11: // com.squareup.moshi.Moshi 
          return (T) NetworkModule_ProvideMoshiFactory.provideMoshi();

          case 12: // com.quatatro.ptt.data.runtime.PttRuntimeSessionController 
          // The session controller ties together presence, media, tokens and leases; all four are
          // shared singletons, so a change made through the controller is visible to every other
          // holder of those objects.
          return (T) new PttRuntimeSessionController(singletonCImpl.presenceRepositoryProvider.get(), singletonCImpl.pttLiveKitManagerProvider.get(), singletonCImpl.tokenStoreProvider.get(), singletonCImpl.backgroundListeningLeaseStoreProvider.get());

          case 13: // com.quatatro.ptt.data.PresenceRepository 
          return (T) new PresenceRepository(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.tokenStoreProvider.get(), singletonCImpl.refreshAuthInterceptorProvider.get(), singletonCImpl.provideApiBaseUrlProvider.get());

          case 14: // com.quatatro.ptt.data.runtime.BackgroundListeningLeaseValidator 
          return (T) new BackgroundListeningLeaseValidator(singletonCImpl.tokenStoreProvider.get(), singletonCImpl.backgroundListeningLeaseStoreProvider.get());

          case 15: // com.quatatro.ptt.data.AuthRepository 
          // AuthRepository holds the same TokenStore as the interceptors, so tokens it stores are
          // the ones the interceptors read.
          return (T) new AuthRepository(singletonCImpl.provideApiServiceProvider.get(), singletonCImpl.tokenStoreProvider.get());

          case 16: // com.quatatro.ptt.push.FcmTokenManager 
          // The token manager and the device repository (id 17) are wired so the push service,
          // MainActivity and this manager all work through the one device repository.
          return (T) new FcmTokenManager(singletonCImpl.deviceRepositoryProvider.get());

          case 17: // com.quatatro.ptt.data.DeviceRepository 
          return (T) new DeviceRepository(singletonCImpl.provideApiServiceProvider.get());

          case 18: // com.quatatro.ptt.navigation.PendingInviteStore 
          return (T) new PendingInviteStore(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 19: // com.quatatro.ptt.data.AppUpdateRepository 
          return (T) new AppUpdateRepository(singletonCImpl.provideApiServiceProvider.get());

          case 20: // com.quatatro.ptt.data.AppUpdatePreference 
          return (T) new AppUpdatePreference(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 21: // com.quatatro.ptt.data.update.AppUpdateDownloader 
          // The downloader uses the separate download client from id 22 rather than the
          // authenticated client from id 5, together with the artifact store and a verifier
          // created by appUpdateApkVerifier().
          return (T) new AppUpdateDownloader(singletonCImpl.provideAppUpdateDownloadClientProvider.get(), singletonCImpl.appUpdateArtifactStoreProvider.get(), singletonCImpl.appUpdateApkVerifier());

          case 22: // okhttp3.OkHttpClient 
          // Builds the download client from its own factory with no arguments, so nothing in this
          // graph adds the auth interceptors to it.
          return (T) AppUpdateNetworkModule_ProvideAppUpdateDownloadClientFactory.provideAppUpdateDownloadClient();

          case 23: // com.quatatro.ptt.data.update.AppUpdateArtifactStore 
          return (T) new AppUpdateArtifactStore(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.provideMoshiProvider.get());

          case 24: // com.quatatro.ptt.data.update.PackageManagerAppUpdateArchiveInspector 
          return (T) new PackageManagerAppUpdateArchiveInspector(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 25: // com.quatatro.ptt.service.AppUpdateDownloadController 
          return (T) new AppUpdateDownloadController(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.provideMoshiProvider.get());

          case 26: // com.quatatro.ptt.data.update.AppUpdateInstaller 
          return (T) new AppUpdateInstaller(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 27: // com.quatatro.ptt.data.GroupRepository 
          return (T) new GroupRepository(singletonCImpl.provideApiServiceProvider.get());

          case 28: // com.quatatro.ptt.data.DirectCallSocketRepository 
          return (T) new DirectCallSocketRepository(singletonCImpl.presenceRepositoryProvider.get());

          case 29: // com.quatatro.ptt.util.PttVibrator 
          return (T) new PttVibrator(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 30: // com.quatatro.ptt.data.EmailAuthRepository 
          // Email auth receives both API services, the shared one from id 3 and the credential one
          // from id 31, plus the shared token store, refresh interceptor and presence repository.
          return (T) new EmailAuthRepository(singletonCImpl.provideApiServiceProvider.get(), singletonCImpl.tokenStoreProvider.get(), singletonCImpl.refreshAuthInterceptorProvider.get(), singletonCImpl.presenceRepositoryProvider.get(), singletonCImpl.provideCredentialApiServiceProvider.get());

          case 31: // com.quatatro.ptt.data.ApiService 
          // Builds a second API service directly from the shared HTTP client, Moshi and base URL
          // instead of reusing Retrofit id 4, so it is a distinct object from
          // provideApiServiceProvider.
          return (T) NetworkModule_ProvideCredentialApiServiceFactory.provideCredentialApiService(singletonCImpl.provideOkHttpProvider.get(), singletonCImpl.provideMoshiProvider.get(), singletonCImpl.provideApiBaseUrlProvider.get());

          case 32: // com.quatatro.ptt.data.LoginSetupStore 
          return (T) new LoginSetupStore(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 33: // com.quatatro.ptt.data.MessageRepository 
          return (T) new MessageRepository(singletonCImpl.provideApiServiceProvider.get());

          case 34: // com.quatatro.ptt.data.UserProfileRepository 
          return (T) new UserProfileRepository(singletonCImpl.provideApiServiceProvider.get());

          case 35: // com.quatatro.ptt.data.RecordingRepository 
          return (T) new RecordingRepository(singletonCImpl.provideApiServiceProvider.get());

          // An id here would mean initialize assigned a number with no matching case; every id
          // from 0 to 35 has a case above.
          default: throw new AssertionError(id);
        }
      }
    }
  }
}
