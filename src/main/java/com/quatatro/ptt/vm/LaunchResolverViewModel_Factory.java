/*
 * Builds LaunchResolverViewModel instances for Dagger from four providers: the application, the
 * token store, the group repository and the auth repository. The providers are stored at
 * construction and read only when get() runs. Each get() takes the current value of every provider
 * and passes it to newInstance, which calls the constructor directly. Nothing is cached between
 * calls, so repeated get() calls yield separate view models.
 */
package com.quatatro.ptt.vm;

import android.app.Application;

import com.quatatro.ptt.data.AuthRepository;
import com.quatatro.ptt.data.GroupRepository;
import com.quatatro.ptt.data.TokenStore;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class LaunchResolverViewModel_Factory implements Factory<LaunchResolverViewModel> {
  /**
   * Kept as a provider rather than a resolved value, so the application is looked up only inside
   * get().
   */
  private final Provider<Application> applicationProvider;

  private final Provider<TokenStore> tokenStoreProvider;

  private final Provider<GroupRepository> groupRepositoryProvider;

  private final Provider<AuthRepository> authRepositoryProvider;

  public LaunchResolverViewModel_Factory(Provider<Application> applicationProvider,
      Provider<TokenStore> tokenStoreProvider, Provider<GroupRepository> groupRepositoryProvider,
      Provider<AuthRepository> authRepositoryProvider) {
    this.applicationProvider = applicationProvider;
    this.tokenStoreProvider = tokenStoreProvider;
    this.groupRepositoryProvider = groupRepositoryProvider;
    this.authRepositoryProvider = authRepositoryProvider;
  }

  @Override
  public LaunchResolverViewModel get() {
    // Resolves the four providers left to right on every call and passes them in the constructor's
    // parameter order.
    return newInstance(applicationProvider.get(), tokenStoreProvider.get(), groupRepositoryProvider.get(), authRepositoryProvider.get());
  }

  public static LaunchResolverViewModel_Factory create(
      Provider<Application> applicationProvider, Provider<TokenStore> tokenStoreProvider,
      Provider<GroupRepository> groupRepositoryProvider,
      Provider<AuthRepository> authRepositoryProvider) {
    return new LaunchResolverViewModel_Factory(applicationProvider, tokenStoreProvider, groupRepositoryProvider, authRepositoryProvider);
  }

  public static LaunchResolverViewModel newInstance(Application application,
      TokenStore tokenStore, GroupRepository groupRepository, AuthRepository authRepository) {
    return new LaunchResolverViewModel(application, tokenStore, groupRepository, authRepository);
  }
}
