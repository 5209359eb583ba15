/*
 * Dagger factory that builds a DeviceRepository around an ApiService taken from a Provider.
 */
package com.quatatro.ptt.data;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class DeviceRepository_Factory implements Factory<DeviceRepository> {
  private final Provider<ApiService> apiProvider;

  public DeviceRepository_Factory(Provider<ApiService> apiProvider) {
    this.apiProvider = apiProvider;
  }

  @Override
  public DeviceRepository get() {
    // Resolves the provider anew on each call and wraps the result in a new DeviceRepository;
    // nothing is cached here.
    return newInstance(apiProvider.get());
  }

  public static DeviceRepository_Factory create(Provider<ApiService> apiProvider) {
    return new DeviceRepository_Factory(apiProvider);
  }

  public static DeviceRepository newInstance(ApiService api) {
    return new DeviceRepository(api);
  }
}
