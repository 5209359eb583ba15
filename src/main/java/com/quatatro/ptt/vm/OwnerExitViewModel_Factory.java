/*
 * Builds OwnerExitViewModel from providers for the group repository, the token store and a
 * Context. The providers are kept unresolved until get(), which reads each one and forwards the
 * values to newInstance. newInstance simply calls the constructor, so repeated get() calls produce
 * separate view models.
 */
package com.quatatro.ptt.vm;

import android.content.Context;

import com.quatatro.ptt.data.GroupRepository;
import com.quatatro.ptt.data.TokenStore;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class OwnerExitViewModel_Factory implements Factory<OwnerExitViewModel> {
  private final Provider<GroupRepository> repoProvider;

  private final Provider<TokenStore> tokenStoreProvider;

  /**
   * Typed as plain Context; which Context instance arrives is decided by the Dagger binding, not
   * by this class.
   */
  private final Provider<Context> appContextProvider;

  public OwnerExitViewModel_Factory(Provider<GroupRepository> repoProvider,
      Provider<TokenStore> tokenStoreProvider, Provider<Context> appContextProvider) {
    this.repoProvider = repoProvider;
    this.tokenStoreProvider = tokenStoreProvider;
    this.appContextProvider = appContextProvider;
  }

  @Override
  public OwnerExitViewModel get() {
    // Provider order matches the constructor: repository, token store, then context.
    return newInstance(repoProvider.get(), tokenStoreProvider.get(), appContextProvider.get());
  }

  public static OwnerExitViewModel_Factory create(Provider<GroupRepository> repoProvider,
      Provider<TokenStore> tokenStoreProvider, Provider<Context> appContextProvider) {
    return new OwnerExitViewModel_Factory(repoProvider, tokenStoreProvider, appContextProvider);
  }

  public static OwnerExitViewModel newInstance(GroupRepository repo, TokenStore tokenStore,
      Context appContext) {
    return new OwnerExitViewModel(repo, tokenStore, appContext);
  }
}
