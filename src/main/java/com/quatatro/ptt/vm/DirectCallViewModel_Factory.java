/*
 * Builds DirectCallViewModel objects from six providers: group repository, PttRepository, direct
 * call socket repository, token store, PttLiveKitManager and PttVibrator. The constructor only
 * stores the providers. Each get() resolves all six and passes them through newInstance to the
 * view model's constructor, so nothing is fetched until a view model is requested.
 */
package com.quatatro.ptt.vm;

import com.quatatro.ptt.data.DirectCallSocketRepository;
import com.quatatro.ptt.data.GroupRepository;
import com.quatatro.ptt.data.PttRepository;
import com.quatatro.ptt.data.TokenStore;
import com.quatatro.ptt.data.livekit.PttLiveKitManager;
import com.quatatro.ptt.util.PttVibrator;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Holds no view model, so every get() builds a fresh DirectCallViewModel. Any sharing of the
 * socket repository, LiveKit manager or other dependencies across calls comes from the providers'
 * own scoping.
 */
public final class DirectCallViewModel_Factory implements Factory<DirectCallViewModel> {
  private final Provider<GroupRepository> groupRepoProvider;

  private final Provider<PttRepository> pttRepoProvider;

  private final Provider<DirectCallSocketRepository> socketRepoProvider;

  private final Provider<TokenStore> tokenStoreProvider;

  private final Provider<PttLiveKitManager> liveKitProvider;

  private final Provider<PttVibrator> vibratorProvider;

  public DirectCallViewModel_Factory(Provider<GroupRepository> groupRepoProvider,
      Provider<PttRepository> pttRepoProvider,
      Provider<DirectCallSocketRepository> socketRepoProvider,
      Provider<TokenStore> tokenStoreProvider, Provider<PttLiveKitManager> liveKitProvider,
      Provider<PttVibrator> vibratorProvider) {
    this.groupRepoProvider = groupRepoProvider;
    this.pttRepoProvider = pttRepoProvider;
    this.socketRepoProvider = socketRepoProvider;
    this.tokenStoreProvider = tokenStoreProvider;
    this.liveKitProvider = liveKitProvider;
    this.vibratorProvider = vibratorProvider;
  }

  @Override
  public DirectCallViewModel get() {
    // The providers are queried left to right, group repository first and vibrator last. If one
    // throws, the providers after it are not called and no view model is created.
    return newInstance(groupRepoProvider.get(), pttRepoProvider.get(), socketRepoProvider.get(), tokenStoreProvider.get(), liveKitProvider.get(), vibratorProvider.get());
  }

  public static DirectCallViewModel_Factory create(Provider<GroupRepository> groupRepoProvider,
      Provider<PttRepository> pttRepoProvider,
      Provider<DirectCallSocketRepository> socketRepoProvider,
      Provider<TokenStore> tokenStoreProvider, Provider<PttLiveKitManager> liveKitProvider,
      Provider<PttVibrator> vibratorProvider) {
    return new DirectCallViewModel_Factory(groupRepoProvider, pttRepoProvider, socketRepoProvider, tokenStoreProvider, liveKitProvider, vibratorProvider);
  }

  /**
   * Constructs directly from dependencies already in hand, without touching any provider.
   */
  public static DirectCallViewModel newInstance(GroupRepository groupRepo,
      PttRepository pttRepo, DirectCallSocketRepository socketRepo, TokenStore tokenStore,
      PttLiveKitManager liveKit, PttVibrator vibrator) {
    return new DirectCallViewModel(groupRepo, pttRepo, socketRepo, tokenStore, liveKit, vibrator);
  }
}
