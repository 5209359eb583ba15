/*
 * Creates MembersViewModel from providers for the group repository, the token store and the
 * presence repository. The three providers are stored on construction and resolved only when get()
 * runs. get() passes the resolved values to newInstance, which calls the constructor directly.
 * Because nothing is retained between calls, each get() returns a distinct view model.
 */
package com.quatatro.ptt.vm;

import com.quatatro.ptt.data.GroupRepository;
import com.quatatro.ptt.data.PresenceRepository;
import com.quatatro.ptt.data.TokenStore;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class MembersViewModel_Factory implements Factory<MembersViewModel> {
  private final Provider<GroupRepository> repoProvider;

  private final Provider<TokenStore> tokenStoreProvider;

  private final Provider<PresenceRepository> presenceProvider;

  public MembersViewModel_Factory(Provider<GroupRepository> repoProvider,
      Provider<TokenStore> tokenStoreProvider, Provider<PresenceRepository> presenceProvider) {
    this.repoProvider = repoProvider;
    this.tokenStoreProvider = tokenStoreProvider;
    this.presenceProvider = presenceProvider;
  }

  @Override
  public MembersViewModel get() {
    // Reads the providers in constructor order: repository, token store, then presence.
    return newInstance(repoProvider.get(), tokenStoreProvider.get(), presenceProvider.get());
  }

  public static MembersViewModel_Factory create(Provider<GroupRepository> repoProvider,
      Provider<TokenStore> tokenStoreProvider, Provider<PresenceRepository> presenceProvider) {
    return new MembersViewModel_Factory(repoProvider, tokenStoreProvider, presenceProvider);
  }

  /**
   * Lets callers that already hold the three dependencies build the view model without going
   * through providers.
   */
  public static MembersViewModel newInstance(GroupRepository repo, TokenStore tokenStore,
      PresenceRepository presenceRepository) {
    return new MembersViewModel(repo, tokenStore, presenceRepository);
  }
}
