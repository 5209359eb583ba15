/*
 * Dagger factory that builds a PttRepository around an ApiService taken from a Provider.
 */
package com.quatatro.ptt.data;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class PttRepository_Factory implements Factory<PttRepository> {
  private final Provider<ApiService> apiProvider;

  public PttRepository_Factory(Provider<ApiService> apiProvider) {
    this.apiProvider = apiProvider;
  }

  @Override
  public PttRepository get() {
    // Each get resolves the provider and constructs a new PttRepository from the returned
    // ApiService.
    return newInstance(apiProvider.get());
  }

  public static PttRepository_Factory create(Provider<ApiService> apiProvider) {
    return new PttRepository_Factory(apiProvider);
  }

  public static PttRepository newInstance(ApiService api) {
    return new PttRepository(api);
  }
}
