/*
 * Fills the three injectable fields of an existing PttFcmMessagingService: injectMembers draws one
 * value from each held provider and writes it through a static per-field setter, and those setters
 * can also be called directly to set a single field. The service must already exist, because this
 * class only writes fields and never constructs it.
 */
package com.quatatro.ptt.push;

import com.quatatro.ptt.data.DeviceRepository;
import com.quatatro.ptt.data.runtime.BackgroundListeningLeaseStore;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class PttFcmMessagingService_MembersInjector implements MembersInjector<PttFcmMessagingService> {
  private final Provider<DeviceRepository> deviceRepoProvider;

  private final Provider<FcmTokenManager> fcmTokenManagerProvider;

  private final Provider<BackgroundListeningLeaseStore> listeningLeaseStoreProvider;

  public PttFcmMessagingService_MembersInjector(Provider<DeviceRepository> deviceRepoProvider,
      Provider<FcmTokenManager> fcmTokenManagerProvider,
      Provider<BackgroundListeningLeaseStore> listeningLeaseStoreProvider) {
    this.deviceRepoProvider = deviceRepoProvider;
    this.fcmTokenManagerProvider = fcmTokenManagerProvider;
    this.listeningLeaseStoreProvider = listeningLeaseStoreProvider;
  }

  /**
   * Returns the injector typed as the MembersInjector interface.
   */
  public static MembersInjector<PttFcmMessagingService> create(
      Provider<DeviceRepository> deviceRepoProvider,
      Provider<FcmTokenManager> fcmTokenManagerProvider,
      Provider<BackgroundListeningLeaseStore> listeningLeaseStoreProvider) {
    return new PttFcmMessagingService_MembersInjector(deviceRepoProvider, fcmTokenManagerProvider, listeningLeaseStoreProvider);
  }

  @Override
  public void injectMembers(PttFcmMessagingService instance) {
    // Each provider is queried exactly once per injectMembers call, and none of the three writes
    // reads another field, so their order carries no dependency.
    injectDeviceRepo(instance, deviceRepoProvider.get());
    injectFcmTokenManager(instance, fcmTokenManagerProvider.get());
    injectListeningLeaseStore(instance, listeningLeaseStoreProvider.get());
  }

  public static void injectDeviceRepo(PttFcmMessagingService instance,
      DeviceRepository deviceRepo) {
    // Direct field assignment means deviceRepo, fcmTokenManager and listeningLeaseStore must be
    // visible from this package, so they cannot be private.
    instance.deviceRepo = deviceRepo;
  }

  public static void injectFcmTokenManager(PttFcmMessagingService instance,
      FcmTokenManager fcmTokenManager) {
    instance.fcmTokenManager = fcmTokenManager;
  }

  public static void injectListeningLeaseStore(PttFcmMessagingService instance,
      BackgroundListeningLeaseStore listeningLeaseStore) {
    instance.listeningLeaseStore = listeningLeaseStore;
  }
}
