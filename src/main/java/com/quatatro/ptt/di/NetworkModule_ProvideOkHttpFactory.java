/*
 * Builds the OkHttpClient that NetworkModule.provideOkHttp assembles from an AuthInterceptor and a
 * RefreshAuthInterceptor.
 */
package com.quatatro.ptt.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

public final class NetworkModule_ProvideOkHttpFactory implements Factory<OkHttpClient> {
  private final Provider<NetworkModule.AuthInterceptor> authInterceptorProvider;

  private final Provider<RefreshAuthInterceptor> refreshAuthInterceptorProvider;

  public NetworkModule_ProvideOkHttpFactory(
      Provider<NetworkModule.AuthInterceptor> authInterceptorProvider,
      Provider<RefreshAuthInterceptor> refreshAuthInterceptorProvider) {
    this.authInterceptorProvider = authInterceptorProvider;
    this.refreshAuthInterceptorProvider = refreshAuthInterceptorProvider;
  }

  @Override
  public OkHttpClient get() {
    // Each get resolves both interceptors. When the refresh provider is a
    // RefreshAuthInterceptor_Factory, it builds a new interceptor from the token store, the API
    // base URL and Moshi on every call.
    return provideOkHttp(authInterceptorProvider.get(), refreshAuthInterceptorProvider.get());
  }

  public static NetworkModule_ProvideOkHttpFactory create(
      Provider<NetworkModule.AuthInterceptor> authInterceptorProvider,
      Provider<RefreshAuthInterceptor> refreshAuthInterceptorProvider) {
    return new NetworkModule_ProvideOkHttpFactory(authInterceptorProvider, refreshAuthInterceptorProvider);
  }

  public static OkHttpClient provideOkHttp(NetworkModule.AuthInterceptor authInterceptor,
      RefreshAuthInterceptor refreshAuthInterceptor) {
    // checkNotNullFromProvides throws if the module returns null, so callers of this factory never
    // receive a null client.
    return Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.provideOkHttp(authInterceptor, refreshAuthInterceptor));
  }
}
