/*
 * Builds a PttLiveKitManager on demand from three providers: an Android context, a URL string and
 * a PttRepository. Each call to get calls get on all three providers and hands the results to
 * newInstance, so whether managers share collaborators depends on how those providers are scoped.
 */
package com.quatatro.ptt.data.livekit;

import android.content.Context;

import com.quatatro.ptt.data.PttRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class PttLiveKitManager_Factory implements Factory<PttLiveKitManager> {
  private final Provider<Context> contextProvider;

  private final Provider<String> urlProvider;

  private final Provider<PttRepository> pttRepositoryProvider;

  public PttLiveKitManager_Factory(Provider<Context> contextProvider, Provider<String> urlProvider,
      Provider<PttRepository> pttRepositoryProvider) {
    this.contextProvider = contextProvider;
    this.urlProvider = urlProvider;
    this.pttRepositoryProvider = pttRepositoryProvider;
  }

  @Override
  public PttLiveKitManager get() {
    // Providers are read in the constructor's parameter order, and a provider that throws stops
    // the call before any manager is created.
    return newInstance(contextProvider.get(), urlProvider.get(), pttRepositoryProvider.get());
  }

  public static PttLiveKitManager_Factory create(Provider<Context> contextProvider,
      Provider<String> urlProvider, Provider<PttRepository> pttRepositoryProvider) {
    return new PttLiveKitManager_Factory(contextProvider, urlProvider, pttRepositoryProvider);
  }

  public static PttLiveKitManager newInstance(Context context, String url,
      PttRepository pttRepository) {
    return new PttLiveKitManager(context, url, pttRepository);
  }
}
