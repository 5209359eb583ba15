/*
 * Builds GroupListViewModel objects from four providers: the Application, a group repository, a
 * presence repository and a token store. The constructor only keeps the providers. Each get()
 * resolves all four in declaration order and hands them to the view model's constructor through
 * newInstance, so nothing is fetched until a view model is requested.
 */
package com.quatatro.ptt.vm;

import android.app.Application;

import com.quatatro.ptt.data.GroupRepository;
import com.quatatro.ptt.data.PresenceRepository;
import com.quatatro.ptt.data.TokenStore;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Holds no view model, so every get() returns a new GroupListViewModel. Any sharing of
 * repositories or the token store across instances comes from how the providers are scoped.
 */
public final class GroupListViewModel_Factory implements Factory<GroupListViewModel> {
  private final Provider<Application> applicationProvider;

  private final Provider<GroupRepository> repoProvider;

  private final Provider<PresenceRepository> presenceProvider;

  private final Provider<TokenStore> tokenStoreProvider;

  public GroupListViewModel_Factory(Provider<Application> applicationProvider,
      Provider<GroupRepository> repoProvider, Provider<PresenceRepository> presenceProvider,
      Provider<TokenStore> tokenStoreProvider) {
    this.applicationProvider = applicationProvider;
    this.repoProvider = repoProvider;
    this.presenceProvider = presenceProvider;
    this.tokenStoreProvider = tokenStoreProvider;
  }

  @Override
  public GroupListViewModel get() {
    // Providers are queried left to right: Application, group repository, presence repository,
    // then token store. An exception from one skips the remaining providers and the constructor.
    return newInstance(applicationProvider.get(), repoProvider.get(), presenceProvider.get(), tokenStoreProvider.get());
  }

  public static GroupListViewModel_Factory create(Provider<Application> applicationProvider,
      Provider<GroupRepository> repoProvider, Provider<PresenceRepository> presenceProvider,
      Provider<TokenStore> tokenStoreProvider) {
    return new GroupListViewModel_Factory(applicationProvider, repoProvider, presenceProvider, tokenStoreProvider);
  }

  /**
   * Constructs directly from ready dependencies, without using any provider.
   */
  public static GroupListViewModel newInstance(Application application, GroupRepository repo,
      PresenceRepository presence, TokenStore tokenStore) {
    return new GroupListViewModel(application, repo, presence, tokenStore);
  }
}
