/*
 * Creates RefreshAuthInterceptor objects from a TokenStore, an API base URL string and a Moshi
 * instance, all pulled from providers when get is called.
 */
package com.quatatro.ptt.di;

import com.quatatro.ptt.data.TokenStore;
import com.squareup.moshi.Moshi;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class RefreshAuthInterceptor_Factory implements Factory<RefreshAuthInterceptor> {
  private final Provider<TokenStore> tokenStoreProvider;

  private final Provider<String> apiBaseUrlProvider;

  private final Provider<Moshi> moshiProvider;

  public RefreshAuthInterceptor_Factory(Provider<TokenStore> tokenStoreProvider,
      Provider<String> apiBaseUrlProvider, Provider<Moshi> moshiProvider) {
    this.tokenStoreProvider = tokenStoreProvider;
    this.apiBaseUrlProvider = apiBaseUrlProvider;
    this.moshiProvider = moshiProvider;
  }

  @Override
  public RefreshAuthInterceptor get() {
    // Providers are resolved in the order token store, base URL, Moshi, which matches the
    // constructor. The interceptor built here reaches NetworkModule_ProvideOkHttpFactory when this
    // factory serves as that factory's refresh interceptor provider.
    return newInstance(tokenStoreProvider.get(), apiBaseUrlProvider.get(), moshiProvider.get());
  }

  public static RefreshAuthInterceptor_Factory create(Provider<TokenStore> tokenStoreProvider,
      Provider<String> apiBaseUrlProvider, Provider<Moshi> moshiProvider) {
    return new RefreshAuthInterceptor_Factory(tokenStoreProvider, apiBaseUrlProvider, moshiProvider);
  }

  public static RefreshAuthInterceptor newInstance(TokenStore tokenStore, String apiBaseUrl,
      Moshi moshi) {
    return new RefreshAuthInterceptor(tokenStore, apiBaseUrl, moshi);
  }
}
