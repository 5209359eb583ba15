/*
 * Builds GroupDetailViewModel objects from three providers: the Application, a group repository
 * and a token store. The factory stores the providers, and each get() resolves them in that order
 * and passes them to the constructor through newInstance. The static create() and newInstance()
 * offer provider-based and direct construction.
 */
package com.quatatro.ptt.vm;

import android.app.Application;

import com.quatatro.ptt.data.GroupRepository;
import com.quatatro.ptt.data.TokenStore;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Keeps no view model, so each get() produces a new GroupDetailViewModel. Whether the repository
 * or token store is shared depends on the providers' scope.
 */
public final class GroupDetailViewModel_Factory implements Factory<GroupDetailViewModel> {
  private final Provider<Application> applicationProvider;

  private final Provider<GroupRepository> repoProvider;

  private final Provider<TokenStore> tokenStoreProvider;

  public GroupDetailViewModel_Factory(Provider<Application> applicationProvider,
      Provider<GroupRepository> repoProvider, Provider<TokenStore> tokenStoreProvider) {
    this.applicationProvider = applicationProvider;
    this.repoProvider = repoProvider;
    this.tokenStoreProvider = tokenStoreProvider;
  }

  @Override
  public GroupDetailViewModel get() {
    // Arguments are evaluated left to right, so Application is fetched first and the token store
    // last. A failing provider stops construction.
    return newInstance(applicationProvider.get(), repoProvider.get(), tokenStoreProvider.get());
  }

  public static GroupDetailViewModel_Factory create(Provider<Application> applicationProvider,
      Provider<GroupRepository> repoProvider, Provider<TokenStore> tokenStoreProvider) {
    return new GroupDetailViewModel_Factory(applicationProvider, repoProvider, tokenStoreProvider);
  }

  public static GroupDetailViewModel newInstance(Application application, GroupRepository repo,
      TokenStore tokenStore) {
    return new GroupDetailViewModel(application, repo, tokenStore);
  }
}
