/*
 * Creates PttRuntimeSessionController objects wired to four collaborators: presence data, the
 * LiveKit manager, the token store and the background listening lease store. The lease store is
 * the same type that the lease validator receives, so whether the controller and the validator
 * share one store depends on how that provider is scoped.
 */
package com.quatatro.ptt.data.runtime;

import com.quatatro.ptt.data.PresenceRepository;
import com.quatatro.ptt.data.TokenStore;
import com.quatatro.ptt.data.livekit.PttLiveKitManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class PttRuntimeSessionController_Factory implements Factory<PttRuntimeSessionController> {
  private final Provider<PresenceRepository> presenceProvider;

  private final Provider<PttLiveKitManager> liveKitManagerProvider;

  private final Provider<TokenStore> tokenStoreProvider;

  private final Provider<BackgroundListeningLeaseStore> listeningLeaseStoreProvider;

  public PttRuntimeSessionController_Factory(Provider<PresenceRepository> presenceProvider,
      Provider<PttLiveKitManager> liveKitManagerProvider,
      Provider<TokenStore> tokenStoreProvider,
      Provider<BackgroundListeningLeaseStore> listeningLeaseStoreProvider) {
    this.presenceProvider = presenceProvider;
    this.liveKitManagerProvider = liveKitManagerProvider;
    this.tokenStoreProvider = tokenStoreProvider;
    this.listeningLeaseStoreProvider = listeningLeaseStoreProvider;
  }

  @Override
  public PttRuntimeSessionController get() {
    // Each get call resolves all four providers in order. When the manager provider is a
    // PttLiveKitManager_Factory, it pulls its own context, URL and repository, so a single
    // controller request can also build a new manager.
    return newInstance(presenceProvider.get(), liveKitManagerProvider.get(), tokenStoreProvider.get(), listeningLeaseStoreProvider.get());
  }

  public static PttRuntimeSessionController_Factory create(
      Provider<PresenceRepository> presenceProvider,
      Provider<PttLiveKitManager> liveKitManagerProvider,
      Provider<TokenStore> tokenStoreProvider,
      Provider<BackgroundListeningLeaseStore> listeningLeaseStoreProvider) {
    return new PttRuntimeSessionController_Factory(presenceProvider, liveKitManagerProvider, tokenStoreProvider, listeningLeaseStoreProvider);
  }

  /**
   * newInstance skips the providers entirely and passes the four ready objects straight to the
   * constructor.
   */
  public static PttRuntimeSessionController newInstance(PresenceRepository presenceRepository,
      PttLiveKitManager liveKitManager, TokenStore tokenStore,
      BackgroundListeningLeaseStore listeningLeaseStore) {
    return new PttRuntimeSessionController(presenceRepository, liveKitManager, tokenStore, listeningLeaseStore);
  }
}
