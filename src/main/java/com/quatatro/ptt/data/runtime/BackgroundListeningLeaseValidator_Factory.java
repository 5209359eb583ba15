/*
 * Assembles a BackgroundListeningLeaseValidator from a TokenStore and a
 * BackgroundListeningLeaseStore, both read through providers. The get method resolves both
 * providers on each call and forwards them to newInstance, which only calls the constructor. The
 * static create method wraps the two providers in a new factory.
 */
package com.quatatro.ptt.data.runtime;

import com.quatatro.ptt.data.TokenStore;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class BackgroundListeningLeaseValidator_Factory implements Factory<BackgroundListeningLeaseValidator> {
  private final Provider<TokenStore> tokenStoreProvider;

  private final Provider<BackgroundListeningLeaseStore> listeningLeaseStoreProvider;

  public BackgroundListeningLeaseValidator_Factory(Provider<TokenStore> tokenStoreProvider,
      Provider<BackgroundListeningLeaseStore> listeningLeaseStoreProvider) {
    this.tokenStoreProvider = tokenStoreProvider;
    this.listeningLeaseStoreProvider = listeningLeaseStoreProvider;
  }

  @Override
  public BackgroundListeningLeaseValidator get() {
    // The token store is resolved before the lease store, matching the constructor's parameter
    // order.
    return newInstance(tokenStoreProvider.get(), listeningLeaseStoreProvider.get());
  }

  public static BackgroundListeningLeaseValidator_Factory create(
      Provider<TokenStore> tokenStoreProvider,
      Provider<BackgroundListeningLeaseStore> listeningLeaseStoreProvider) {
    return new BackgroundListeningLeaseValidator_Factory(tokenStoreProvider, listeningLeaseStoreProvider);
  }

  public static BackgroundListeningLeaseValidator newInstance(TokenStore tokenStore,
      BackgroundListeningLeaseStore listeningLeaseStore) {
    return new BackgroundListeningLeaseValidator(tokenStore, listeningLeaseStore);
  }
}
