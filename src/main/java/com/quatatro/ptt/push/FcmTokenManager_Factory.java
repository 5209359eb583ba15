/*
 * Supplies FcmTokenManager objects by resolving a DeviceRepository through the held provider and
 * passing it to the constructor; create wraps a provider in a factory, and newInstance lets
 * callers that already hold a repository skip the provider.
 */
package com.quatatro.ptt.push;

import com.quatatro.ptt.data.DeviceRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Factory that builds {@link FcmTokenManager} with a
 * {@link DeviceRepository}.
 */
public final class FcmTokenManager_Factory implements Factory<FcmTokenManager> {

  private final Provider<DeviceRepository> deviceRepoProvider;

  public FcmTokenManager_Factory(Provider<DeviceRepository> deviceRepoProvider) {
    this.deviceRepoProvider = deviceRepoProvider;
  }

  @Override
  public FcmTokenManager get() {
    // Each call constructs a new manager.
    return newInstance(deviceRepoProvider.get());
  }

  public static FcmTokenManager_Factory create(Provider<DeviceRepository> deviceRepoProvider) {
    return new FcmTokenManager_Factory(deviceRepoProvider);
  }

  public static FcmTokenManager newInstance(DeviceRepository deviceRepo) {
    return new FcmTokenManager(deviceRepo);
  }
}
