/*
 * Supplies AppUpdateDownloadController objects by pulling a Context and a Moshi instance from
 * their providers on each get() call and passing both, in that order, to the controller's
 * constructor through newInstance.
 */
package com.quatatro.ptt.service;

import android.content.Context;

import com.squareup.moshi.Moshi;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Factory that builds {@link AppUpdateDownloadController}.
 */
public final class AppUpdateDownloadController_Factory implements Factory<AppUpdateDownloadController> {

  private final Provider<Context> contextProvider;

  private final Provider<Moshi> moshiProvider;

  public AppUpdateDownloadController_Factory(Provider<Context> contextProvider,
      Provider<Moshi> moshiProvider) {
    this.contextProvider = contextProvider;
    this.moshiProvider = moshiProvider;
  }

  @Override
  public AppUpdateDownloadController get() {
    // Both providers are read at request time, so neither dependency is resolved while the factory
    // itself is being wired.
    return newInstance(contextProvider.get(), moshiProvider.get());
  }

  public static AppUpdateDownloadController_Factory create(Provider<Context> contextProvider,
      Provider<Moshi> moshiProvider) {
    return new AppUpdateDownloadController_Factory(contextProvider, moshiProvider);
  }

  public static AppUpdateDownloadController newInstance(Context context, Moshi moshi) {
    return new AppUpdateDownloadController(context, moshi);
  }
}
