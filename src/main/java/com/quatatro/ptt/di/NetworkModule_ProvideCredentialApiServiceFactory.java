/*
 * Obtains the ApiService from NetworkModule.provideCredentialApiService, giving it an
 * OkHttpClient, a Moshi instance and a base URL string. Each of the three is taken from its
 * provider when get is called.
 */
package com.quatatro.ptt.di;

import com.quatatro.ptt.data.ApiService;
import com.squareup.moshi.Moshi;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

public final class NetworkModule_ProvideCredentialApiServiceFactory implements Factory<ApiService> {
  private final Provider<OkHttpClient> clientProvider;

  private final Provider<Moshi> moshiProvider;

  /**
   * The base URL arrives as a plain String, and the LiveKit URL is also a String. The provider
   * handed to create decides which string is used here.
   */
  private final Provider<String> baseUrlProvider;

  public NetworkModule_ProvideCredentialApiServiceFactory(Provider<OkHttpClient> clientProvider,
      Provider<Moshi> moshiProvider, Provider<String> baseUrlProvider) {
    this.clientProvider = clientProvider;
    this.moshiProvider = moshiProvider;
    this.baseUrlProvider = baseUrlProvider;
  }

  @Override
  public ApiService get() {
    return provideCredentialApiService(clientProvider.get(), moshiProvider.get(), baseUrlProvider.get());
  }

  public static NetworkModule_ProvideCredentialApiServiceFactory create(
      Provider<OkHttpClient> clientProvider, Provider<Moshi> moshiProvider,
      Provider<String> baseUrlProvider) {
    return new NetworkModule_ProvideCredentialApiServiceFactory(clientProvider, moshiProvider, baseUrlProvider);
  }

  public static ApiService provideCredentialApiService(OkHttpClient client, Moshi moshi,
      String baseUrl) {
    // A null result from the module method is turned into an exception here rather than being
    // returned.
    return Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.provideCredentialApiService(client, moshi, baseUrl));
  }
}
