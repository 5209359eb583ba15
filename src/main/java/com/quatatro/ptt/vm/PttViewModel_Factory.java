/*
 * Creates PttViewModel from five providers: the application, the PTT repository, the LiveKit
 * manager, the vibrator and the token store. All five providers are stored at construction and
 * read only inside get(). get() hands the resolved values to newInstance, which calls the
 * constructor with no extra logic. No instance is cached here, so each get() returns a new view
 * model, while the dependencies themselves are whatever their providers return.
 */
package com.quatatro.ptt.vm;

import android.app.Application;

import com.quatatro.ptt.data.PttRepository;
import com.quatatro.ptt.data.TokenStore;
import com.quatatro.ptt.data.livekit.PttLiveKitManager;
import com.quatatro.ptt.util.PttVibrator;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class PttViewModel_Factory implements Factory<PttViewModel> {
  private final Provider<Application> applicationProvider;

  private final Provider<PttRepository> repoProvider;

  private final Provider<PttLiveKitManager> liveKitProvider;

  private final Provider<PttVibrator> vibratorProvider;

  private final Provider<TokenStore> tokenStoreProvider;

  public PttViewModel_Factory(Provider<Application> applicationProvider,
      Provider<PttRepository> repoProvider, Provider<PttLiveKitManager> liveKitProvider,
      Provider<PttVibrator> vibratorProvider, Provider<TokenStore> tokenStoreProvider) {
    this.applicationProvider = applicationProvider;
    this.repoProvider = repoProvider;
    this.liveKitProvider = liveKitProvider;
    this.vibratorProvider = vibratorProvider;
    this.tokenStoreProvider = tokenStoreProvider;
  }

  @Override
  public PttViewModel get() {
    // Resolves the five providers in the constructor's parameter order; a reordering here would
    // have to match the constructor's signature.
    return newInstance(applicationProvider.get(), repoProvider.get(), liveKitProvider.get(), vibratorProvider.get(), tokenStoreProvider.get());
  }

  public static PttViewModel_Factory create(Provider<Application> applicationProvider,
      Provider<PttRepository> repoProvider, Provider<PttLiveKitManager> liveKitProvider,
      Provider<PttVibrator> vibratorProvider, Provider<TokenStore> tokenStoreProvider) {
    return new PttViewModel_Factory(applicationProvider, repoProvider, liveKitProvider, vibratorProvider, tokenStoreProvider);
  }

  /**
   * Static entry point for building the view model when all five dependencies are already in hand.
   */
  public static PttViewModel newInstance(Application application, PttRepository repo,
      PttLiveKitManager liveKitManager, PttVibrator vibrator, TokenStore tokenStore) {
    return new PttViewModel(application, repo, liveKitManager, vibrator, tokenStore);
  }
}
