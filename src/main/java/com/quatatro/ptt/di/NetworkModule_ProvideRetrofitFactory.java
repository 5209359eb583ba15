/*
 * Supplies Retrofit for Dagger by passing an OkHttpClient, a Moshi and the base URL string to
 * NetworkModule.provideRetrofit. The providers are resolved only when get() runs, so building the
 * factory itself creates none of the three.
 */
package com.quatatro.ptt.di;

import com.squareup.moshi.Moshi;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;

public final class NetworkModule_ProvideRetrofitFactory implements Factory<Retrofit> {
  private final Provider<OkHttpClient> clientProvider;

  private final Provider<Moshi> moshiProvider;

  private final Provider<String> baseUrlProvider;

  public NetworkModule_ProvideRetrofitFactory(Provider<OkHttpClient> clientProvider,
      Provider<Moshi> moshiProvider, Provider<String> baseUrlProvider) {
    this.clientProvider = clientProvider;
    this.moshiProvider = moshiProvider;
    this.baseUrlProvider = baseUrlProvider;
  }

  @Override
  public Retrofit get() {
    // Arguments are pulled in declaration order, client, Moshi, then base URL, each from its own
    // provider on every call.
    return provideRetrofit(clientProvider.get(), moshiProvider.get(), baseUrlProvider.get());
  }

  public static NetworkModule_ProvideRetrofitFactory create(Provider<OkHttpClient> clientProvider,
      Provider<Moshi> moshiProvider, Provider<String> baseUrlProvider) {
    return new NetworkModule_ProvideRetrofitFactory(clientProvider, moshiProvider, baseUrlProvider);
  }

  /**
   * The static form lets callers that already hold all three values skip the factory. A null from
   * the module throws at once.
   */
  public static Retrofit provideRetrofit(OkHttpClient client, Moshi moshi, String baseUrl) {
    return Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.provideRetrofit(client, moshi, baseUrl));
  }
}
