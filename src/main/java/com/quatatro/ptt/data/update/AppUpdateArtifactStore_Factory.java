/*
 * Constructs AppUpdateArtifactStore objects from an Android Context and a Moshi instance, both
 * obtained from providers when get runs.
 */
package com.quatatro.ptt.data.update;

import android.content.Context;

import com.squareup.moshi.Moshi;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class AppUpdateArtifactStore_Factory implements Factory<AppUpdateArtifactStore> {
  private final Provider<Context> contextProvider;

  private final Provider<Moshi> moshiProvider;

  public AppUpdateArtifactStore_Factory(Provider<Context> contextProvider,
      Provider<Moshi> moshiProvider) {
    this.contextProvider = contextProvider;
    this.moshiProvider = moshiProvider;
  }

  @Override
  public AppUpdateArtifactStore get() {
    // The Context is resolved before Moshi. The same Moshi type also feeds the credential API
    // service and the refresh interceptor, so a shared Moshi binding gives all three the same JSON
    // adapters.
    return newInstance(contextProvider.get(), moshiProvider.get());
  }

  public static AppUpdateArtifactStore_Factory create(Provider<Context> contextProvider,
      Provider<Moshi> moshiProvider) {
    return new AppUpdateArtifactStore_Factory(contextProvider, moshiProvider);
  }

  public static AppUpdateArtifactStore newInstance(Context context, Moshi moshi) {
    return new AppUpdateArtifactStore(context, moshi);
  }
}
