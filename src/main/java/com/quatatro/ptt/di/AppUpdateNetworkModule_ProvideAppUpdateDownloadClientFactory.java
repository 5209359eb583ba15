/*
 * Exposes the OkHttpClient returned by AppUpdateNetworkModule.provideAppUpdateDownloadClient, and
 * has no dependencies of its own.
 */
package com.quatatro.ptt.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import okhttp3.OkHttpClient;

public final class AppUpdateNetworkModule_ProvideAppUpdateDownloadClientFactory implements Factory<OkHttpClient> {
  @Override
  public OkHttpClient get() {
    return provideAppUpdateDownloadClient();
  }

  public static AppUpdateNetworkModule_ProvideAppUpdateDownloadClientFactory create() {
    // create always returns the single holder instance, which is created when the holder class is
    // first loaded; a factory without dependencies needs no per-caller state.
    return InstanceHolder.INSTANCE;
  }

  public static OkHttpClient provideAppUpdateDownloadClient() {
    // checkNotNullFromProvides throws if the module method returns null, so get never yields null.
    return Preconditions.checkNotNullFromProvides(AppUpdateNetworkModule.INSTANCE.provideAppUpdateDownloadClient());
  }

  private static final class InstanceHolder {
    private static final AppUpdateNetworkModule_ProvideAppUpdateDownloadClientFactory INSTANCE = new AppUpdateNetworkModule_ProvideAppUpdateDownloadClientFactory();
  }
}
