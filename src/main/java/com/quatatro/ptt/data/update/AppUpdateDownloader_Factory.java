/*
 * Builds AppUpdateDownloader objects from an OkHttpClient, an AppUpdateArtifactStore and an
 * AppUpdateApkVerifier. The AppUpdateNetworkModule download client and the NetworkModule client
 * with interceptors have the same OkHttpClient type. The provider passed to create therefore
 * decides which client the downloader uses.
 */
package com.quatatro.ptt.data.update;

import dagger.internal.Factory;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

public final class AppUpdateDownloader_Factory implements Factory<AppUpdateDownloader> {
  private final Provider<OkHttpClient> clientProvider;

  private final Provider<AppUpdateArtifactStore> storeProvider;

  private final Provider<AppUpdateApkVerifier> apkVerifierProvider;

  public AppUpdateDownloader_Factory(Provider<OkHttpClient> clientProvider,
      Provider<AppUpdateArtifactStore> storeProvider,
      Provider<AppUpdateApkVerifier> apkVerifierProvider) {
    this.clientProvider = clientProvider;
    this.storeProvider = storeProvider;
    this.apkVerifierProvider = apkVerifierProvider;
  }

  @Override
  public AppUpdateDownloader get() {
    // All three providers are resolved on every get, so a store or verifier provider without
    // scoping yields new instances for each downloader.
    return newInstance(clientProvider.get(), storeProvider.get(), apkVerifierProvider.get());
  }

  public static AppUpdateDownloader_Factory create(Provider<OkHttpClient> clientProvider,
      Provider<AppUpdateArtifactStore> storeProvider,
      Provider<AppUpdateApkVerifier> apkVerifierProvider) {
    return new AppUpdateDownloader_Factory(clientProvider, storeProvider, apkVerifierProvider);
  }

  public static AppUpdateDownloader newInstance(OkHttpClient client, AppUpdateArtifactStore store,
      AppUpdateApkVerifier apkVerifier) {
    return new AppUpdateDownloader(client, store, apkVerifier);
  }
}
