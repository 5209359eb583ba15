/*
 * Dagger factory that builds a PresenceRepository from a Context, a TokenStore, a
 * RefreshAuthInterceptor and an API base URL string, each drawn from its own Provider. get
 * resolves all four in order and hands them to the constructor through newInstance.
 */
package com.quatatro.ptt.data;

import android.content.Context;

import com.quatatro.ptt.di.RefreshAuthInterceptor;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class PresenceRepository_Factory implements Factory<PresenceRepository> {
  private final Provider<Context> contextProvider;

  private final Provider<TokenStore> tokenStoreProvider;

  private final Provider<RefreshAuthInterceptor> tokenRefresherProvider;

  /**
   * Supplies the base URL as a plain String, so the type alone does not distinguish it from any
   * other String binding.
   */
  private final Provider<String> apiBaseUrlProvider;

  public PresenceRepository_Factory(Provider<Context> contextProvider,
      Provider<TokenStore> tokenStoreProvider,
      Provider<RefreshAuthInterceptor> tokenRefresherProvider,
      Provider<String> apiBaseUrlProvider) {
    this.contextProvider = contextProvider;
    this.tokenStoreProvider = tokenStoreProvider;
    this.tokenRefresherProvider = tokenRefresherProvider;
    this.apiBaseUrlProvider = apiBaseUrlProvider;
  }

  @Override
  public PresenceRepository get() {
    // A new PresenceRepository is built on every call; the four providers are resolved left to
    // right in constructor order.
    return newInstance(contextProvider.get(), tokenStoreProvider.get(), tokenRefresherProvider.get(), apiBaseUrlProvider.get());
  }

  public static PresenceRepository_Factory create(Provider<Context> contextProvider,
      Provider<TokenStore> tokenStoreProvider,
      Provider<RefreshAuthInterceptor> tokenRefresherProvider,
      Provider<String> apiBaseUrlProvider) {
    return new PresenceRepository_Factory(contextProvider, tokenStoreProvider, tokenRefresherProvider, apiBaseUrlProvider);
  }

  /**
   * The RefreshAuthInterceptor arrives here under the name tokenRefresher and is passed to the
   * constructor in third position.
   */
  public static PresenceRepository newInstance(Context context,
      TokenStore tokenStore, RefreshAuthInterceptor tokenRefresher, String apiBaseUrl) {
    return new PresenceRepository(context, tokenStore, tokenRefresher, apiBaseUrl);
  }
}
