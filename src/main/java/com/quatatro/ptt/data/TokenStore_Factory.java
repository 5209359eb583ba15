/*
 * Dagger factory that builds a TokenStore from a Context and a BackgroundListeningLeaseStore, each
 * supplied by its own Provider.
 */
package com.quatatro.ptt.data;

import android.content.Context;

import com.quatatro.ptt.data.runtime.BackgroundListeningLeaseStore;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class TokenStore_Factory implements Factory<TokenStore> {
  private final Provider<Context> ctxProvider;

  /**
   * Provider for the lease store from the runtime package, which the TokenStore constructor takes
   * as its second argument.
   */
  private final Provider<BackgroundListeningLeaseStore> listeningLeaseStoreProvider;

  public TokenStore_Factory(Provider<Context> ctxProvider,
      Provider<BackgroundListeningLeaseStore> listeningLeaseStoreProvider) {
    this.ctxProvider = ctxProvider;
    this.listeningLeaseStoreProvider = listeningLeaseStoreProvider;
  }

  @Override
  public TokenStore get() {
    // Resolves the Context provider first and the lease store provider second, then constructs a
    // new TokenStore; nothing is cached between calls.
    return newInstance(ctxProvider.get(), listeningLeaseStoreProvider.get());
  }

  public static TokenStore_Factory create(Provider<Context> ctxProvider,
      Provider<BackgroundListeningLeaseStore> listeningLeaseStoreProvider) {
    return new TokenStore_Factory(ctxProvider, listeningLeaseStoreProvider);
  }

  public static TokenStore newInstance(Context ctx,
      BackgroundListeningLeaseStore listeningLeaseStore) {
    return new TokenStore(ctx, listeningLeaseStore);
  }
}
