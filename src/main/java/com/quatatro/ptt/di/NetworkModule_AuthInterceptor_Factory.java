/*
 * Builds NetworkModule.AuthInterceptor instances from a TokenStore obtained through a provider.
 */
package com.quatatro.ptt.di;

import com.quatatro.ptt.data.TokenStore;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class NetworkModule_AuthInterceptor_Factory implements Factory<NetworkModule.AuthInterceptor> {
  private final Provider<TokenStore> tokenStoreProvider;

  public NetworkModule_AuthInterceptor_Factory(Provider<TokenStore> tokenStoreProvider) {
    this.tokenStoreProvider = tokenStoreProvider;
  }

  @Override
  public NetworkModule.AuthInterceptor get() {
    // A new interceptor is constructed on each get. NetworkModule_ProvideOkHttpFactory consumes it
    // when this factory is passed as that factory's interceptor provider.
    return newInstance(tokenStoreProvider.get());
  }

  public static NetworkModule_AuthInterceptor_Factory create(
      Provider<TokenStore> tokenStoreProvider) {
    return new NetworkModule_AuthInterceptor_Factory(tokenStoreProvider);
  }

  public static NetworkModule.AuthInterceptor newInstance(TokenStore tokenStore) {
    return new NetworkModule.AuthInterceptor(tokenStore);
  }
}
